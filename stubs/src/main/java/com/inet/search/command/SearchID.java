// Stand-in of the host program's SearchID (the host is not available; see README.md): names a search, so that
// a host could keep its results between pages. The stand-in engine searches anew each time.
package com.inet.search.command;

public class SearchID {

    private final String id;

    public SearchID( String id ) {
        this.id = id;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SearchID && ((SearchID)obj).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
