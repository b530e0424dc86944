// Stand-in of the host program's SearchID (the host is not available; see README.md): names a search, so that
// a host could keep its results between pages. The stand-in engine searches anew each time and keeps no name.
package com.inet.search.command;

public class SearchID {

    /**
     * @param id the name of the search
     */
    public SearchID( String id ) {
    }
}
