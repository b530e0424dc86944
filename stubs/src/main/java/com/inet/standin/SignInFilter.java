// Stand-in of the host program's sign-in (the host is not available; see README.md). A plain stand-in that checks NO
// PASSWORD: HTTP Basic, whose user name selects the active account that holds this system login.
package com.inet.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Makes the signed-in account and the client's locale those of the request's thread while the request runs. A request
 * without credentials runs with no account; one whose user name holds no login is answered 401.
 */
public class SignInFilter implements Filter {

    /** the login source of the logins this sign-in accepts */
    static final String LOGIN_SOURCE = "system";

    @Override
    public void doFilter( ServletRequest req, ServletResponse resp, FilterChain chain ) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)resp;
        String auth = request.getHeader( "Authorization" );
        UserAccount account = null;
        if( auth != null && auth.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
            String credentials;
            try {
                credentials = new String( Base64.getDecoder().decode( auth.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
            } catch( IllegalArgumentException e ) {
                credentials = "";
            }
            int colon = credentials.indexOf( ':' );
            account = UserManager.getInstance().findActiveUserAccount( LOGIN_SOURCE, colon < 0 ? credentials : credentials.substring( 0, colon ) );
            if( account == null ) {
                challenge( response );
                return;
            }
            UserManager.getInstance().setLastAccess( account.getID() );
        }
        UserManager.getInstance().setCurrentUserAccountID( account == null ? null : account.getID() );
        ClientLocale.setThreadLocale( request.getLocale() );
        try {
            chain.doFilter( request, response );
        } finally {
            UserManager.getInstance().setCurrentUserAccountID( null );
            ClientLocale.setThreadLocale( null );
        }
    }

    /**
     * Answers 401 with a challenge for HTTP Basic.
     * @param response the response
     * @throws IOException if writing the response fails
     */
    static void challenge( HttpServletResponse response ) throws IOException {
        response.setHeader( "WWW-Authenticate", "Basic realm=\"stand-in host\", charset=\"UTF-8\"" );
        response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
    }

    /**
     * Answers a value as JSON; the host's servlets share it.
     * @param response the response
     * @param status the HTTP status
     * @param value the value
     * @throws IOException if writing the response fails
     */
    static void answer( HttpServletResponse response, int status, Object value ) throws IOException {
        byte[] content = new Json().toJson( value ).getBytes( StandardCharsets.UTF_8 );
        response.setStatus( status );
        response.setContentType( "application/json; charset=utf-8" );
        response.setContentLength( content.length );
        response.getOutputStream().write( content );
    }
}
