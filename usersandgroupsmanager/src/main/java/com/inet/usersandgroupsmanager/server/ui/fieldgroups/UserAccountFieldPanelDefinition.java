package com.inet.usersandgroupsmanager.server.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;

/**
 * Field panel definition for the account settings of a user
 */
public class UserAccountFieldPanelDefinition extends FieldPanelDefinition
{

    /**
     * Constructor
     * 
     * @param accountType type of the account, which should be shown for this field panel
     */
    public UserAccountFieldPanelDefinition( @Nonnull UserAccountType accountType )
    {
        // The account type name is the panel's type key, so one panel exists per account type;
        // takeout keeps only panels whose key matches the account's type. Priority 1000 orders it
        // among panels by ascending priority.
        super( Type.user, accountType.name(), "user.accountsettings", 1000, true, false );
    }

    @Override
    public String getEmptyHint()
    {
        // no empty hint for this panel
        return null;
    }

    @Override
    public boolean isVisibleInPreview()
    {
        // this panel is not shown in the preview
        return false;
    }

    @Override
    public String getDisplayName()
    {
        // Used as the takeout section title; takeout falls back to the type key only when this
        // returns null.
        return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.accountsettings.name" );
    }
}
