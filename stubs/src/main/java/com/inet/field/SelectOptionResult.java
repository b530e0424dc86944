// Stand-in of the host program's SelectOptionResult (the host is not available; see README.md): a page of
// options and the count of all matching options.
package com.inet.field;

import java.util.List;

public class SelectOptionResult {

    private final List<SelectOption> options;

    private final int totalCount;

    public SelectOptionResult( List<SelectOption> options, int totalCount ) {
        this.options = options;
        this.totalCount = totalCount;
    }

    public List<SelectOption> getOptions() {
        return options;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
