// Stand-in of the host program's SearchExpression (the host is not available; see README.md): a part of a search
// command that decides for one entry whether it matches.
package com.inet.search.command;

import java.util.Collection;
import java.util.Map;

public abstract class SearchExpression {

    /**
     * @param condition a condition to add to this expression
     * @throws UnsupportedOperationException if this expression is a single condition
     */
    public abstract void add( SearchCondition condition );

    /**
     * Host-internal: the search engine asks this for each entry.
     * @param entryKey the key of the entry, e.g. its id
     * @param tagValues the values of the entry, by tag key
     * @return whether the entry matches
     */
    public abstract boolean matches( String entryKey, Map<String, ? extends Collection<String>> tagValues );
}
