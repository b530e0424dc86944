// Stand-in of the host program's SearchResult (the host is not available; see README.md): the ordered hits of
// a search.
package com.inet.search;

import java.util.List;

/**
 * @param <T> the type of the keys
 */
public class SearchResult<T> {

    private final List<SearchResultEntry<T>> entries;

    /**
     * @param entries the hits in their order; the result keeps and hands out this list
     */
    public SearchResult( List<SearchResultEntry<T>> entries ) {
        this.entries = entries;
    }

    /**
     * @return the hits; changes to the list (e.g. removing through its iterator) change the result
     */
    public List<SearchResultEntry<T>> getEntries() {
        return entries;
    }
}
