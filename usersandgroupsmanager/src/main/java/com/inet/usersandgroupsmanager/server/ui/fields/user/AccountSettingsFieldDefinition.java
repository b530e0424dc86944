/*
 * Supplies a self-service account-settings field that only appears on the logged-in user's own
 * account. Its value is a JSON list naming which of "deactivate" and "delete" the configuration
 * currently allows. Both switches are read each time a value is built, so a changed setting
 * applies on the next call, and saving does nothing because the field only reports options.
 */
package com.inet.usersandgroupsmanager.server.ui.fields.user;

import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.CoreUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringListUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * This field definition contains the settings like delete or deactivate for the own account
 */
public class AccountSettingsFieldDefinition extends StringListUserFieldDefinition implements CoreUserFieldDefinition
{

    /**
     * Read on every getFieldValue call and combined with the account type to decide whether
     * "deactivate" is offered.
     */
    private static final ConfigValue<Boolean> deactivateOwnAccountEnabled = new ConfigValue( UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF );

    private static final ConfigValue<Boolean> deleteOwnAccountEnabled = new ConfigValue( UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF );

    /**
     * Constructor
     *
     * @param fieldKey the key of this field
     */
    public AccountSettingsFieldDefinition( String fieldKey )
    {
        super( fieldKey, "user.accountsettings", "fieldtype_accountsettings", 100 );
    }

    @Override
    public FieldValue getFieldValue( UserAccount account )
    {
        if( account != null )
        {
            List<String> actions = new ArrayList<>();

            // Temp accounts never get "deactivate" even when the switch is on; with both switches
            // on, a Temp account gets a list holding only "delete".
            if( deactivateOwnAccountEnabled.get() && account.getAccountType() != UserAccountType.Temp )
            {
                actions.add( "deactivate" );
            }
            if( deleteOwnAccountEnabled.get() )
            {
                actions.add( "delete" );
            }

            // The list is serialized even when empty, so with both switches off the value is an
            // empty JSON list rather than null.
            Json json = new Json();
            FieldValue fieldValue = new FieldValue( json.toJson( actions ) );
            fieldValue.setVisibleInPreview( false );

            return fieldValue;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        // With a null label the takeout provider falls back to the capitalized field key.
        return null;
    }

    @Override
    public void save( UserAccount account, UserUpdateData update, Object webFieldData )
    {
        // nothing to save
    }

    @Override
    public boolean isAvailable( UserAccount account )
    {
        if( account == null )
        {
            return false;
        }

        UserManager userManager = UserManager.getInstance();
        GUID currentUserAccountID = userManager.getCurrentUserAccountID();

        if( currentUserAccountID == null )
        {
            return false;
        }

        // Only the logged-in user's own account qualifies; another user's account, or a call with
        // no logged-in user, yields false.
        if( account.getID().equals( currentUserAccountID ) )
        {
            return true;
        }

        return false;
    }

}
