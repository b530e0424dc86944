// Stand-in of the host program's MasterDataUserFieldPanelDefinition (the host is not available; see README.md):
// the panel of the master data (names, email, ...) of the accounts of one account type.
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

public class MasterDataUserFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * @param accountType the account type the panel is shown for
     */
    public MasterDataUserFieldPanelDefinition( UserAccountType accountType ) {
        super( Type.user, accountType.name(), "user.masterdata", 100, true, false );
    }

    @Override
    public String getDisplayName() {
        return MSG.getMsg( "panel.user.masterdata" );
    }

    @Override
    public String getEmptyHint() {
        return null;
    }

    /**
     * @return true: the master data are part of the preview
     */
    @Override
    public boolean isVisibleInPreview() {
        return true;
    }
}
