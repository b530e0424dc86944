/*
 * Removes the blocking of a user account and, on request, also makes the account active again, as
 * a service method. invoke casts the payload to UnlockUserRequestData and hands it to unlockUser.
 * That method first requires the users and groups manager admin permission and then requires the
 * hash to reference a user. Only after both checks does it write to the user data.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroupsmanager.server.data.UnlockUserRequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * DataService Method to unlock user
 */
public class UnlockUserMethod extends ServiceMethod<UnlockUserRequestData, Void> { // NOSONAR

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "usersandgroupsmanager_unlock";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Unlock user
     *
     * @param request the request
     * @param response the response
     * @param data UnlockUserRequestData
     * @return Void
     * @throws ClientMessageException if the hash does not reference a user or the caller lacks the admin permission
     */
    public Void unlockUser(HttpServletRequest request, HttpServletResponse response, UnlockUserRequestData data) throws ClientMessageException {
        Hash hash = data.getHash();
        // The permission check comes before any lookup, so a caller without the permission changes
        // nothing and gets the same message as for a hash that is not a user.
        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
        }
        if (hash.getType() == Type.user) {
            GUID id = hash.getId();
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            MutableUserData userdata = new MutableUserData();
            // The update holds only the blockingnotice field, set to null, so updateUserData is
            // given no other field values.
            userdata.put(userManager.getField("blockingnotice"), null);
            userManager.updateUserData(id, userdata);

            if (data.isAlsoReactivate()) {
                // Conflicting login settings for this user are passed to updateLoginSettings
                // together with an empty list, and only after that is the account set active.
                List conflictingSettings = userManager.findConflictingLoginSettings(id);
                userManager.updateLoginSettings(id, new ArrayList<>(), conflictingSettings);
                userManager.setUserAccountActive(id);
            }
        } else {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
        }
        // The Void result type leaves nothing to return.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(HttpServletRequest request, HttpServletResponse response, Object data) throws IOException {
        // A payload of any other type fails the cast with a ClassCastException before unlockUser
        // runs.
        return unlockUser(request, response, (UnlockUserRequestData)data);
    }
}
