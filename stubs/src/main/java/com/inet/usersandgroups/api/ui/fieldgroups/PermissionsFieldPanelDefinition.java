// Stand-in of the host program's PermissionsFieldPanelDefinition (the host is not available; see README.md): the
// panel of the system permissions of the users of one account type or the groups of one group type; for
// administrators only.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;

public class PermissionsFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * @param type whether the panel is shown for users or groups
     * @param typeKey the name of the account type or group type
     */
    public PermissionsFieldPanelDefinition( Type type, String typeKey ) {
        super( type, typeKey, "permissions", 400, true, true );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.permissions" );
    }

    @Override
    public String getEmptyHint() {
        return null;
    }
}
