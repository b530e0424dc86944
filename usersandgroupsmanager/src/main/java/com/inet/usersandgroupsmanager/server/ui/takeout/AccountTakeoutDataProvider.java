/*
 * Collects a user's data export ("takeout") from the registered user panels and user fields. The
 * caller must be logged in and must either export their own account or hold the users-and-groups
 * admin permission. Panels matching the account type are sorted by priority, and fields are
 * grouped under their group key. Each field's value is rendered as text by the TakeoutDataRenderer
 * named after its display type. Non-empty panels become TakeoutData sections, and the export is
 * written to the event log before the sections are returned.
 */
package com.inet.usersandgroupsmanager.server.ui.takeout;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the account data related to the user.
 */
public class AccountTakeoutDataProvider implements TakeoutDataProvider {

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public @Nullable List<TakeoutData> getTakeoutData(@Nonnull UserAccount accountToTakeout) {
        /*
         * Returns the data of the given user account. The data is collected from the user field definitions of all
         * available user panels and rendered with the TakeoutDataRenderer matching the display type of each field.
         */

        var ext = DynamicExtensionManager.getInstance();
        // Both IDs are read before the access check because the target ID is also used for the
        // master data entry and the log.
        GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
        GUID takeoutUserID = accountToTakeout.getID();

        // An anonymous caller is always refused. A logged-in caller exporting someone else's
        // account needs the admin permission.
        if (currentUserID == null || (!currentUserID.equals(takeoutUserID)
                && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN))) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.accessdenied"));
        }
        List<FieldPanelDefinition> panels = ext.get(FieldPanelDefinition.class);
        Map<String, List<FieldDefinition>> panelToFields = new HashMap<>();
        List<TakeoutData> takeoutData = new ArrayList<>();

        String accountTypeName = accountToTakeout.getAccountType().name();
        // Only user panels defined for this account's type (its enum name) are kept, so panels for
        // other account types contribute nothing.
        panels.removeIf(fieldPanelDefinition -> fieldPanelDefinition.getPanelType() != Type.user
                || !fieldPanelDefinition.getTypeKey().equals(accountTypeName));

        // The sort orders panels by ascending priority, which also sets the order of the returned
        // sections.
        Collections.sort(panels, (o1, o2) -> o1.getPriority() - o2.getPriority());

        List<FieldDefinition> allFields = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
        allFields.removeIf(fieldDefinition -> fieldDefinition.getGroupingType() != Type.user);

        // Fields are bucketed by group key, and the buckets are looked up below by each panel's
        // key. Fields whose group key matches no panel are never exported.
        for (FieldDefinition field : allFields) {
            String panelKey = field.getGroupKey();
            List<FieldDefinition> fields = panelToFields.get(panelKey);
            if (fields == null) {
                fields = new ArrayList<>();
                panelToFields.put(panelKey, fields);
            }
            fields.add(field);
        }
        // at this point we have list of all panels and respective groupby fields

        /*
         * collect the data of all available user fields of each available panel
         */

        for (FieldPanelDefinition fieldPanel : panels) {
            if (!fieldPanel.isAvailable(accountToTakeout) || Type.user != fieldPanel.getPanelType()) {
                // continue with the next panel when this panel is not available or is not a user panel
                continue;
            }

            List<TakeoutDataEntry> data = new ArrayList<>();

            // A panel without user fields gets an empty list.
            List<FieldDefinition> fields = panelToFields.getOrDefault(fieldPanel.getPanelKey(), new ArrayList<>());
            Objects.requireNonNull(fields);

            // This sorts the shared list in the map in place, by ascending field priority.
            Collections.sort(fields, (o1, o2) -> o1.getPriority() - o2.getPriority());

            for (FieldDefinition field : fields) {
                if (!(field instanceof UserFieldDefinition)) {
                    //we are processing only user fields
                    continue;
                }

                UserFieldDefinition userFieldDefinition = (UserFieldDefinition) field;
                // Fields that declare themselves unavailable for this account, such as
                // AccountSettingsUserField for other users, are skipped.
                if (!userFieldDefinition.isAvailable(accountToTakeout)) {
                    continue;
                }

                String label = userFieldDefinition.getLabel();
                if (label == null) {
                    String fieldKey = userFieldDefinition.getFieldKey();
                    if (fieldKey != null) {
                        // The fallback label capitalizes only the first letter and lowercases the
                        // rest. For example, field key "firstName" becomes "Firstname". A null key
                        // leaves the label null.
                        label = fieldKey.substring(0, 1).toUpperCase() + fieldKey.substring(1).toLowerCase();
                    }
                }

                FieldValue value = userFieldDefinition.getFieldValue(accountToTakeout);
                String valueText = AccountTakeoutDataProvider.renderValue(userFieldDefinition.getDisplayType(), value);
                // Blank renderings are dropped. This also covers the case where no renderer could
                // be found, since renderValue then returns null.
                if (valueText == null || valueText.trim().length() == 0) {
                    continue;
                }
                TextTakeoutDataEntry textTakeoutDataEntry = new TextTakeoutDataEntry(label, valueText);
                textTakeoutDataEntry.setPriority(userFieldDefinition.getPriority());
                data.add(textTakeoutDataEntry);
            }
            // Only the master data panel gets the account ID appended. Its priority
            // Integer.MAX_VALUE ranks it after every field entry.
            if ("user.masterdata".equals(fieldPanel.getPanelKey())) {
                TextTakeoutDataEntry textTakeoutDataEntry = new TextTakeoutDataEntry(
                        UsersAndGroupsManagerServerPlugin.MSG.getMsg("takeout.user.id"), takeoutUserID.toString());
                textTakeoutDataEntry.setPriority(Integer.MAX_VALUE); // last
                data.add(textTakeoutDataEntry);
            }
            // A panel whose fields all rendered blank, and that is not master data, produces no
            // section.
            if (data.size() == 0) {
                continue;
            }

            String displayName = fieldPanel.getDisplayName();
            if (displayName == null) {
                // Without a display name, the panel's type key (the account type name) is used as
                // the section title.
                displayName = fieldPanel.getTypeKey();
            }

            takeoutData.add(new TakeoutData(displayName, "", data, fieldPanel.getPriority()));
        }

        // The export is logged only once all sections have been collected without an exception.
        UsersAndGroupsEventLog.UserDataTakeOut.log(takeoutUserID, accountToTakeout.getDisplayName());

        return takeoutData;
    }

    /**
     * Looks up the renderer registered under the field's display type. A lookup that throws
     * IllegalStateException is logged and yields null, which the caller treats like an empty
     * value.
     */
    private static String renderValue(String displayType, FieldValue value) {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        final TakeoutDataRenderer renderer;
        try {
            renderer = serverPluginManager.getSingleInstanceByName(TakeoutDataRenderer.class, displayType, true);
        } catch (IllegalStateException e) {
            UsersAndGroups.LOGGER.error(e);
            return null;
        }
        return renderer.render(value);
    }
}
