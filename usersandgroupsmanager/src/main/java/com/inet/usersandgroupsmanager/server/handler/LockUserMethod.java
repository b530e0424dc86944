/*
 * Locks a user account identified by a hash. It stores the supplied notice in the user's
 * blockingnotice field and then marks the account inactive, with both writes going through the
 * recovery-enabled UserManager. A hash of any other type is rejected with a client message.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroupsmanager.server.data.LockUserRequestData;

import java.io.IOException;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Lock a user.
 *
 */
public class LockUserMethod extends ServiceMethod<LockUserRequestData, Void>
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMethodName()
	{
		return "usersandgroupsmanager_lock";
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
		return lockUser( request, response, (LockUserRequestData)data );
	}

	/**
	 * Lock a user
	 * 
	 * @param request the request
	 * @param response the response
	 * @param requestData the hash and blockingnotice
	 * @return null
	 * @throws ClientMessageException if the hash does not denote a user
	 */
	@Nullable
	public Void lockUser( HttpServletRequest request, HttpServletResponse response, LockUserRequestData requestData )
			throws ClientMessageException
	{
		Hash hash = requestData.getHash();
		// Only user hashes are handled; group hashes go to the else branch and raise the not-found
		// message.
		if( hash.getType() == Type.user )
		{
			GUID id = hash.getId();
			UserManager userManager = UserManager.getRecoveryEnabledInstance();
			MutableUserData data = new MutableUserData();
			// The icon handler later shows the blocked image for an inactive account only when
			// this field is non-null, and the deleted-user image otherwise.
			data.put( userManager.getField( "blockingnotice" ), requestData.getSperrvermerk() );
			userManager.updateUserData( id, data );
			// Runs after the data update, so the account becomes inactive with the notice already
			// stored.
			userManager.setUserAccountInactive( id );
		}
		else
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
		}
		// The Void result is always null; the effect lies entirely in the two writes above.
		return null;
	}

}
