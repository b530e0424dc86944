// Stand-in of the host program's MembersFieldPanelDefinition (the host is not available; see README.md): the panel
// of the members of the groups of one group type; for administrators only.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;

public class MembersFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * @param panelKey the key of the panel
     * @param groupType the group type the panel is shown for
     * @param priority the sort priority
     */
    public MembersFieldPanelDefinition( String panelKey, GroupType groupType, int priority ) {
        super( Type.group, groupType.getName(), panelKey, priority, true, true );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.group.members" );
    }

    @Override
    public String getEmptyHint() {
        return MSG.getMsg( "panel.group.members.empty" );
    }

    /**
     * @return the help page of the group members
     */
    @Override
    public String getHelpKey() {
        return "group.members";
    }
}
