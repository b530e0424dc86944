/*
 * Defines a user field panel tied to the Standard account type under the key user.accountsettings,
 * using the constructor values given here. It supplies no empty hint, takes its display name from
 * the localized messages and is hidden from the preview.
 */
package com.inet.usersandgroupsmanager.server.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * Definition of a field panel.
 *
 */
public class AccountSettingsFieldPanel extends FieldPanelDefinition {

    /**
     * Create a new field panel.
     */
    public AccountSettingsFieldPanel() {
        super(Type.user, UserAccountType.Standard.name(), "user.accountsettings", 1000, true, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmptyHint() {
        return null;
    }

    @Override
    public String getDisplayName() {
        // The name is looked up in UsersAndGroups messages on each call.
        return UsersAndGroups.MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.user.accountsettings.name");
    }

    @Override
    public boolean isVisibleInPreview() {
        return false;
    }
}
