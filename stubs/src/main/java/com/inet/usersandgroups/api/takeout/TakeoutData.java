// Stand-in of the host program's TakeoutData (the host is not available; see README.md): one section of the export
// of a user account's data, with its entries.
package com.inet.usersandgroups.api.takeout;

import java.util.List;

public class TakeoutData {

    private final String title;

    private final List<TakeoutDataEntry> entries;

    private final int priority;

    /**
     * @param title the title of the section
     * @param description the text below the title, empty for none; the stand-in's export shows no such text
     * @param entries the entries
     * @param priority the sort priority of the section
     */
    public TakeoutData( String title, String description, List<TakeoutDataEntry> entries, int priority ) {
        this.title = title;
        this.entries = entries;
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public List<TakeoutDataEntry> getEntries() {
        return entries;
    }

    public int getPriority() {
        return priority;
    }
}
