// Stand-in of the host program's DefaultGroupMembersGuestUserFieldPanelDefinition (the host is not available; see
// README.md): the panel of the group memberships of guest accounts; for administrators only.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

public class DefaultGroupMembersGuestUserFieldPanelDefinition extends FieldPanelDefinition {

    /** the key of the panel */
    public static final String FIELD_PANEL_KEY = "user.defaultgroupmembers.guest";

    /**
     * The panel for guest accounts.
     */
    public DefaultGroupMembersGuestUserFieldPanelDefinition() {
        super( Type.user, UserAccountType.Guest.name(), FIELD_PANEL_KEY, 500, true, true );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.user.defaultgroupmembers" );
    }

    @Override
    public String getEmptyHint() {
        return MSG.getMsg( "panel.user.defaultgroupmembers.empty" );
    }

    /**
     * @return the help page of the group memberships
     */
    @Override
    public String getHelpKey() {
        return "user.defaultgroupmembers";
    }
}
