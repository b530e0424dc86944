// Stand-in of the host program's SummaryEntry (the host is not available; see README.md): one line of the
// summary of a task part, a label and a value.
package com.inet.taskplanner.server.api.common;

public class SummaryEntry {

    private final String label;

    private final String value;

    /**
     * @param label the label or null for a line without one
     * @param value the value
     */
    public SummaryEntry( String label, String value ) {
        this.label = label;
        this.value = value;
    }
}
