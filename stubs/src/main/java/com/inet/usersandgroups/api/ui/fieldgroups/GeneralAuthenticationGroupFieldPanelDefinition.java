// Stand-in of the host program's GeneralAuthenticationGroupFieldPanelDefinition (the host is not available; see
// README.md): the panel of the general data (the name) of authentication groups.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

public class GeneralAuthenticationGroupFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * The panel for authentication groups.
     */
    public GeneralAuthenticationGroupFieldPanelDefinition() {
        super( Type.group, UsersAndGroups.GROUPTYPE_AUTH.getName(), "group.auth.general", 100, true, false );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.group.general" );
    }

    @Override
    public String getEmptyHint() {
        return null;
    }
}
