/*
 * Reactivates a user account for callers holding the manager admin permission. For a user hash it
 * asks the recovery-enabled UserManager for the login settings that conflict with that user. It
 * passes them to updateLoginSettings together with an empty list, and then sets the account
 * active. Any other hash type is rejected with a client message.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroupsmanager.server.data.ReactivateUserRequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Reactivate a deleted user
 *
 */
public class ReactivateUserMethod extends ServiceMethod<ReactivateUserRequestData, Void>
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMethodName()
	{
		return "usersandgroupsmanager_reactivate";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public short getMethodType()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
	{
		return reactivateUser( request, response, (ReactivateUserRequestData)data );
	}

	/**
	 * Reactivate a deleted user.
	 * 
	 * @param request the request
	 * @param response the response
	 * @param requestData the hash of the user
	 * @return null
	 * @throws ClientMessageException if the hash does not denote a user or the caller lacks the admin permission
	 */
	@Nullable
	public Void reactivateUser( HttpServletRequest request, HttpServletResponse response,
								ReactivateUserRequestData requestData ) throws ClientMessageException
	{
		Hash hash = requestData.getHash();
		// Permission is checked before the hash type. A caller without it gets the same not-found
		// message as for a non-user hash.
		if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
		}
		if( hash.getType() == Type.user )
		{
			UserManager userManager = UserManager.getRecoveryEnabledInstance();
			// Conflicts are looked up for the user's ID before anything is changed.
			List<LoginSettings> alreadyAssigned = userManager.findConflictingLoginSettings( hash.getId() );
			// Login settings are updated before the account is set active.
			userManager.updateLoginSettings( hash.getId(), new ArrayList<>(), alreadyAssigned );
			userManager.setUserAccountActive( hash.getId() );
		}
		else
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
		}
		return null;
	}

}
