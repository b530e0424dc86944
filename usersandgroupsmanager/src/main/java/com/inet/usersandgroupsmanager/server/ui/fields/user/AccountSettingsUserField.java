/*
 * Provides a user field that reports which actions users may take on their own account.
 * isAvailable limits the field to the logged-in user's own account. getFieldValue turns two
 * configuration switches into a JSON list of allowed actions. The field has no label and saves
 * nothing, so it only carries information to the client.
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
 * UserField for account settings (deactivate, delete)
 */
public class AccountSettingsUserField extends StringListUserFieldDefinition implements CoreUserFieldDefinition {

    /**
     * Each flag is read through get() every time a field value is built, instead of being copied
     * at construction.
     */
    private static final ConfigValue<Boolean> canDeactivateOwnAccount = new ConfigValue<>( UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF );
    private static final ConfigValue<Boolean> canDeleteOwnAccount = new ConfigValue<>( UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF );


    /**
     * @param fieldKey The unique key of the field
     */
    public AccountSettingsUserField( String fieldKey ) {
        super(fieldKey, "user.accountsettings", "fieldtype_accountsettings", 100);
    }

    @Override
    public boolean isAvailable(UserAccount userAccount) {
        // The field is unavailable for a missing account, when nobody is logged in, or when the
        // account belongs to someone else.
        if (userAccount == null) {
            return false;
        }
        UserManager userManager = UserManager.getInstance();
        GUID currentUserID = userManager.getCurrentUserAccountID();
        if (currentUserID == null) {
            return false;
        }
        return userAccount.getID().equals(currentUserID);
    }


    @Override
    public FieldValue getFieldValue( UserAccount user ) {
        if (user != null) {
            List<String> allowedActions = new ArrayList<>();
            // Temp accounts never get "deactivate", but they can still get "delete". For example,
            // with both flags on and a Temp account the value is ["delete"], and with both flags
            // off it is an empty JSON list.
            if (canDeactivateOwnAccount.get() && user.getAccountType() != UserAccountType.Temp) {
                allowedActions.add("deactivate");
            }
            if (canDeleteOwnAccount.get()) {
                allowedActions.add("delete");
            }
            Json jsonParser = new Json();
            // The value is the JSON text of the list rather than the list itself, and it is kept
            // out of previews.
            FieldValue fieldValue = new FieldValue(jsonParser.toJson(allowedActions));
            fieldValue.setVisibleInPreview(false);

            return fieldValue;
        }
        // A null account yields no value at all, not an empty list.
        return null;
    }

    @Override
    public String getLabel() {
        // A null label makes AccountTakeoutDataProvider derive a label from the field key.
        return null;
    }

    /**
     * The value is computed from configuration and the account type, so a submitted value has
     * nothing to update.
     */
    @Override
    public void save( UserAccount user, UserUpdateData userUpdateData, Object value ) {
        // nothing to save
    }

}
