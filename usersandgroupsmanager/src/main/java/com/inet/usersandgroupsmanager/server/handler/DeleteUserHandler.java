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
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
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
 * Deletes a user or a group
 */
public class DeleteUserHandler extends ServiceMethod<ReactivateUserRequestData, Void>
{

    private static final ConfigValue<Boolean> userCanDeleteSelf = new ConfigValue<>(UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF);
    /**
     * When this setting is off, users can never be deleted here, not even by an admin; groups are
     * still affected.
     */
    private static final ConfigValue<Boolean> deleteUsersInManager = new ConfigValue<>(UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER);

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_delete";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Deletes the requested user or group
     * 
     * @param request the http request
     * @param response the http response
     * @param data the passed data, a hash of the user or group to delete
     * @return always null
     * @throws ClientMessageException of a validation error
     */
    public Void delete(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            ReactivateUserRequestData data)
        throws ClientMessageException
    {
        UserAccount acc = UserManager.getInstance().getCurrentUserAccount();
        if (acc == null)
        {
            //deleting needs a logged in user
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notloggedin"));
        }
        Hash hash = data.getHash();
        // A non-admin may only act on their own id; everything else needs the admin permission.
        if (!hash.getId().equals(acc.getID()) && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN))
        {
            // only an admin may delete anyone other than himself
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.actionnotallowed"));
        }
        if (hash.getType() == Type.user)
        {
            // Deleting oneself without admin rights also needs the self-deletion setting.
            if (hash.getId().equals(acc.getID())
                    && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)
                    && !userCanDeleteSelf.get())
            {
                // prevent to delete if the user is not allowed to manage himself
                throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.actionnotallowed"));
            }
            // This check runs after the permission checks, so an admin is blocked too when
            // deletion is turned off.
            if (!deleteUsersInManager.get())
            {
                // prevent to delete if users are not allowed to be deleted
                throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.actionnotallowed"));
            }
        }
        // Reached only after every user check above has passed; for groups no further permission
        // check is made here.
        if (hash.getType() == Type.user)
        {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            try
            {
                userManager.deleteUserAccount(hash.getId());
            }
            catch (Throwable ex)
            {
                // in case something went wrong at least log it
                UsersAndGroups.LOGGER.error(ex);
                throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.deletionfailed", ex.getMessage()));
            }
        }
        else if (hash.getType() == Type.group)
        {
            UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
            UserGroupInfo ugi = userGroupManager.getGroup(hash.getId());
            // If the group id is not found, nothing is deleted and no error is raised.
            if (ugi != null)
            {
                try
                {
                    // The first handler whose group type matches does the deletion and ends the
                    // method. If none matches, deleteGroup is the fallback.
                    for (GroupDeletionHandler gdh : ServerPluginManager.getInstance().get(GroupDeletionHandler.class))
                    {
                        if (gdh.getGroupType() == ugi.getType())
                        {
                            // the first handler for this group type does the deletion
                            gdh.performDeletion(ugi, data.getProperties());
                            return null;
                        }
                    }
                    userGroupManager.deleteGroup(hash.getId());
                }
                catch (Throwable ex)
                {
                    // in case something went wrong at least log it
                    UsersAndGroups.LOGGER.error(ex);
                    throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.deletionfailed", ex.getMessage()));
                }
            }
        }
        // Hash types other than user and group fall through to here without any error.
        return null;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data) throws IOException
    {
        return delete(request, response, (ReactivateUserRequestData)data);
    }
}
