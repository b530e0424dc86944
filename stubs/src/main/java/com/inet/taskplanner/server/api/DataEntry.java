// Stand-in of the host program's DataEntry (the host is not available; see README.md): one option of a select
// input, a value and its label, placed in a tree by path and level.
package com.inet.taskplanner.server.api;

public class DataEntry {

    private final String value;

    private final String label;

    private final String path;

    private final int level;

    /**
     * @param value the value stored when chosen
     * @param label the text shown
     * @param path the path in the option tree, or null
     * @param level the depth in the option tree, 0 at the top
     */
    public DataEntry( String value, String label, String path, int level ) {
        this.value = value;
        this.label = label;
        this.path = path;
        this.level = level;
    }

    public String getValue() {
        return value;
    }
}
