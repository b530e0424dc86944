// Stand-in of the host program's MemberParent (the host is not available; see README.md): a parent group of a
// group, as sent to the browser.
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class MemberParent {

    private GUID id;

    private String displayName;

    /**
     * @param id the group
     * @param displayName its display name
     */
    public MemberParent( GUID id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }
}
