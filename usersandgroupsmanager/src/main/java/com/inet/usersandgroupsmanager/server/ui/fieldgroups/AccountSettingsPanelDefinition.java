/*
 * Defines the user panel that groups account settings for one account type and is hidden in
 * previews. It is shown under a localized name, and viewing and editing use the same permission
 * thresholds, which depend only on whether users change their own account.
 */
package com.inet.usersandgroupsmanager.server.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;

/**
 * Panel definition for account settings group
 */
public class AccountSettingsPanelDefinition extends FieldPanelDefinition {

    /**
     * Constructor
     * @param accountType the account type this panel is shown for
     */
    public AccountSettingsPanelDefinition( @Nonnull UserAccountType accountType ) {
        // The key "user.accountsettings" is the same group key that AccountSettingsUserField
        // passes to its own constructor, which links that field to this panel.
        super(Type.user, accountType.name(), "user.accountsettings", 1000, true, false);
    }

    @Override
    public String getEmptyHint() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return UsersAndGroups.MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.user.accountsettings.name");
    }

    @Override
    public boolean isVisibleInPreview() {
        return false;
    }

    @Override
    public int getRequiredPermissionForViewing( boolean ownModification ) {
        // The owner of the account gets the low threshold, while anyone else needs the higher one.
        // Editing below mirrors this exactly.
        return ownModification ? 0 : 3;
    }

    @Override
    public int getRequiredPermissionForEditing( boolean ownModification ) {
        return ownModification ? 0 : 3;
    }

}
