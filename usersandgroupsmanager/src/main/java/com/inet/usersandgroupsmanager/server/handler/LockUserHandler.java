/*
 * Locks one user account for an administrator. It writes the supplied note into the user's
 * "blockingnotice" field and then marks the account inactive, with both steps going through the
 * recovery-enabled UserManager. A caller without the admin permission and a hash that does not
 * denote a user both get the same not-found message.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.LockUserRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

public class LockUserHandler extends ServiceMethod<LockUserRequestData, Void> {


    @Override
    public String getMethodName() {
        return "usersandgroupsmanager_lock";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * @param request http servlet request
     * @param response http servlet response
     * @param data {@link LockUserRequestData}
     * @return Data for client
     * @throws ClientMessageException on error
     */
    public Void lockUser(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                         LockUserRequestData data) throws ClientMessageException {
        // Precondition: data is non-null, because it is dereferenced before any check. The hash
        // carries both the target's type and its GUID.
        Hash hash = data.getHash();
        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
            // The permission failure reuses the not-found message, so a non-admin cannot tell it
            // apart from a bad target.
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
        }
        if (hash.getType() == Type.user) {
            GUID user = hash.getId();
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            MutableUserData mud = new MutableUserData();
            // The note is saved before the account is made inactive, and both calls use the same
            // manager instance.
            mud.put(userManager.getField("blockingnotice"), data.getSperrvermerk());
            userManager.updateUserData(user, mud);
            userManager.setUserAccountInactive(user);
        } else {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
        }
        // Void result: the client gets no payload, only success or a ClientMessageException.
        return null;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object arg) throws IOException {
        return lockUser(req, resp, (LockUserRequestData)arg);
    }

}
