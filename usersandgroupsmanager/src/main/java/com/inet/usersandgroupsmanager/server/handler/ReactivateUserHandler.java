/*
 * Reactivates a user or a group for an administrator. For a user it looks up conflicting login
 * settings and passes them to updateLoginSettings, then marks the account active. For a group it
 * refuses while the direct parent exists and is inactive; otherwise it reactivates the group, and
 * its descendants too if the request asks for that. Other hash types and a missing admin
 * permission fail with the not-found message.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.ReactivateUserRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ReactivateUserHandler extends ServiceMethod<ReactivateUserRequestData, Void> {

    @Override
    public String getMethodName() {
        return "usersandgroupsmanager_reactivate";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * @param request http servlet request
     * @param response http servlet response
     * @param data {@link ReactivateUserRequestData}
     * @return Data for client
     * @throws ClientMessageException on error
     */
    public Void reactivateUser(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                               ReactivateUserRequestData data) throws ClientMessageException {
        Hash hash = data.getHash();
        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
        }
        if (hash.getType() == Type.user) {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            // The conflicting logins are fetched and handed to updateLoginSettings together with
            // an empty list. All of this happens before the account is set active.
            List<LoginSettings> logins = userManager.findConflictingLoginSettings(hash.getId());
            userManager.updateLoginSettings(hash.getId(), new ArrayList<>(), logins);
            userManager.setUserAccountActive(hash.getId());
        } else if (hash.getType() == Type.group) {
            // Defaults to false. Boolean.parseBoolean returns true only for "true" in any letter
            // case, so a missing key or "yes" leaves descendants out.
            boolean includeChildren = false;
            if (data.getProperties() != null) {
                includeChildren = Boolean.parseBoolean(data.getProperties().get("includeDescendants"));
            }
            UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup(hash.getId());
            // Only the immediate parent is checked. If the group or its parent cannot be found,
            // the check is skipped and reactivateGroup still runs. Example: for group C under
            // inactive group B, the call throws naming B, and B must be reactivated first.
            if (group != null && group.getParentID() != null) {
                UserGroupInfo parentGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup(group.getParentID());
                if (parentGroup != null && !parentGroup.isActive()) {
                    throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.parentgroup.mustreactivatefirst",
                                                                                                  parentGroup.getName()));
                }
            }
            UserGroupManager.getRecoveryEnabledInstance().reactivateGroup(hash.getId(), includeChildren);
        } else {
            // Hashes that are neither a user nor a group get the same not-found message as a
            // caller without permission.
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
        }
        return null;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object arg) throws IOException {
        return reactivateUser(req, resp, (ReactivateUserRequestData)arg);
    }

}
