package com.inet.usersandgroupsmanager.server.ui.fields.user;

import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.StringListUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * This field provides additional information about the account settings. This
 * fields value is a virtual thing, to make it easier to transport the available data
 * via a field.
 */
public class AccountSettingsUserFieldDefinition extends StringListUserFieldDefinition
{

    private static final ConfigValue<Boolean> canDeactivateThemself = new ConfigValue<>(
            UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF);

    private static final ConfigValue<Boolean> canDeleteThemself = new ConfigValue<>(
            UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF);

    /**
     * Create a new instance of this field
     *
     * @param id The id of this field
     */
    public AccountSettingsUserFieldDefinition(String id)
    {
        super(id, "user.accountsettings", "fieldtype_accountsettings", 100);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue(UserAccount user)
    {
        // Without a user there is nothing to describe, so no value is produced at all rather than
        // an empty list.
        if (user == null)
        {
            return null;
        }
        List<String> values = new ArrayList<>();
        // The settings are read on every call, so a configuration change shows up the next time
        // the value is built, without recreating the field.
        if (canDeactivateThemself.get())
        {
            values.add("deactivate");
        }
        if (canDeleteThemself.get())
        {
            values.add("delete");
        }
        // The value is a JSON array of the permitted self-service actions, e.g.
        // ["deactivate","delete"] when both settings are on, or [] when neither is.
        FieldValue fieldValue = new FieldValue(new Json().toJson(values));
        // The list is transport data for the account settings UI and has no meaning as a readable
        // preview.
        fieldValue.setVisibleInPreview(false);
        return fieldValue;
    }

    /**
     * Does nothing, this field is not stored on the user.
     *
     * @param userAccount to set the attribute
     * @param updateData To check the properties value to set, mark the field value for update
     * @param currentValue Current value for the user.
     */
    @Override
    public void save(UserAccount userAccount, UserUpdateData updateData, Object currentValue) {}

    /**
     * This method is checked to hide not available or forbidden fields for a user.
     * Only available for the currently logged in user's own account.
     * @return true to display this field.
     */
    @Override
    public boolean isAvailable(UserAccount account)
    {
        if (account == null)
            return false;
        GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
        // Without a logged-in user, such as in a background or anonymous context, the field stays
        // hidden for every account.
        if (currentUserID == null)
            return false;
        // Matching only the own account keeps these self-service actions out of views of other
        // users.
        if (account.getID().equals(currentUserID))
        {
            return true;
        }
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

}
