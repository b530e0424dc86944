/*
 * Handles the usersandgroupsmanager_delete service call, which removes either a user account or a
 * group named by the request's hash. invoke casts the request data and hands it to
 * deleteUserOrGroup. That method checks that someone is logged in and then branches on the hash
 * type. Users are deleted directly through the recovery-enabled user manager. Groups are first
 * offered to a plugin-registered GroupDeletionHandler matching the group's type and otherwise
 * deleted through the group manager. A failure in either path is logged and reported to the client
 * as a ClientMessageException.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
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
 * Delete a user or group from hash.
 *
 */
public class DeleteUserOrGroupMethod extends ServiceMethod<ReactivateUserRequestData, Void>
{
    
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
     * Delete a user or a group from hash.
     * <p>
     * @param request not used
     * @param response not used
     * @param data the users data to apply
     * @return {@link Void} null.
     * @throws com.inet.http.ClientMessageException if the user is not logged in or the deletion has failed.
     */
    public Void deleteUserOrGroup( HttpServletRequest request, HttpServletResponse response, ReactivateUserRequestData data ) throws ClientMessageException
    {
        // A null current account means no user is signed in, so the call is rejected before the
        // hash is even read.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }

        Hash userHash = data.getHash();
        if (userHash.getType() == Type.user)
        {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();

            try
            {
                userManager.deleteUserAccount(userHash.getId());
            }
            catch( Throwable e )
            {
                UsersAndGroups.LOGGER.error( e );
                throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.deletionfailed", e.getMessage() ) );
            }
        }
        else if (userHash.getType() == Type.group)
        {
            UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
            UserGroupInfo groupInfo = groupManager.getGroup(userHash.getId());

            // An unknown group id leaves groupInfo null, and the method then returns null without
            // error, as it also does for a hash that is neither user nor group.
            if( groupInfo != null )
            {

                try
                {
                    // check for a deletion handler of the group type
                    for( GroupDeletionHandler deletionHandler : ServerPluginManager.getInstance().get( GroupDeletionHandler.class ) )
                    {
                        // The first handler whose group type equals the group's type takes over
                        // the deletion with the request properties, and the early return skips
                        // both later handlers and the default deleteGroup call.
                        if (deletionHandler.getGroupType() == groupInfo.getType())
                        {
                            deletionHandler.performDeletion(groupInfo, data.getProperties());
                            return null;
                        }
                    }

                    // delete group
                    groupManager.deleteGroup(userHash.getId());
                }
                catch( Throwable e )
                {
                    UsersAndGroups.LOGGER.error( e );
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.deletionfailed", e.getMessage() ) );
                }
            }
        }
        

        return null;
    }
    
    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        // The cast relies on the request data being deserialized as ReactivateUserRequestData, the
        // same request type the deactivate method uses.
        return deleteUserOrGroup( request, response, (ReactivateUserRequestData)data );
    }
}
