// Stand-in of the host program's GeneralStandardGroupFieldPanelDefinition (the host is not available; see
// README.md): the panel of the general data (the name) of standard groups.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

public class GeneralStandardGroupFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * The panel for standard groups.
     */
    public GeneralStandardGroupFieldPanelDefinition() {
        super( Type.group, UsersAndGroups.GROUPTYPE_STANDARD.getName(), "group.standard.general", 100, true, false );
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
