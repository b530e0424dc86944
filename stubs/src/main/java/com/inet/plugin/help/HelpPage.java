// Stand-in of the host program's HelpPage (the host is not available; see README.md): a page of the help.
package com.inet.plugin.help;

public class HelpPage {

    private final String key;

    public HelpPage( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
