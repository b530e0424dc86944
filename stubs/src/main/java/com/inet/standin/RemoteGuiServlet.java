// Stand-in of the host program's serving of the browser GUI's shared files (the host is not available; see
// README.md): AngularJS and the combined files and theme resources the plug-ins register for the GUI.
package com.inet.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.inet.file.CombinedFileDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.theme.server.ThemeResource;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * GET PATH/name answers the combined file of this name: the contributions of every CombinedFileDescription of the
 * application "remotegui" with this file name, by priority, each in the order its parts were added. The theme
 * resources of the application follow the parts of THEME_FILE. ANGULAR is AngularJS.
 */
public class RemoteGuiServlet extends HttpServlet {

    /** the path the GUI's shared files are served at */
    public static final String PATH = "/remotegui";

    /** the application whose files are served */
    private static final String APPLICATION = "remotegui";

    /** the GUI's style sheet; every page loads it */
    public static final String THEME_FILE = "defaulttheme.css";

    /** the GUI's script library; every page loads it */
    public static final String LIB_FILE = "remotegui.lib.js";

    /** AngularJS; every page loads it first */
    public static final String ANGULAR = "angular.min.js";

    private static final System.Logger LOGGER = System.getLogger( RemoteGuiServlet.class.getName() );

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring( 1 );
        if( name.equals( ANGULAR ) ) {
            URL url = RemoteGuiServlet.class.getResource( "/META-INF/resources/webjars/angularjs/1.8.3/angular.min.js" );
            AngularContentService.serveStaticContent( request, response, url, "application/javascript", PATH, true );
            return;
        }
        List<CombinedFileDescription> files = combinedFiles( name );
        if( files.isEmpty() && !name.equals( THEME_FILE ) ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        StringBuilder content = new StringBuilder();
        for( CombinedFileDescription file : files ) {
            content.append( file.getFile().getContent() );
        }
        if( name.equals( THEME_FILE ) ) {
            for( ThemeResource resource : ServerPluginManager.getInstance().get( ThemeResource.class ) ) {
                if( APPLICATION.equals( resource.getApplication() ) ) {
                    content.append( read( resource.getUrl() ) );
                }
            }
        }
        byte[] bytes = content.toString().getBytes( StandardCharsets.UTF_8 );
        response.setContentType( files.isEmpty() ? "text/css; charset=utf-8" : files.get( 0 ).getFile().getContentType() );
        response.setHeader( "Cache-Control", "no-cache" );
        response.setContentLength( bytes.length );
        response.getOutputStream().write( bytes );
    }

    /**
     * @param name a file name
     * @return the contributions to the combined file of this name of the GUI, by priority; empty if it has none
     */
    public static List<CombinedFileDescription> combinedFiles( String name ) {
        return ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream()
                                  .filter( file -> APPLICATION.equals( file.getApplication() ) && file.getFileName().equals( name ) )
                                  .sorted( Comparator.comparingInt( CombinedFileDescription::getPriority ) ).collect( Collectors.toList() );
    }

    private static String read( URL url ) {
        if( url == null ) {
            LOGGER.log( System.Logger.Level.WARNING, "A theme resource is missing" );
            return "";
        }
        try( InputStream in = url.openStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 ) + "\n";
        } catch( IOException e ) {
            LOGGER.log( System.Logger.Level.WARNING, "A theme resource is unreadable: " + url, e );
            return "";
        }
    }
}
