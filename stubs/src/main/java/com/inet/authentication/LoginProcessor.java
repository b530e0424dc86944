// Stand-in of the host program's LoginProcessor (the host is not available; see README.md): the part of a login
// source that finds or creates the account of a login.
package com.inet.authentication;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import com.inet.authentication.base.LoginManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * While a request is in the sign-up mode of LoginManager, the login is added to the account that mode names instead.
 */
public abstract class LoginProcessor {

    private final HttpServletRequest request;

    private GUID userAccountID;

    /**
     * @param request the request of the login; null for the request the current thread serves
     */
    public LoginProcessor( HttpServletRequest request ) {
        this.request = request;
    }

    /**
     * @param loginID the login id
     * @return the login to store at the account
     */
    public abstract LoginSettings createLoginSettings( String loginID );

    /**
     * @param role a role of the login source
     * @return whether the signed-in web user has it
     */
    public abstract boolean isWebUserInRole( String role );

    /**
     * @return the login source, e.g. "system"
     */
    public abstract String getLoginSource();

    /**
     * @return the login id of the user that signs in
     */
    public abstract String getLoginID();

    /**
     * @return whether the login source knows roles; false here
     */
    public boolean supportsRoles() {
        return false;
    }

    /**
     * In sign-up mode adds the login to the account the mode names and records it as the mode's result (if
     * another active account holds the login, nothing is added); for a mode without account it only records the
     * login. Else finds the active account of the login, or creates a standard account with it.
     * @param loginID the login id
     * @return the account, null if the sign-up failed or the mode names no account
     */
    protected UserAccount getOrCreateUserAccount( String loginID ) {
        UserManager manager = UserManager.getInstance();
        UserAccount account;
        if( LoginManager.isAddSignUpMode( request ) ) {
            GUID target = LoginManager.getAddSignUpModeTarget( request );
            LoginSettings login = createLoginSettings( loginID );
            UserAccount holder = manager.findActiveUserAccount( login.getLoginSource(), login.getLoginID() );
            if( ( target != null && manager.getUserAccount( target ) == null ) || ( holder != null && !holder.getID().equals( target ) ) ) {
                return null;
            }
            if( target != null ) {
                manager.updateLoginSettings( target, List.of( login ), List.of() );
            }
            LoginManager.setAddSignUpModeResult( request, login );
            account = manager.getUserAccount( target );
            if( account == null ) {
                return null;
            }
        } else {
            account = manager.findActiveUserAccount( getLoginSource(), loginID );
            if( account == null ) {
                account = manager.createUserAccount( UserAccountType.Standard, new MutableUserData() );
                manager.updateLoginSettings( account.getID(), List.of( createLoginSettings( loginID ) ), List.of() );
            }
        }
        userAccountID = account.getID();
        return account;
    }

    /**
     * @return the account of the login (see getOrCreateUserAccount), found or created on the first call; null if
     *         the sign-up failed
     */
    public GUID getUserAccountID() {
        if( userAccountID == null ) {
            getOrCreateUserAccount( getLoginID() );
        }
        return userAccountID;
    }
}
