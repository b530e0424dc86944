// Stand-in of the host program's SearchResultEntry (the host is not available; see README.md): one hit of a
// search, its key and the two lines shown for it.
package com.inet.search;

/**
 * @param <T> the type of the key
 */
public class SearchResultEntry<T> {

    private final T id;

    private final String firstResultLine;

    private final String secondResultLine;

    /**
     * @param id the key of the hit
     * @param firstResultLine the main line, e.g. the name
     * @param secondResultLine the additional line, may be null
     */
    public SearchResultEntry( T id, String firstResultLine, String secondResultLine ) {
        this.id = id;
        this.firstResultLine = firstResultLine;
        this.secondResultLine = secondResultLine;
    }

    public T getId() {
        return id;
    }

    public String getFirstResultLine() {
        return firstResultLine;
    }

    public String getSecondResultLine() {
        return secondResultLine;
    }
}
