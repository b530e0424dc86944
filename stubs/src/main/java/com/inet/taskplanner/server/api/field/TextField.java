// Stand-in of the host program's TextField (the host is not available; see README.md): a text input of one line.
package com.inet.taskplanner.server.api.field;

public class TextField extends Field {

    public TextField( String key, String label ) {
        super( key, label );
    }
}
