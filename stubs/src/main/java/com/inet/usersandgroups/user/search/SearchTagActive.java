// Stand-in of the host program's SearchTagActive (the host is not available; see README.md): the tag "active" of
// the user search engine, 1 for an active account and 0 for another.
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;

public class SearchTagActive extends SearchTag {

    public SearchTagActive() {
        super( "active", false, false );
    }

    /**
     * @param active the state
     * @return the tag value of the state
     */
    public static int valueAsInt( boolean active ) {
        return active ? 1 : 0;
    }

    /**
     * @param active the state
     * @return the tag value of the state as text
     */
    public static String valueAsString( boolean active ) {
        return String.valueOf( valueAsInt( active ) );
    }
}
