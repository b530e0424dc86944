// Stand-in of the host program's TaskFieldListGenerator (the host is not available; see README.md): an
// extension that lists the options of select inputs and the fields a task can filter by.
package com.inet.taskplanner.server.api.field;

import java.util.List;

import com.inet.taskplanner.server.api.DataEntry;

public interface TaskFieldListGenerator {

    /**
     * @param fieldID the key of the select input
     * @return the options, or null if this generator does not serve that input
     */
    List<DataEntry> getEntriesFor( String fieldID );

    /**
     * @param fieldID the key of the select input
     * @param filter the text the user typed
     * @param filterId the current value, or null
     * @return the options matching the filter, or null if this generator does not serve that input
     */
    List<DataEntry> getEntriesFor( String fieldID, String filter, String filterId );

    /**
     * @return the fields a task can filter by
     */
    List<Field> generateFilterableFieldList();
}
