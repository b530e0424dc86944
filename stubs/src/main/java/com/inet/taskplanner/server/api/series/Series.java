// Stand-in of the host program's Series (the host is not available; see README.md): the entries a task runs
// for, one map of placeholder values per entry.
package com.inet.taskplanner.server.api.series;

import java.util.Iterator;
import java.util.Map;

public interface Series extends Iterable<Map<String, String>> {

    /**
     * @return the entries, each the values by placeholder key
     */
    @Override
    Iterator<Map<String, String>> iterator();

    /**
     * Releases what the series holds, after the run.
     * @param previewOnly true if the series was only read for a preview
     */
    void cleanUp( boolean previewOnly );
}
