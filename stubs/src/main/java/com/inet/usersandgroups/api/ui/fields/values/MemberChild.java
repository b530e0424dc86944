// Stand-in of the host program's MemberChild (the host is not available; see README.md): a subgroup in the tree
// of a group, as sent to the browser.
package com.inet.usersandgroups.api.ui.fields.values;

import java.util.List;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class MemberChild {

    private GUID id;

    private String displayName;

    private boolean inheritMembers;

    private List<MemberChild> children;

    /**
     * @param id the group
     * @param displayName its display name
     */
    public MemberChild( GUID id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * @param children the subgroups of this group
     */
    public void setChildren( List<MemberChild> children ) {
        this.children = children;
    }

    /**
     * @param inheritMembers whether the group has the members of its parent group
     */
    public void setInheritMembers( boolean inheritMembers ) {
        this.inheritMembers = inheritMembers;
    }
}
