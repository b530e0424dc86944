package com.inet.usersandgroupsmanager.server.handler;

import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroupsmanager.server.data.ReactivateUserRequestData;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Deactivates a user, set status to inactive
 *
 */
public class DeactivateUserMethod extends ServiceMethod<ReactivateUserRequestData, Void>
{
    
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
     * Sets a user to inactive.
     * <p>
     * @param request not used
     * @param response not used
     * @param data the users data to apply
     * @return {@link Void} null.
     * @throws com.inet.http.ClientMessageException if the user is not logged in, may not deactivate this user or the hash does not denote a user.
     */
    public Void deactivateUser( HttpServletRequest request, HttpServletResponse response, ReactivateUserRequestData data ) throws ClientMessageException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }

        // Data and its hash must not be null. The setting is read through a new ConfigValue on
        // each call, and only when the caller lacks admin permission and names their own id,
        // because && and || short-circuit.
        Hash userHash = data.getHash();
        // Without the admin permission a user may only deactivate themselves, and only if the setting allows it.
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN )
            && ( !account.getID().equals( userHash.getId() ) || !new ConfigValue<Boolean>( UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF ).get() ) )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.actionnotallowed" ) );
        }
        // Only users can be deactivated here. A group hash, even from an admin, ends with the
        // user-not-found message.
        if (userHash.getType() == Type.user)
        {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            userManager.setUserAccountInactive(userHash.getId());
        }
        else
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
        }

        return null;
    }
    
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        // The cast expects a ReactivateUserRequestData. Any other object throws
        // ClassCastException.
        return deactivateUser( request, response, (ReactivateUserRequestData)data );
    }
}
