/*
 * Creates or updates one user account or one group from a map of field keys to string values sent
 * by the client, and returns the resulting hash or a warning message. The caller's rights are
 * checked first. Each registered field definition that matches the target type and has a value is
 * then converted, validated and collected into an update object, and further admin checks run on
 * that object. New records are created before their permissions and memberships are applied, and
 * are deleted again if that step throws IllegalArgumentException. For existing records, an
 * unconfirmed request first runs warning checks, which may return a message instead of writing
 * anything. Private helpers build effective permission sets from a user's direct permissions plus
 * the permissions of its groups, and compare them with the manager and configuration permissions.
 */
package com.inet.usersandgroupsmanager.server.handler;

import static com.inet.usersandgroups.UsersAndGroups.GROUPTYPE_ADMIN;
import static com.inet.usersandgroups.UsersAndGroups.GROUPTYPE_ALLUSERS;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS;

import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.fields.FieldEmail;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.Grouping;
import com.inet.usersandgroupsmanager.server.data.SaveUserOrGroupRequestData;
import com.inet.usersandgroupsmanager.server.data.SaveUserOrGroupResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service method whose invoke casts the post data to SaveUserOrGroupRequestData and delegates to
 * save; the class keeps no state between calls.
 */
public class SaveUserOrGroupMethod extends ServiceMethod<SaveUserOrGroupRequestData, SaveUserOrGroupResponseData> {

    @Override
    public String getMethodName() {
        return "usersandgroupsmanager_save";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Returns a response holding the hash of the saved record, or a response holding only a
     * warning text when an unconfirmed change triggers a warning check. Throws
     * ClientMessageException when nobody is logged in, a permission is missing, the target does
     * not exist, or a field value fails validation. Some later checks throw AccessDeniedException
     * directly instead of wrapping it.
     */
    public SaveUserOrGroupResponseData save(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SaveUserOrGroupRequestData postData) throws ClientMessageException {
        // The current account is needed both for the permission checks and for telling whether a
        // user is editing its own account.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if (currentUser == null) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notloggedin"));
        }

        //
        //  check the access rights
        //
        Hash hash = postData.getHash();
        // Editing groups always requires the admin permission. Users may edit their own account,
        // but creating or editing other users requires the create-users permission.
        if (hash.getType() == Type.group && !SystemPermissionChecker.checkAccess(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
            // The permission error is wrapped so the client receives its message as a
            // ClientMessageException.
            final AccessDeniedException e = new AccessDeniedException(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN);
            throw new ClientMessageException(e.getMessage(), e);
        }
        // Example: a user saving its own account (no create grouping, hash id equal to its own id)
        // passes without the create-users permission, but any creation or any edit of another
        // account needs it.
        if (hash.getType() == Type.user && (postData.getCreateGrouping() != null || !currentUser.getID().equals(hash.getId())) && !SystemPermissionChecker.checkAccess(PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS)) {
            final AccessDeniedException e = new AccessDeniedException(PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS);
            throw new ClientMessageException(e.getMessage(), e);
        }

        //
        //  apply the field values to the user or group
        //
        try {
            // A non-null create grouping means a new record is created, and its key selects the
            // account type or group type; null means the record named by the hash is edited.
            Grouping createGrouping = postData.getCreateGrouping();
            HashMap<String, String> values = postData.getValues();

            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
            // All registered field definitions; the loops below use only those whose grouping type
            // matches the target and whose key is present in values, so fields missing from the
            // request are left unchanged.
            List<FieldDefinition> definitions = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
            if (hash.getType() == Type.user) {
                UserAccount userAccount = null;

                // When a record is created, userAccount stays null, and the field definitions and
                // the checks below receive null for it.
                if (createGrouping == null) {
                    userAccount = userManager.getUserAccount(hash.getId());

                    if (userAccount == null) {
                        throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
                    }
                }

                UserUpdateData userUpdate = new UserUpdateData();
                for (FieldDefinition definition : definitions) {
                    if (definition.getGroupingType() == hash.getType() && definition instanceof UserFieldDefinition && values.containsKey(definition.getFieldKey())) {
                        UserFieldDefinition userFieldDefinition = (UserFieldDefinition) definition;
                        // Conversion and validation run for every submitted field before anything
                        // is persisted; a FieldValidationException is caught at the end and turned
                        // into a ClientMessageException, so one bad field aborts the whole save.
                        Object value = userFieldDefinition.convertFromString(values.get(definition.getFieldKey()));
                        userFieldDefinition.validate(value);
                        // Only fields that are available for this account and editable are
                        // written, and only into userUpdate; nothing reaches storage until after
                        // the checks below.
                        if (userFieldDefinition.isAvailable(userAccount) && userFieldDefinition.getEditability().isEditable()) {
                            userFieldDefinition.save(userAccount, userUpdate, value);
                        } else {
                            // A field that cannot be edited is still accepted when the sent value
                            // equals the stored value, or the field default for a new account.
                            // Example: a read-only field stored as "x" and sent as "x" passes,
                            // while "y" is rejected with the field label. Email fields, and keys
                            // with no matching UserField, are skipped without a check.
                            UserField userField = UsersAndGroups.getFieldByKey(definition.getFieldKey());
                            if (userField != null && !(userField instanceof FieldEmail)) {
                                Object currentValue;
                                if (userAccount != null) {
                                    currentValue = userAccount.getValue(userField);
                                } else {
                                    currentValue = userField.getDefaultValue();
                                }
                                if (!Objects.equals(currentValue, value)) {
                                    throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.field.accessdenied", userField.getLabel()));
                                }
                            }
                        }
                    }
                }

                //
                // only admins can change admin fields
                //
                if ((!userUpdate.getGroupsToAddUserTo().isEmpty() || !userUpdate.getGroupsToRemoveUserFrom().isEmpty() || !userUpdate.getAddedPermissions().isEmpty() || !userUpdate.getRemovedPermissions().isEmpty())
                    && !SystemPermissionChecker.checkAccess(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
                    throw new AccessDeniedException(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN);
                }

                //
                // only admins may change the login settings of other users
                //
                if ((createGrouping != null || !currentUser.getID().equals(hash.getId())) && (!userUpdate.getAddedLoginSettings().isEmpty() || !userUpdate.getRemovedLoginSettings().isEmpty()) && !SystemPermissionChecker.checkAccess(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
                    throw new AccessDeniedException(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN);
                }

                //
                // Only admins should be able in change admins
                //
                if (!SystemPermissionChecker.checkAccess(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
                    // A caller without the admin permission may not modify a target that holds it,
                    // nor a target holding the configuration permission unless the caller holds
                    // that too.
                    if (SystemPermissionChecker.hasAnyPermission(hash.getId(), new Permission[]{PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN})) {
                        throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.error.userwithhigherpermissioncannotbechanged"));
                    } else if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION) && SystemPermissionChecker.hasAnyPermission(hash.getId(), new Permission[]{Permission.CONFIGURATION})) {
                        throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.error.userwithhigherpermissioncannotbechanged"));
                    }
                }

                if (createGrouping != null) {
                    // The account is created with its field data first because the later calls
                    // need its new ID. Any IllegalArgumentException from those calls deletes the
                    // account again and is rethrown; other exception types leave the account in
                    // place.
                    UserAccount newUser = userManager.createUserAccount(UserAccountType.valueOf(createGrouping.getKey()), userUpdate.getUserData());
                    try {
                        if (!userUpdate.getAddedLoginSettings().isEmpty() || !userUpdate.getRemovedLoginSettings().isEmpty()) {
                            userManager.updateLoginSettings(newUser.getID(), userUpdate.getAddedLoginSettings(), userUpdate.getRemovedLoginSettings());
                        }
                        if (!userUpdate.getAddedPermissions().isEmpty() || !userUpdate.getRemovedPermissions().isEmpty()) {
                            userManager.updateUserPermissions(newUser.getID(), userUpdate.getAddedPermissions(), userUpdate.getRemovedPermissions());
                        }
                        if (!userUpdate.getGroupsToAddUserTo().isEmpty() || !userUpdate.getGroupsToRemoveUserFrom().isEmpty()) {
                            userGroupManager.updateUserGroupMembership(newUser.getID(), userUpdate.getGroupsToAddUserTo(), userUpdate.getGroupsToRemoveUserFrom());
                        }
                        // The response must carry the ID of the new account instead of the hash
                        // sent in the request.
                        hash = new Hash(Type.user, newUser.getID());
                    } catch (IllegalArgumentException e) {
                        userManager.deleteUserAccount(newUser.getID());
                        throw e;
                    }
                } else if (userAccount != null) {
                    // Warning checks run only when the request is not confirmed; if one returns a
                    // message, the method returns it before writing anything. A confirmed request
                    // skips them.
                    if (!postData.isConfirmed()) {
                        if (SystemPermissionChecker.isSystemPermissionsEnabled()) {
                            // The self-demotion warning applies only to a caller with the admin
                            // permission who is editing its own account.
                            if (SystemPermissionChecker.hasAnyPermission(currentUser, new Permission[]{PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN}) && userAccount.equals(currentUser)) {
                                SaveUserOrGroupResponseData checkResult = checkUserPermissionLoss(userGroupManager, userAccount, userUpdate);
                                if (checkResult != null) {
                                    return checkResult;
                                }
                            }
                        }
                        // Warns when the change would give a guest account access to this manager
                        // or to the configuration.
                        if (userAccount.getAccountType() == UserAccountType.Guest) {
                            SaveUserOrGroupResponseData checks = checkUserGuestAccess(userGroupManager, userAccount, userUpdate);
                            if (checks != null) {
                                return checks;
                            }
                        }
                    }
                    // Each kind of change is written only when it has content, in this order:
                    // field data, login settings, direct permissions, group memberships.
                    if (!userUpdate.getUserData().isEmpty()) {
                        userManager.updateUserData(userAccount.getID(), userUpdate.getUserData());
                    }
                    if (!userUpdate.getAddedLoginSettings().isEmpty() || !userUpdate.getRemovedLoginSettings().isEmpty()) {
                        userManager.updateLoginSettings(userAccount.getID(), userUpdate.getAddedLoginSettings(), userUpdate.getRemovedLoginSettings());
                    }
                    if (!userUpdate.getAddedPermissions().isEmpty() || !userUpdate.getRemovedPermissions().isEmpty()) {
                        userManager.updateUserPermissions(userAccount.getID(), userUpdate.getAddedPermissions(), userUpdate.getRemovedPermissions());
                    }
                    if (!userUpdate.getGroupsToAddUserTo().isEmpty() || !userUpdate.getGroupsToRemoveUserFrom().isEmpty()) {
                        userGroupManager.updateUserGroupMembership(userAccount.getID(), userUpdate.getGroupsToAddUserTo(), userUpdate.getGroupsToRemoveUserFrom());
                    }
                }
            }
            // This is not an else branch, but after a user is created the hash is replaced with
            // another user hash, so user requests never enter this block.
            if (hash.getType() == Type.group) {

                //
                // only admins can change groups
                //
                if (!SystemPermissionChecker.checkAccess(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
                    // Repeats the admin check already made before the try block for group targets.
                    throw new AccessDeniedException(PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN);
                }
                UserGroupInfo userGroup = null;
                if (createGrouping == null) {
                    userGroup = userGroupManager.getGroup(hash.getId());

                    // An inactive group is reported as not found, just like a missing one.
                    if (userGroup == null || !userGroup.isActive()) {
                        throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.group"));
                    }
                }

                UserGroupUpdateData userGroupUpdate = new UserGroupUpdateData();
                for (FieldDefinition definition : definitions) {
                    if (definition.getGroupingType() == hash.getType() && definition instanceof GroupFieldDefinition && values.containsKey(definition.getFieldKey())) {
                        GroupFieldDefinition groupFieldDefinition = (GroupFieldDefinition) definition;
                        Object value = groupFieldDefinition.convertFromString(values.get(definition.getFieldKey()));
                        groupFieldDefinition.validate(value);
                        // Unlike user fields, group fields are saved without an availability or
                        // editability check; userGroup is null when a group is created.
                        groupFieldDefinition.save(userGroup, userGroupUpdate, value);
                    }
                }

                if (createGrouping != null) {
                    // The group is created before the guest checks; if a check returns a warning,
                    // the new group is deleted again so an unconfirmed request leaves nothing
                    // behind.
                    GUID newGroupID = userGroupManager.createGroup(userGroupUpdate.getParentID(), userGroupUpdate.getName(), GroupType.of(createGrouping.getKey()), userGroupUpdate.getUserGroupData());
                    if (!postData.isConfirmed()) {
                        for (GUID guid : userGroupUpdate.getMembersToAdd().keySet()) {
                            UserAccount userAccount = userManager.getUserAccount(guid);
                            if (userAccount.getAccountType() == UserAccountType.Guest) {
                                // A null group info makes the check combine the guest's current
                                // permissions with only the permissions added by this new group.
                                SaveUserOrGroupResponseData checkResult = checkGroupGuestAccess(userGroupManager, userAccount, userGroupUpdate, null);
                                if (checkResult != null) {
                                    userGroupManager.deleteGroup(newGroupID);
                                    return checkResult;
                                }
                            }
                        }
                    }
                    try {
                        if (!userGroupUpdate.getAddedPermissions().isEmpty() || !userGroupUpdate.getRemovedPermissions().isEmpty()) {
                            userGroupManager.updateGroupPermissions(newGroupID, userGroupUpdate.getAddedPermissions(), userGroupUpdate.getRemovedPermissions());
                        }
                        if (!userGroupUpdate.getMembersToAdd().isEmpty() || !userGroupUpdate.getMembersToRemove().isEmpty()) {
                            userGroupManager.updateGroupMembers(newGroupID, userGroupUpdate.getMembersToAdd(), userGroupUpdate.getMembersToRemove());
                        }
                        // The response must carry the ID of the new group.
                        hash = new Hash(Type.group, newGroupID);
                    } catch (IllegalArgumentException e) {
                        userGroupManager.deleteGroup(newGroupID);
                        throw e;
                    }
                } else if (userGroup != null) {
                    if (!postData.isConfirmed()) {
                        if (SystemPermissionChecker.isSystemPermissionsEnabled()) {
                            if (SystemPermissionChecker.hasAnyPermission(currentUser, new Permission[]{PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN})) {
                                // Passes the caller as the account to check, so the warning is
                                // about the caller losing its own admin permission through this
                                // group edit.
                                SaveUserOrGroupResponseData checks = checkGroupPermissionLoss(userGroupManager, currentUser, userGroupUpdate, userGroup);
                                if (checks != null) {
                                    return checks;
                                }
                            }
                        }
                        if (LoginManager.isGuestAccount()) {
                            if (GROUPTYPE_ALLUSERS.equals(userGroup.getType())) {
                                // With a null account, only the group's resulting permissions are
                                // evaluated.
                                SaveUserOrGroupResponseData checks = checkGroupGuestAccess(userGroupManager, null, userGroupUpdate, userGroup);
                                if (checks != null) {
                                    return checks;
                                }
                            }
                        }
                        // The resulting member set is the current members minus those removed plus
                        // those added, intersected with all guest accounts found by searching on
                        // the account type. Example: members {A, B}, remove B, add C gives {A, C};
                        // if only C is a guest, only C is checked.
                        Set<GUID> memberUpdate = new HashSet<>(userGroup.getMemberIDs());
                        memberUpdate.removeAll(userGroupUpdate.getMembersToRemove().keySet());
                        memberUpdate.addAll(userGroupUpdate.getMembersToAdd().keySet());
                        if (memberUpdate.size() > 0) {
                            SearchCondition sc = new SearchCondition("useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Guest.name());
                            SearchCommand sm = new SearchCommand(new SearchExpression[]{sc});
                            Set<GUID> searchResult = userManager.getSearchEngine().simpleSearch(sm);
                            memberUpdate.retainAll(searchResult);
                            if (memberUpdate.size() > 0) {
                                for (GUID guid : memberUpdate) {
                                    UserAccount userAccount = userManager.getUserAccount(guid);
                                    SaveUserOrGroupResponseData checkResult = checkGroupGuestAccess(userGroupManager, userAccount, userGroupUpdate, userGroup);
                                    if (checkResult != null) {
                                        return checkResult;
                                    }
                                }
                            }
                        }
                    }
                    // Rename only when a name was sent and it differs from the current one.
                    if (userGroupUpdate.getName() != null && !userGroupUpdate.getName().equals(userGroup.getName())) {
                        userGroupManager.renameGroup(userGroup.getID(), userGroupUpdate.getName());
                    }
                    if (!userGroupUpdate.getUserGroupData().isEmpty()) {
                        userGroupManager.updateGroupData(userGroup.getID(), userGroupUpdate.getUserGroupData());
                    }
                    if (!userGroupUpdate.getAddedPermissions().isEmpty() || !userGroupUpdate.getRemovedPermissions().isEmpty()) {
                        userGroupManager.updateGroupPermissions(userGroup.getID(), userGroupUpdate.getAddedPermissions(), userGroupUpdate.getRemovedPermissions());
                    }
                    if (!userGroupUpdate.getMembersToAdd().isEmpty() || !userGroupUpdate.getMembersToRemove().isEmpty()) {
                        userGroupManager.updateGroupMembers(userGroup.getID(), userGroupUpdate.getMembersToAdd(), userGroupUpdate.getMembersToRemove());
                    }

                    // A group cannot be its own parent; otherwise a parent is set only when the
                    // update marks it as changed.
                    if (userGroup.getID().equals(userGroupUpdate.getParentID())) {
                        throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notsameasparent"));
                    } else if (userGroupUpdate.isParentIdChanged()) {
                        userGroupManager.setParentGroup(userGroup.getID(), userGroupUpdate.getParentID());
                    }
                }
            }
        } catch (FieldValidationException e) {
            // Field validation errors reach the client as a plain message.
            throw new ClientMessageException(e.getMessage());
        }

        // For edits this is the hash from the request; for creations it is the hash built for the
        // new record.
        return new SaveUserOrGroupResponseData(hash);
    }

    @Override
    public SaveUserOrGroupResponseData invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object postData) throws IOException {
        // The post data must be a SaveUserOrGroupRequestData; any other type fails the cast with
        // ClassCastException.
        return save(request, response, (SaveUserOrGroupRequestData)postData);
    }

    /**
     * @param userGroupManager userGroupManager
     * @param userAccount userAccount
     * @param userGroupUpdate the update
     * @param groupInfo groupInfo
     * @return the response or null
     */
    private SaveUserOrGroupResponseData checkGroupPermissionLoss(UserGroupManager userGroupManager, UserAccount userAccount, UserGroupUpdateData userGroupUpdate, UserGroupInfo groupInfo) {
        // Only a caller that currently holds the admin permission, directly or through its groups,
        // can lose it, so nobody else is checked.
        if (containsAnyPermission(collectPermissions(userGroupManager, userAccount), PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
            // Starts from the direct permissions and the permissions of every group except the
            // edited one, so that group's old permissions do not count.
            Set<Permission> permissions = collectPermissionsExcluding(userGroupManager, userAccount, groupInfo.getID());

            // Computes whether the account stays a member once the removals and additions are
            // applied, and if so adds the group's resulting permissions. Example: the group grants
            // admin, the user has no other source of admin, and the update removes the user; the
            // set then lacks admin and the warning is returned.
            Set<GUID> memberUpdate = new HashSet(groupInfo.getMemberIDs());
            memberUpdate.removeAll(userGroupUpdate.getMembersToRemove().keySet());
            memberUpdate.addAll(userGroupUpdate.getMembersToAdd().keySet());
            if (memberUpdate.contains(userAccount.getID())) {
                Set<Permission> groupPermissionsMembership = new HashSet<>(groupInfo.getPermissions());
                groupPermissionsMembership.removeAll(userGroupUpdate.getRemovedPermissions());
                groupPermissionsMembership.addAll(userGroupUpdate.getAddedPermissions());
                permissions.addAll(groupPermissionsMembership);
            }
            if (!containsAnyPermission(permissions, PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
                // the user would lose the admin permission, so we have to warn
                return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.currentuser.permissionlost.msg"));
            }
        }
        return null;
    }

    /**
     * @param userGroupManager userGroupManager
     * @param user user
     * @param userUpdate the update
     * @return the response or null
     */
    private SaveUserOrGroupResponseData checkUserPermissionLoss(UserGroupManager userGroupManager, UserAccount user, UserUpdateData userUpdate) {
        // Only an account that currently holds the admin permission is checked.
        if (containsAnyPermission(collectPermissions(userGroupManager, user), PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
            Set<GUID> removedGroups = userUpdate.getGroupsToRemoveUserFrom().keySet();
            // Direct permissions plus those of every group the user stays in; groups the update
            // removes the user from are excluded.
            Set<Permission> permissions = collectPermissionsExcluding(userGroupManager, user, removedGroups.toArray(new GUID[removedGroups.size()]));
            // The direct permission changes of the update are then applied to the set.
            permissions.removeAll(userUpdate.getRemovedPermissions());
            permissions.addAll(userUpdate.getAddedPermissions());
            boolean inAdminGroup = false;
            // Builds the resulting group set and adds the permissions of each active group in it.
            // Membership in an admin-type group counts even when that group is inactive, because
            // the type is checked before the active flag.
            Set<GUID> memberUpdate = userGroupManager.getGroupsForUser(user.getID()).stream().map(UserGroupInfo::getID).collect(Collectors.toSet());
            memberUpdate.removeAll(userUpdate.getGroupsToRemoveUserFrom().keySet());
            memberUpdate.addAll(userUpdate.getGroupsToAddUserTo().keySet());
            for (GUID guid : memberUpdate) {
                UserGroupInfo group = userGroupManager.getGroup(guid);
                if (group.getType() == GROUPTYPE_ADMIN) {
                    inAdminGroup = true;
                }
                if (group.isActive()) {
                    permissions.addAll(group.getPermissions());
                }
            }
            // The warning is returned only when the user ends up neither in an admin-type group
            // nor with the admin permission from any source.
            if (!inAdminGroup && !containsAnyPermission(permissions, PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
                // the user would lose the admin permission, so we have to warn
                return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.currentuser.permissionlost.msg"));
            }
        }
        return null;
    }

    /**
     * @param userGroupManager userGroupManager
     * @param userAccount userAccount
     * @param userGroupUpdate the update
     * @param groupInfo groupInfo
     * @return the response or null
     */
    private SaveUserOrGroupResponseData checkGroupGuestAccess(UserGroupManager userGroupManager, @Nullable UserAccount userAccount, UserGroupUpdateData userGroupUpdate, UserGroupInfo groupInfo) {
        // Base set: empty when no account is given; all of the account's permissions when no group
        // is given; otherwise the account's permissions without those of this group, whose
        // resulting permissions are added below.
        Set<Permission> permissions = userAccount == null ? new HashSet<>() : groupInfo == null ? collectPermissionsExcluding(userGroupManager, userAccount) : collectPermissionsExcluding(userGroupManager, userAccount, groupInfo.getID());
        if (groupInfo != null && groupInfo.getType() == GROUPTYPE_ADMIN) {
            // Membership in an admin-type group counts as holding every permission.
            permissions.addAll(Arrays.asList(Permission.values()));
        }
        Set<Permission> groupPermissions = new HashSet<>();
        if (groupInfo != null) {
            groupPermissions.addAll(groupInfo.getPermissions());
        }
        // The group's permissions after the update, starting from an empty set for a new group.
        groupPermissions.removeAll(userGroupUpdate.getRemovedPermissions());
        groupPermissions.addAll(userGroupUpdate.getAddedPermissions());
        permissions.addAll(groupPermissions);
        // The full warning wins over the medium one. Example: a set with the manager and
        // create-users permissions but not the admin permission or configuration gets the medium
        // warning; adding admin or configuration gives the full warning.
        if (containsAllPermissions(permissions, PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS, PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN) || containsAnyPermission(permissions, Permission.valueOfExistingOrCreate("configuration"))) {
            return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.guestuser.permissionaccess.msg"));
        } else if (containsAllPermissions(permissions, PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS)) {
            return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.guestuser.permissionaccess.medium.msg"));
        }
        return null;
    }

    /**
     * Check whether the guest user would get access to the users and groups manager or the configuration.
     * 
     * @param userGroupManager userGroupManager
     * @param userAccount the user.
     * @param userUpdate the update
     * @return a warning response for the client or null
     */
    private SaveUserOrGroupResponseData checkUserGuestAccess(UserGroupManager userGroupManager, UserAccount userAccount, UserUpdateData userUpdate) {
        // The account's direct permissions after the update's removals and additions.
        Set<Permission> permissions = new HashSet<>(userAccount.getPermissions());
        permissions.removeAll(userUpdate.getRemovedPermissions());
        permissions.addAll(userUpdate.getAddedPermissions());
        Set<GUID> memberUpdate = userGroupManager.getGroupsForUser(userAccount.getID()).stream().map(UserGroupInfo::getID).collect(Collectors.toSet());
        memberUpdate.removeAll(userUpdate.getGroupsToRemoveUserFrom().keySet());
        memberUpdate.addAll(userUpdate.getGroupsToAddUserTo().keySet());
        // Direct permissions are checked first, using the same thresholds as the group check: all
        // three manager permissions or configuration give the full warning, manager plus
        // create-users gives the medium one.
        if (containsAllPermissions(permissions, PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS, PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN) || containsAnyPermission(permissions, Permission.valueOfExistingOrCreate("configuration"))) {
            return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.guestuser.permissionaccess.msg"));
        } else if (containsAllPermissions(permissions, PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS)) {
            return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.guestuser.permissionaccess.medium.msg"));
        }
        // Then each active group in the resulting membership is checked on its own permissions; an
        // admin-type group always gives the full warning. The first group that matches decides the
        // response.
        for (GUID guid : memberUpdate) {
            UserGroupInfo group = userGroupManager.getGroup(guid);
            if (!group.isActive()) {
                continue;
            }
            if (group.getType() == GROUPTYPE_ADMIN) {
                return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.guestuser.permissionaccess.msg"));
            } else if (containsAllPermissions(group.getPermissions(), PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS, PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN) || containsAnyPermission(group.getPermissions(), Permission.valueOfExistingOrCreate("configuration"))) {
                return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.guestuser.permissionaccess.msg"));
            } else if (containsAllPermissions(group.getPermissions(), PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS)) {
                return new SaveUserOrGroupResponseData(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.save.guestuser.permissionaccess.medium.msg"));
            }
        }
        return null;
    }

    /**
     * Collect all permissions of an user.
     * 
     * @param userGroupManager manager
     * @param user the user
     * @param exclude the groups to exclude
     * @return the user permissions
     */
    private Set<Permission> collectPermissionsExcluding(UserGroupManager userGroupManager, UserAccount user, GUID... exclude) {
        // Starts from the direct permissions and adds those of each group the user belongs to,
        // skipping the excluded IDs; with no excluded IDs, every group counts.
        Set<Permission> permissions = new HashSet<>(user.getPermissions());
        Set<GUID> guids = userGroupManager.getGroupsForUser(user.getID()).stream().map(UserGroupInfo::getID).collect(Collectors.toSet());
        for (GUID guid : exclude) {
            guids.remove(guid);
        }
        for (GUID guid : guids) {
            UserGroupInfo inf = userGroupManager.getGroup(guid);
            // An admin-type group adds every permission, and the loop stops because the set is
            // then complete. The type is checked before the active flag, so an inactive admin-type
            // group still counts.
            if (inf.getType() == GROUPTYPE_ADMIN) {
                permissions.addAll(Arrays.asList(Permission.values()));
                break;
            } else if (inf.isActive()) {
                permissions.addAll(inf.getPermissions());
            }
        }
        return permissions;
    }

    private Set<Permission> collectPermissions(UserGroupManager userGroupManager, UserAccount user) {
        // Same as collectPermissionsExcluding with nothing excluded: direct permissions plus those
        // of the user's groups, with every permission for membership in an admin-type group.
        Set<Permission> permissions = new HashSet<>(user.getPermissions());
        Set<GUID> guids = userGroupManager.getGroupsForUser(user.getID()).stream().map(UserGroupInfo::getID).collect(Collectors.toSet());
        for (GUID guid : guids) {
            UserGroupInfo inf = userGroupManager.getGroup(guid);
            if (inf.getType() == GROUPTYPE_ADMIN) {
                permissions.addAll(Arrays.asList(Permission.values()));
                break;
            } else if (inf.isActive()) {
                permissions.addAll(inf.getPermissions());
            }
        }
        return permissions;
    }

    /**
     * Check if one of the permission is in permissions.
     * 
     * @param permissions test all this permissions.
     * @param candidates any permission found is enough.
     * @return true if one permission is in the list of permissions.
     */
    private boolean containsAnyPermission(Set<Permission> permissions, Permission... candidates) {
        // Returns false when no candidates are given.
        for (Permission permission : candidates) {
            if (permissions.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if all permission are in permissions.
     * 
     * @param permissions test all this permissions.
     * @param required all permission must be in the list of permissions.
     * @return true if all permissions are in the list of permissions.
     */
    private boolean containsAllPermissions(Set<Permission> permissions, Permission... required) {
        // Returns true when no permissions are required.
        for (Permission permission : required) {
            if (!permissions.contains(permission)) {
                return false;
            }
        }
        return true;
    }

}
