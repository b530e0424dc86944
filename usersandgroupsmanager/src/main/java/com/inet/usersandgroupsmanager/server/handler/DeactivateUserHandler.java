package com.inet.usersandgroupsmanager.server.handler;

import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.GroupDeactivationHandler;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.ReactivateUserRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * serverMethod for deactivating a user or a group.
 */
public class DeactivateUserHandler extends ServiceMethod<ReactivateUserRequestData, Void>
{
  /**
   * whether a user may deactivate their own account
   */
  private static final ConfigValue<Boolean> userCanDeactivateSelf = new ConfigValue<>(UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF); 
    
    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_deactivate";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * deactivate the current user or the requested user or group
     * 
     * @param request the http request
     * @param response the http response
     * @param data the passed data, a hash of the user or group to deactivate
     * @return always null
     * @throws ClientMessageException of a validation error
     */
    public Void deactivate(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            ReactivateUserRequestData data)
        throws ClientMessageException
    {
        UserAccount acc = UserManager.getInstance().getCurrentUserAccount();
        if (acc == null)
        {
            //deactivating needs a logged in user
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notloggedin"));
        }
        Hash hash = data.getHash();
        // A non-admin may only act on their own id; because only the id is compared, a group with
        // that id would also pass this check.
        if (!hash.getId().equals(acc.getID()) && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN))
        {
            //only an admin may deactivate anyone other than himself
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.actionnotallowed"));
        }
        // A user acting on themselves also needs the admin permission or the self-deactivation
        // setting. Admins skip this check.
        if (hash.getId().equals(acc.getID()) && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN) && !userCanDeactivateSelf.get())
        {
            //prevent to deactivate if the user is not allowed to manage himself
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.actionnotallowed"));
        }
        if (hash.getType() == Type.user)
        {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            userManager.setUserAccountInactive(hash.getId());
        }
        else if (hash.getType() == Type.group)
        {
            // Groups need the admin permission again; the id check above does not cover them.
            if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN))
            {
                throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.actionnotallowed"));
            }
            UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
            UserGroupInfo ugi = userGroupManager.getGroup(hash.getId());
            // An unknown group id is ignored without error, and the method still returns null.
            if (ugi != null)
            {
                try
                {
                    // Only the first handler whose group type matches runs. If none matches, the
                    // group manager deactivates the group itself with false.
                    for (GroupDeactivationHandler gdh : ServerPluginManager.getInstance().get(GroupDeactivationHandler.class))
                    {
                        if (gdh.getGroupType() == ugi.getType())
                        {
                            // the first handler for this group type does the deactivation
                            gdh.performDeactivation(ugi, data.getProperties());
                            // Returning here skips deactivateGroup, so the matched handler carries
                            // the whole deactivation.
                            return null;
                        }
                    }
                    userGroupManager.deactivateGroup(hash.getId(), false);
                }
                catch (Throwable ex)
                {
                    // in case something went wrong at least log it
                    UsersAndGroups.LOGGER.error(ex);
                    throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.deactivationfailed", ex.getMessage()));
                }
            }
        }
        else
        {
            // A hash type other than user or group is rejected with the user-not-found message.
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notfound.user"));
        }
        return null;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data) throws IOException
    {
        return deactivate(request, response, (ReactivateUserRequestData)data);
    }
}
