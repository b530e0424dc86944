// Stand-in of the host program's SearchTagGroupActive (the host is not available; see README.md): the tag
// "active" of the group search engine, "true" for an active group and "false" for another.
package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchTag;

public class SearchTagGroupActive extends SearchTag {

    public SearchTagGroupActive() {
        super( "active", false, false );
    }

    /**
     * @param active the state
     * @return the tag value of the state
     */
    public static String valueAsString( boolean active ) {
        return String.valueOf( active );
    }
}
