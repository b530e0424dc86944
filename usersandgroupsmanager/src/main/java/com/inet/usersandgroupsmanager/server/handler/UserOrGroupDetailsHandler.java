/*
 * Builds the detail view of one user or group, or of a new one about to be created, for the
 * administration web UI. getUserOrGroupDetails first checks the caller's access. It then resolves
 * either the requested creation grouping or the existing account or group, and collects the
 * matching field panels and field definitions from the extension managers. Field values are filled
 * in and handed to FieldValueModifier providers, extra detail links and custom actions are added,
 * panels without fields are pruned, and everything is packed into the response. invoke casts the
 * untyped payload and delegates to getUserOrGroupDetails.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.field.ConfigurableField;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetail;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.FieldDescription;
import com.inet.usersandgroupsmanager.server.data.FieldGroupDescription;
import com.inet.usersandgroupsmanager.server.data.Grouping;
import com.inet.usersandgroupsmanager.server.data.UserOrGroupDetailsRequestData;
import com.inet.usersandgroupsmanager.server.data.UserOrGroupDetailsResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This handler method takes a {@link UserOrGroupDetailsRequestData} from the administration web UI
 * and delivers a {@link UserOrGroupDetailsResponseData}.
 * 
 *
 */
public class UserOrGroupDetailsHandler extends ServiceMethod<UserOrGroupDetailsRequestData, UserOrGroupDetailsResponseData> {

    @Override
    public String getMethodName() {
        return "usersandgroupsmanager_getuserorgroupdetails";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Throws ClientMessageException when access is denied, when creation is not allowed for the
     * requested type, when the user or group is not found, or when no editable field remains
     * outside preview mode. In creation mode both editAccount and editGroup stay null, and that
     * null is passed on to every availability check, value getter and modifier below.
     */
    public UserOrGroupDetailsResponseData getUserOrGroupDetails(HttpServletRequest request, HttpServletResponse response,
                                           UserOrGroupDetailsRequestData getData) throws ClientMessageException {
        String name = null;
        long lastModified = 0;
        long lastAccess = 0;
        boolean viewAllowed = true;
        String lockingNotice = null;
        int numberOfFields = 0; // If this number is zero at the end a ClientMessageException is thrown, unless in preview

        Hash hash = getData.getHash();
        Grouping createGrouping = getData.getCreateGrouping();
        String grouping = null; // this a grouping or typeKey, based on creation or out edit mode
        String typeKey = null;

        UserAccount editAccount = null;
        UserAccount sessionAccount;
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        sessionAccount = UserManager.getInstance().getCurrentUserAccount();
        UserGroupInfo editGroup = null;

        Map<String, FieldValue> userFieldValues;
        Map<String, FieldValue> groupFieldValues;
        Map<String, String> customUserActions = new HashMap<>();

        boolean hasManagerPermission = SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
        // The null check comes first, so getID is never called on a missing session. A caller
        // without the manager permission passes only when the requested hash ID equals their own
        // account ID.
        if (sessionAccount == null || !(hasManagerPermission || sessionAccount.getID().equals(getData.getHash().getId())))
        {
            // Only users with the users and groups manager permission or the requested user itself have access
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg(
                                                 "usersandgroupsmanager.accessdenied"));
        }
        // Self-access is not granted to guest accounts, but the manager permission still overrides
        // this check.
        if (!hasManagerPermission && UserAccountType.Guest.equals(sessionAccount.getAccountType()))
        {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.accessdenied"));
        }

        // In creation mode the requested key serves both as the response grouping and as the type
        // key used to pick field panels.
        if(createGrouping != null) {
           grouping = createGrouping.getKey();
           typeKey = createGrouping.getKey();

           // Check if creation is possible here based on the type
           if(hash.getType() == Type.user) {
               // For example, a key equal to UserAccountType.Standard.name() passes, while the
               // name of any other account type is rejected.
               if(!grouping.equals(UserAccountType.Standard.name())) {
                   // only standard users can be added
                   throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg(
                           "usersandgroupsmanager.createnotpossible.user"));
               }
           } else if(hash.getType() == Type.group) {
               // Starts as true, so a key that matches no registered GroupTypeDef is rejected. The
               // first definition whose group type name matches decides, and the loop then stops.
               boolean preventCreation = true;
               for(GroupTypeDef def : ServerPluginManager.getInstance().get(GroupTypeDef.class)) {
                   if(grouping.equals(def.getGroupType().getName())) {
                       preventCreation = def.isRestrictedBy(GroupTypeDef.GroupTypeRestrictions.PreventCreation);
                       break;
                   }
               }
               if(preventCreation) {
                   throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg(
                         "usersandgroupsmanager.createnotpossible.group"));
               }
           }
        } else {
            if(hash.getType() == Type.user) {
                editAccount = userManager.getUserAccount(hash.getId());
                if(editAccount == null) {
                    throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg(
                                                 "usersandgroupsmanager.notfound.user"));
                }

                // Inactive users can still be requested, but viewAllowed=false later keeps field
                // groups and fields out of the response. The grouping becomes "locked" when a
                // blocking notice is stored, otherwise "inactive".
                if(!editAccount.isActive()) {
                    viewAllowed = false;
                    // set special grouping for the locking notice
                    String blockingNotice = (String)editAccount.getValue(userManager.getField("blockingnotice"));
                    if(blockingNotice != null) {
                        lockingNotice = blockingNotice;
                        grouping = "locked";
                    } else {
                        grouping = "inactive";
                    }
                } else {
                    grouping = editAccount.getAccountType().name();
                }
                // typeKey is always the real account type, even when grouping was replaced by
                // "locked" or "inactive", so panels are still chosen by account type.
                typeKey = editAccount.getAccountType().name();
            }

            if(hash.getType() == Type.group) {
                editGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup(hash.getId());
                // Unlike users, inactive groups are reported the same way as missing ones.
                if(editGroup == null || !editGroup.isActive()) {
                    throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg(
                                                    "usersandgroupsmanager.notfound.group"));
                }
                grouping = editGroup.getType().getName();
                typeKey = editGroup.getType().getName();
            }
        }

        ServerPluginManager spm = ServerPluginManager.getInstance();
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        List<UserOrGroupAdditionalDetailProvider> additionalDetailProviders = spm.get(UserOrGroupAdditionalDetailProvider.class);

        List<FieldPanelDefinition> panelDefinitions = dem.get(FieldPanelDefinition.class);
        LinkedHashMap<String, String> additionalDetails = new LinkedHashMap<>();
        List<FieldGroupDescription> fieldGroupDescriptions = new ArrayList<>();
        Map<String, ArrayList<FieldDescription>> fieldDescriptionMap = new HashMap<>();
        // Final copy of typeKey, because the lambda below cannot capture the reassigned local
        // variable.
        final String panelTypeKey = typeKey;
        // Keeps only panels whose panel type equals the requested type and whose type key equals
        // the resolved type key.
        panelDefinitions.removeIf(x -> (x.getPanelType() != hash.getType() || !x.getTypeKey().equals(panelTypeKey)));
        // Ascending priority; for example, panels with priorities 10 and 5 end up ordered 5, then
        // 10.
        Collections.sort(panelDefinitions, (o1, o2) -> o1.getPriority() - o2.getPriority());
        HashSet<String> availablePanelKeys = new HashSet<>();
        for (FieldPanelDefinition panelDefinition : panelDefinitions)
        {
            // editAccount is null for groups and in creation mode, so each panel decides for
            // itself how to treat a missing account.
            if (!panelDefinition.isAvailable(editAccount))
            {
                continue;
            }
            if (panelDefinition.isUserManagerPermissionRequired() && !hasManagerPermission)
            {
                continue;
            }
            if(hash.getType() != panelDefinition.getPanelType()) {
                continue;
            }
            if(getData.isPreview() && !panelDefinition.isVisibleInPreview()) {
                continue;
            }
            // Each panel that passes is registered in three places: the description list, an empty
            // field list in fieldDescriptionMap, and availablePanelKeys. Fields are attached only
            // to panels registered here.
            Grouping groupingKey = new Grouping(panelDefinition.getPanelType(), panelDefinition.getTypeKey());
            FieldGroupDescription description = new FieldGroupDescription(groupingKey, panelDefinition.getPanelKey());
            description.setDisplayName(panelDefinition.getDisplayName());
            description.setEmptyHint(panelDefinition.getEmptyHint());
            description.setHelpKey("usersandgroups." + panelDefinition.getHelpKey());
            fieldGroupDescriptions.add(description);
            fieldDescriptionMap.put(panelDefinition.getPanelKey(), new ArrayList<>());
            availablePanelKeys.add(panelDefinition.getPanelKey());
        }


        // Field definitions are filtered only by grouping type. Membership in an accepted panel,
        // checked at the top of the loop, narrows them further.
        List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
        fieldDefinitions.removeIf(x -> (x.getGroupingType() != hash.getType()));
        Collections.sort(fieldDefinitions, (o1, o2) -> o1.getPriority() - o2.getPriority());
        userFieldValues = new HashMap<>();
        groupFieldValues = new HashMap<>();
        List<FieldValueModifier> fieldValueModifiers = spm.get(FieldValueModifier.class);
        for(FieldDefinition definition : fieldDefinitions) {
            if(!availablePanelKeys.contains(definition.getGroupKey())) {
                continue;
            }
            String description = null;
            if(definition instanceof ConfigurableField) {
                description = ((ConfigurableField)definition).getDescription();
            }
            FieldDescription fieldDescription = new FieldDescription(definition.getGroupKey(), definition.getFieldKey(),
                    definition.getDisplayType() == "fieldtype_boolean" ? "" : definition.getLabel(),
                    description, definition.getDisplayType());
            // A user field that is unavailable is skipped completely: it is neither added to its
            // panel nor counted. An available field whose value is null is still added and
            // counted, just without a value.
            if(hash.getType() == Type.user && definition instanceof UserFieldDefinition) {
                UserFieldDefinition userFieldDefinition = (UserFieldDefinition)definition;
                if(!userFieldDefinition.isAvailable(editAccount)) {
                    continue;
                }
                FieldValue fieldValue = userFieldDefinition.getFieldValue(editAccount);
                if(fieldValue != null) {  // fill only the values which are stored in the userfield
                    fieldDescription.setFieldValue(fieldValue);
                    userFieldValues.put(userFieldDefinition.getFieldKey(), fieldValue);
                }
                ++numberOfFields;
            }
            // Same handling as for user fields, with availability and value taken from editGroup.
            if(hash.getType() == Type.group && definition instanceof GroupFieldDefinition) {
                GroupFieldDefinition groupFieldDefinition = (GroupFieldDefinition)definition;
                if(!groupFieldDefinition.isAvailable(editGroup)) {
                    continue;
                }
                FieldValue fieldValue = groupFieldDefinition.getFieldValue(editGroup);
                if(fieldValue != null) { // fill only the values which are stored in the groupfield
                    fieldDescription.setFieldValue(fieldValue);
                    groupFieldValues.put(groupFieldDefinition.getFieldKey(), fieldValue);
                }
                ++numberOfFields;
            }
            // A definition that is neither a UserFieldDefinition nor a GroupFieldDefinition for
            // the requested type skips both blocks above. It is still attached to its panel but
            // does not raise numberOfFields.
            List<FieldDescription> fieldDescriptions = fieldDescriptionMap.get(definition.getGroupKey());
            if(fieldDescriptions != null) {
                fieldDescriptions.add(fieldDescription);
            }
        }

        // modify the values from providers
        for(FieldValueModifier modifier : fieldValueModifiers) {
            // Every modifier receives both calls: when a user is edited editGroup is null, when a
            // group is edited editAccount is null, and in creation mode both are null.
            modifier.modifyUserFieldValues(editAccount, userFieldValues);
            modifier.modifyGroupFieldValues(editGroup, groupFieldValues);
        }

        if (editAccount != null)
        {
            name = editAccount.getDisplayName();
            lastModified = editAccount.getLastModified();
            // Only users carry a last access time; for groups and creation the response keeps 0.
            lastAccess = editAccount.getLastAccess();
            // additionalDetails is a LinkedHashMap keyed by label, so entries keep provider order.
            // When a later provider reuses a label, its href replaces the earlier one, but the
            // entry keeps its first position.
            for (UserOrGroupAdditionalDetailProvider provider : additionalDetailProviders)
            {
                List<UserOrGroupAdditionalDetail> content = provider.getAdditionalUserDetails(editAccount);
                if (content != null)
                {
                    for (UserOrGroupAdditionalDetail additional : content)
                    {
                        additionalDetails.put(additional.getLabel(), additional.getHref());
                    }
                }
            }
        }
        else if (editGroup != null)
        {
            name = editGroup.getDisplayName();
            lastModified = editGroup.getLastModified();
            for (UserOrGroupAdditionalDetailProvider provider : additionalDetailProviders)
            {
                List<UserOrGroupAdditionalDetail> content = provider.getAdditionalGroupDetails(editGroup);
                if (content != null)
                {
                    for (UserOrGroupAdditionalDetail additional : content)
                    {
                        additionalDetails.put(additional.getLabel(), additional.getHref());
                    }
                }
            }
        }

        // Preview requests may return an empty form. Otherwise a user or group with no counted
        // field is reported as having nothing to edit.
        if (numberOfFields == 0 && !getData.isPreview()) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg(
                                                         "usersandgroupsmanager.nothingtoedit"));
        }

        // Custom actions are offered only when an existing user is being edited, never in creation
        // mode or for groups.
        if (createGrouping == null && editAccount != null)
        {
            for (CustomUserAction customUserAction : spm.get(CustomUserAction.class))
            {
                if (customUserAction.isAvailable(editAccount))
                {
                    customUserActions.put(customUserAction.getActionKey(), customUserAction.getActionLabel());
                }
            }
        }

        // remove empty field groups
        fieldDescriptionMap.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        // remove the group descriptions without fields
        fieldGroupDescriptions.removeIf(x -> !fieldDescriptionMap.containsKey(x.getPanelKey()));

        UserOrGroupDetailsResponseData data = new UserOrGroupDetailsResponseData();
        // For inactive users this is the synthetic "locked" or "inactive" grouping, not the
        // account type.
        data.setGrouping(new Grouping(hash.getType(), grouping));
        data.setDisplayName(name);
        data.setLastModified(lastModified);
        data.setLastAccess(lastAccess);
        data.setAdditionalDetails(additionalDetails);
        // For inactive users the response holds only grouping, name, dates, additional details,
        // the locking message and custom actions, without any fields.
        if(viewAllowed) {
            data.setFieldGroups(fieldGroupDescriptions);
            data.setFields(fieldDescriptionMap);
        }

        if (lockingNotice != null) {
            data.setLockingMessage(lockingNotice);
        }

        // When no action is available, setCustomActions is not called at all, so the response
        // keeps whatever default it starts with.
        if (!customUserActions.isEmpty())
        {
            data.setCustomActions(customUserActions);
        }
        return data;
    }

    @Override
    public Object invoke(HttpServletRequest req, HttpServletResponse res, Object data) throws IOException {
        // Passes the generic payload on as UserOrGroupDetailsRequestData; a payload of any other
        // type fails with a ClassCastException.
        return getUserOrGroupDetails(req, res,(UserOrGroupDetailsRequestData) data);
    }

}
