// Stand-in of the host program's help (the host is not available; see README.md): asks the help provider a plug-in
// registered under a name whether a help page may be shown to the signed-in user.
package com.inet.standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * GET {@value #PATH}/PROVIDER/PAGEKEY answers {"provider", "page", "visible"}: whether the provider of that name lets
 * the signed-in user (or nobody signed in) see the page; 404 for an unknown provider.
 */
public class HelpServlet extends HttpServlet {

    /** the path the launcher mounts this servlet at */
    public static final String PATH = "/help";

    /** the help providers; the launcher lets the plug-in register its providers here */
    public static final HelpProviderContainer CONTAINER = new HelpProviderContainer();

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        String[] parts = ( request.getPathInfo() == null ? "" : request.getPathInfo() ).replaceAll( "^/+|/+$", "" ).split( "/" );
        HelpProviderImpl provider = parts.length != 2 ? null
                        : CONTAINER.getProviders().stream().filter( p -> p.getName().equals( parts[0] ) ).findFirst().orElse( null );
        Map<String, Object> answer = new LinkedHashMap<>();
        if( provider == null ) {
            answer.put( "message", "Not found; ask " + PATH + "/PROVIDER/PAGEKEY" );
            SignInFilter.answer( response, HttpServletResponse.SC_NOT_FOUND, answer );
            return;
        }
        answer.put( "provider", parts[0] );
        answer.put( "page", parts[1] );
        answer.put( "visible", provider.isVisible( new HelpPage( parts[1] ) ) );
        SignInFilter.answer( response, HttpServletResponse.SC_OK, answer );
    }
}
