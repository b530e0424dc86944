/*
 * Lets a logged-in caller reserve a login name from the "system" login source for a user account,
 * for their own account or, with admin permission, for someone else's. predefineSystemAccount
 * first rejects requests with no current user, missing permission, a blank name, or a name already
 * held by another active account. It then marks the request as being in add-sign-up mode for the
 * target user and builds a throwaway LoginProcessor whose initializer runs the normal account
 * creation with fixed settings. The outcome is read back from the same request and returned as a
 * LoginDescription, or null when none was recorded.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Servlet Method to set a user name for the plugin provided system login account.
 */
public class PredefineSystemAccountHandler extends ServiceMethod<PredefineSystemAccountRequestData, PredefineSystemAccountResponseData>
{
    public PredefineSystemAccountResponseData predefineSystemAccount( HttpServletRequest request,
                                                                      HttpServletResponse response,
                                                                      PredefineSystemAccountRequestData predefineSystemAccountRequestData )
        throws IOException
    {
        // the caller must be logged in
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }
        // only admins may add a login to another user
        if( !account.getID().toString().equals( predefineSystemAccountRequestData.getUserId() )
            && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.actionnotallowed" ) );
        }

        // A name of only spaces is rejected, but the untrimmed name is what gets stored and
        // searched, so "bob " and "bob" differ.
        if( predefineSystemAccountRequestData.getLoginname() == null
            || predefineSystemAccountRequestData.getLoginname().trim().isEmpty() )
        {
            throw new ClientMessageException(
                UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.predefineSystemLogin.nologinname" ) );
        }

        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserAccount systemLoginTaken = userManager.findActiveUserAccount( "system",
            predefineSystemAccountRequestData.getLoginname() );
        // The name is free if no active account holds it, or if the holder is the target user
        // itself, which lets a user re-register a name they already own.
        if( systemLoginTaken == null || systemLoginTaken.getID().toString().equals( predefineSystemAccountRequestData.getUserId() ) )
        {
            // Add-sign-up mode must be set on this request before the processor is built, because
            // its initializer creates the login at construction time and the result is later
            // fetched from the same request.
            LoginManager.startAddSignUpMode( request, null, GUID.valueOf( predefineSystemAccountRequestData.getUserId() ) );
            LoginSettings settings = new LoginSettings( "system",
                predefineSystemAccountRequestData.getLoginname(), null );
            //create a dummy login processor to reuse all existing user management code in the UserManager
            new LoginProcessor( null )
            {
                {
                    // Instance initializer: it runs during construction, after the overrides below
                    // are in place, so getOrCreateUserAccount sees the requested name as login ID
                    // and the prepared "system" settings; the object itself is never kept.
                    getOrCreateUserAccount( getLoginID() );
                }

                @Nonnull
                @Override
                public LoginSettings createLoginSettings( String loginid )
                {
                    return settings;
                }

                // Role checks are not used for this login, so no roles are reported and every role
                // query answers false.
                @Override
                public boolean supportsRoles()
                {
                    return false;
                }

                @Override
                public boolean isWebUserInRole( String roleName )
                {
                    return false;
                }

                @Nonnull
                @Override
                public String getLoginSource()
                {
                    return "system";
                }

                @Nullable
                @Override
                public String getLoginID()
                {
                    return predefineSystemAccountRequestData.getLoginname();
                }
            };

            // A null result means nothing was recorded for the request, and the method then
            // returns null at the end.
            LoginSettings result = LoginManager.getAddSignUpModeResult( request );
            if( result != null )
            {
                LoginDescription loginDescription = SignupAngularApplicationServlet.createLoginDescriptionFromSetting( result, request );
                return new PredefineSystemAccountResponseData( loginDescription );
            }
        }
        else
        {
            // Another active account already holds this "system" login name.
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.predefineSystemLogin.alreadyassigned" ) );
        }
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_predefinesystemlogin";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data )
        throws IOException
    {
        // The dispatcher passes untyped data; it must be the request data type, otherwise the cast
        // throws ClassCastException.
        return predefineSystemAccount( request, response, ( PredefineSystemAccountRequestData )data );
    }
}
