// Stand-in of the host program's LoginsFieldPanelDefinition (the host is not available; see README.md): the panel
// of the logins of the accounts of one account type.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

public class LoginsFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * The panel for standard accounts.
     */
    public LoginsFieldPanelDefinition() {
        this( UserAccountType.Standard );
    }

    /**
     * @param accountType the account type the panel is shown for
     */
    public LoginsFieldPanelDefinition( UserAccountType accountType ) {
        super( Type.user, accountType.name(), "logins", 200, true, false );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.logins" );
    }

    @Override
    public String getEmptyHint() {
        return MSG.getMsg( "panel.logins.empty" );
    }

    /**
     * @return 3 for the accounts of others: only administrators change their logins; none for one's own account
     */
    @Override
    public int getRequiredPermissionForEditing( boolean ownModification ) {
        return ownModification ? LEVEL_NONE : LEVEL_ADMIN;
    }
}
