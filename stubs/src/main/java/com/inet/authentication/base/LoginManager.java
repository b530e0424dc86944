// Stand-in of the host program's LoginManager (the host is not available; see README.md): asks for a sign-in and
// runs the sign-up mode that adds a login to a given account.
package com.inet.authentication.base;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The pending account and the added login are kept in the request's session, and the request in the current thread, so
 * that a LoginProcessor made without a request finds them.
 */
public class LoginManager {

    private static final String TARGET = LoginManager.class.getName() + ".signUpTarget";

    private static final String RESULT = LoginManager.class.getName() + ".signUpResult";

    private static final String MODE = LoginManager.class.getName() + ".signUpMode";

    private static final ThreadLocal<HttpServletRequest> SIGN_UP_REQUEST = new ThreadLocal<>();

    /**
     * @param request the request
     * @param response the response
     * @return true if a user is signed in; else answers 401 with a request for HTTP Basic sign-in, and false
     */
    public static boolean forceLogin( HttpServletRequest request, HttpServletResponse response ) {
        if( UserManager.getInstance().getCurrentUserAccount() != null ) {
            return true;
        }
        response.setHeader( "WWW-Authenticate", "Basic realm=\"i-net\", charset=\"UTF-8\"" );
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        return false;
    }

    /**
     * @return whether the current account is a guest account
     */
    public static boolean isGuestAccount() {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return account != null && account.getAccountType() == UserAccountType.Guest;
    }

    /**
     * Starts the sign-up mode: the next login a LoginProcessor signs up in this request's session is added to the
     * given account.
     * @param request the request
     * @param returnURL where a browser sign-up goes afterwards; the stand-in signs up within the request and does
     *            not use it
     * @param userAccountID the account to add the login to; null for an account not yet saved, then the login is only
     *            recorded as the result
     */
    public static void startAddSignUpMode( HttpServletRequest request, String returnURL, GUID userAccountID ) {
        HttpSession session = request.getSession( true );
        session.setAttribute( MODE, Boolean.TRUE );
        session.setAttribute( TARGET, userAccountID );
        session.removeAttribute( RESULT );
        SIGN_UP_REQUEST.set( request );
    }

    /**
     * Ends the sign-up mode.
     * @param request the request
     * @return the login that was added, null if none
     */
    public static LoginSettings getAddSignUpModeResult( HttpServletRequest request ) {
        SIGN_UP_REQUEST.remove();
        HttpSession session = request.getSession( false );
        if( session == null ) {
            return null;
        }
        LoginSettings result = (LoginSettings)session.getAttribute( RESULT );
        session.removeAttribute( RESULT );
        session.removeAttribute( TARGET );
        session.removeAttribute( MODE );
        return result;
    }

    /**
     * Host-internal.
     * @param request the request; null for the one of the current thread's sign-up mode
     * @return whether the sign-up mode is on
     */
    public static boolean isAddSignUpMode( HttpServletRequest request ) {
        HttpSession session = session( request );
        return session != null && session.getAttribute( MODE ) != null;
    }

    /**
     * Host-internal.
     * @param request the request; null for the one of the current thread's sign-up mode
     * @return the account the sign-up mode adds a login to, null if the mode is not on
     */
    public static GUID getAddSignUpModeTarget( HttpServletRequest request ) {
        HttpSession session = session( request );
        return session == null ? null : (GUID)session.getAttribute( TARGET );
    }

    /**
     * Host-internal: records the login the sign-up mode added.
     * @param request the request; null for the one of the current thread's sign-up mode
     * @param login the login
     */
    public static void setAddSignUpModeResult( HttpServletRequest request, LoginSettings login ) {
        HttpSession session = session( request );
        if( session != null ) {
            session.setAttribute( RESULT, login );
        }
    }

    private static HttpSession session( HttpServletRequest request ) {
        HttpServletRequest req = request != null ? request : SIGN_UP_REQUEST.get();
        return req == null ? null : req.getSession( false );
    }
}
