/*
 * Assigns a login of source system with a given name to a user, either on the user's own behalf or
 * by an administrator. After checking the session, the permission and a non-blank login name, it
 * looks up an active system account with that name. If none exists, or that account is the target
 * user, it opens add-signup mode for the target user on the request. It then runs an anonymous
 * LoginProcessor that supplies fixed login settings and reads the sign-up result back from the
 * same request. A result is turned into a LoginDescription for the client; no result gives null.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.modules.signup.SignupAngularApplicationServlet;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.LoginDescription;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.PredefineSystemAccountRequestData;
import com.inet.usersandgroupsmanager.server.data.PredefineSystemAccountResponseData;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Adds a system account to a login.
 *
 */
public class PredefineSystemAccountMethod
		extends
		ServiceMethod<PredefineSystemAccountRequestData, PredefineSystemAccountResponseData>
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMethodName()
	{
		return "usersandgroupsmanager_predefinesystemlogin";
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
		return predefineSystemAccount( request, response, (PredefineSystemAccountRequestData)data );
	}

	/**
	 * Adds a system account to a login.
	 * 
	 * @param request the request
	 * @param response the response
	 * @param requestData a login name and a user id
	 * @return the response containing a {@link LoginDescription}, or null
	 * @throws IOException if something goes wrong
	 * @throws ClientMessageException not logged in, another user's account without the admin permission, no login name given or login already assigned
	 */
	@Nullable
	public PredefineSystemAccountResponseData predefineSystemAccount( HttpServletRequest request,
																	  HttpServletResponse response, PredefineSystemAccountRequestData requestData )
			throws IOException
	{
		UserAccount myAccount = UserManager.getInstance().getCurrentUserAccount();
		if( myAccount == null )
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
		}
		// only admins may add a login to another user
		if( !myAccount.getID().toString().equals( requestData.getUserId() ) && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.actionnotallowed" ) );
		}
		// Null, empty and whitespace-only names are rejected; later steps use the untrimmed name.
		if( requestData.getLoginname() == null || requestData.getLoginname().trim().isEmpty() )
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG
					.getMsg( "usersandgroupsmanager.predefineSystemLogin.nologinname" ) );
		}
		UserManager um = UserManager.getRecoveryEnabledInstance();
		// An active system account with this name that belongs to a different user means the login
		// is taken.
		UserAccount systemAccount = um.findActiveUserAccount( "system", requestData.getLoginname() );
		// If the login already belongs to the same user, the method proceeds instead of failing,
		// so repeating the call for that user does not raise the already-assigned error.
		if( systemAccount == null || systemAccount.getID().toString().equals( requestData.getUserId() ) )
		{
			// Sign-up mode is opened on this request before the processor runs, and its result is
			// read from the same request afterwards; GUID.valueOf parses the user ID sent by the
			// client.
			LoginManager.startAddSignUpMode( request, null, GUID.valueOf( requestData.getUserId() ) );
			// The password is null, so the settings carry only the source and the login name.
			final LoginSettings loginSettings = new LoginSettings( "system", requestData.getLoginname(), null );
			// The processor is created only to call getUserAccountID(); its return value is not
			// used, and what the call leaves in sign-up mode is read below.
			new LoginProcessor( null )
			{

				@Override
				@Nonnull
				public LoginSettings createLoginSettings( String password )
				{
					return loginSettings;
				}

				// Reports no web role for any role name.
				@Override
				public boolean isWebUserInRole( String role )
				{
					return false;
				}

				@Override
				@Nonnull
				public String getLoginSource()
				{
					return "system";
				}

				@Override
				@Nullable
				public String getLoginID()
				{
					return requestData.getLoginname();
				}
			}.getUserAccountID();
			LoginSettings postSignupSettings = LoginManager.getAddSignUpModeResult( request );
			// A null sign-up result makes the whole call return null instead of a response object.
			if( postSignupSettings != null )
			{
				LoginDescription loginDesc = SignupAngularApplicationServlet.createLoginDescriptionFromSetting( postSignupSettings,
																												request );
				return new PredefineSystemAccountResponseData( loginDesc );
			}
			return null;
		}
		else
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG
					.getMsg( "usersandgroupsmanager.predefineSystemLogin.alreadyassigned" ) );
		}
	}

}
