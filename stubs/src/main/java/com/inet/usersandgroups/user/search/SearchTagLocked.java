// Stand-in of the host program's SearchTagLocked (the host is not available; see README.md): the tag "locked" of
// the user search engine, 1 for an account with a blocking notice and 0 for another.
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;

public class SearchTagLocked extends SearchTag {

    public SearchTagLocked() {
        super( "locked", false, false );
    }

    /**
     * @param locked whether the account has a blocking notice
     * @return the tag value
     */
    public static int valueAsInt( boolean locked ) {
        return locked ? 1 : 0;
    }
}
