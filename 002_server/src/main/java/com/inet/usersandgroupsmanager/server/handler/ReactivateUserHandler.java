package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.ReactivateUserRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Servlet Method to reactivate a user account.
 */
public class ReactivateUserHandler extends ServiceMethod<ReactivateUserRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_reactivate";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public Void reactivateUser( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                ReactivateUserRequestData data ) throws ClientMessageException
    {
        Hash hash = data.getHash();
        if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
        {
            if( hash.getType() != Type.user )
            {
                throw new ClientMessageException(
                        UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
            }
            else
            {
                UserManager userManager = UserManager.getRecoveryEnabledInstance();
                List conflictList = userManager.findConflictingLoginSettings( hash.getId() );
                userManager.updateLoginSettings( hash.getId(), new ArrayList<>(), conflictList );
                userManager.setUserAccountActive( hash.getId() );
            }
        }
        else
        {
            throw new ClientMessageException(
                    UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
        }
        return null;
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data )
            throws IOException
    {
        return reactivateUser( request, response, ( ReactivateUserRequestData )data );
    }

}
