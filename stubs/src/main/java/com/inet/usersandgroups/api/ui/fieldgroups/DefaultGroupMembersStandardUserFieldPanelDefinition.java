// Stand-in of the host program's DefaultGroupMembersStandardUserFieldPanelDefinition (the host is not available;
// see README.md): the panel of the group memberships of standard accounts; for administrators only.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

public class DefaultGroupMembersStandardUserFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * The panel for standard accounts.
     */
    public DefaultGroupMembersStandardUserFieldPanelDefinition() {
        super( Type.user, UserAccountType.Standard.name(), "user.defaultgroupmembers", 500, true, true );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.user.defaultgroupmembers" );
    }

    @Override
    public String getEmptyHint() {
        return MSG.getMsg( "panel.user.defaultgroupmembers.empty" );
    }
}
