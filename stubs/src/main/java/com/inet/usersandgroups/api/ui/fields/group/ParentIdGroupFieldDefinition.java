// Stand-in of the host program's ParentIdGroupFieldDefinition (the host is not available; see README.md): the
// parent of a group in the group tree, chosen from the other active groups of the same type; saving moves the
// group. The stand-in host makes no such field; the plug-in only tests for the type.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.id.GUID;

public abstract class ParentIdGroupFieldDefinition extends SelectGroupFieldDefinition<GUID> {

    /**
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    protected ParentIdGroupFieldDefinition( String groupKey, int priority ) {
        super( "parentid", groupKey, priority );
    }
}
