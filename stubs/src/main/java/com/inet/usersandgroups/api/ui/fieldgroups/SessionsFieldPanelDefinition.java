// Stand-in of the host program's SessionsFieldPanelDefinition (the host is not available; see README.md): the
// panel of the "stay logged in" sessions of the accounts of one account type.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

public class SessionsFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * @param accountType the account type the panel is shown for
     */
    public SessionsFieldPanelDefinition( UserAccountType accountType ) {
        super( Type.user, accountType.name(), "sessions", 300, true, false );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.sessions" );
    }

    @Override
    public String getEmptyHint() {
        return MSG.getMsg( "panel.sessions.empty" );
    }

    /**
     * @return 3 for the accounts of others: only administrators change their sessions; none for one's own account
     */
    @Override
    public int getRequiredPermissionForEditing( boolean ownModification ) {
        return ownModification ? LEVEL_NONE : LEVEL_ADMIN;
    }
}
