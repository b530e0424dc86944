// Stand-in of the host program's TextTakeoutDataEntry (the host is not available; see README.md): an entry of the
// export of a user account's data that is a labelled text.
package com.inet.usersandgroups.api.takeout;

public class TextTakeoutDataEntry extends TakeoutDataEntry {

    private final String label;

    private final String text;

    /**
     * @param label the label
     * @param text the text
     */
    public TextTakeoutDataEntry( String label, String text ) {
        this.label = label;
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }
}
