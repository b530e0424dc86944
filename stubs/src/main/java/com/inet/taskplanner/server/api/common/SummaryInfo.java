// Stand-in of the host program's SummaryInfo (the host is not available; see README.md): the summary of a task
// part as a list of entries.
package com.inet.taskplanner.server.api.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SummaryInfo {

    private final List<SummaryEntry> entries;

    /**
     * @param entries the entries; copied
     */
    public SummaryInfo( List<SummaryEntry> entries ) {
        this.entries = Collections.unmodifiableList( new ArrayList<>( entries ) );
    }
}
