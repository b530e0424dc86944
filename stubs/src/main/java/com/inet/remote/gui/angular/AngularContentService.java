// Stand-in of the host program's AngularContentService (the host is not available; see README.md): writes the
// content of the browser GUI into responses: static files, the page of a module, and error answers.
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.inet.error.BaseErrorCode;
import com.inet.lib.util.StringFunctions;
import com.inet.standin.RemoteGuiServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class AngularContentService {

    /**
     * Writes a file; its content type is taken from its name.
     * @param request the request
     * @param response the response
     * @param url the file; null answers 404
     * @param modulePath the path of the module the file belongs to
     * @param cacheable whether the client may cache the file
     * @throws IOException if reading the file or writing the response fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, @Nullable URL url, String modulePath, boolean cacheable ) throws IOException {
        serveStaticContent( request, response, url, null, modulePath, cacheable );
    }

    /**
     * Writes a file.
     * @param request the request
     * @param response the response
     * @param url the file; null answers 404
     * @param contentType the content type; null or empty to take it from the file's name, else from the connection
     * @param modulePath the path of the module the file belongs to
     * @param cacheable whether the client may cache the file
     * @throws IOException if reading the file or writing the response fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, @Nullable URL url, @Nullable String contentType, String modulePath, boolean cacheable ) throws IOException {
        if( url == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND, "No such file in " + modulePath );
            return;
        }
        URLConnection connection = url.openConnection();
        if( contentType == null || contentType.isEmpty() ) {
            contentType = URLConnection.guessContentTypeFromName( url.getPath() );
        }
        if( contentType == null && !"content/unknown".equals( connection.getContentType() ) ) {
            contentType = connection.getContentType();
        }
        try( InputStream in = connection.getInputStream() ) {
            serveStaticContent( request, response, in, connection.getLastModified(), contentType, cacheable );
        }
    }

    /**
     * Writes the content of a stream; the stream is not closed.
     * @param request the request
     * @param response the response
     * @param in the content
     * @param lastModified when the content last changed, in milliseconds since 1970; 0 if unknown
     * @param contentType the content type; null or empty for none
     * @param cacheable whether the client may cache the content
     * @throws IOException if reading the stream or writing the response fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, InputStream in, long lastModified, @Nullable String contentType, boolean cacheable ) throws IOException {
        byte[] content = in.readAllBytes();
        if( contentType != null && !contentType.isEmpty() ) {
            response.setContentType( contentType );
        }
        if( lastModified > 0 ) {
            response.setDateHeader( "Last-Modified", lastModified );
        }
        response.setHeader( "Cache-Control", cacheable ? "private, max-age=3600" : "no-cache" );
        response.setContentLength( content.length );
        response.getOutputStream().write( content );
    }

    /**
     * Writes the HTML page of a module: html with ng-app = the module's path without its slash (the Angular module
     * the page starts), its name as the title, a base at the module's path, the GUI's style sheet, AngularJS, the
     * GUI's script library, the module's scripts (one that names a combined file of the GUI is loaded from there),
     * and the template as the body.
     * @param request the request
     * @param response the response
     * @param replace texts to replace in the template, each key by its value; null for none
     * @param data the module's page
     * @throws IOException if reading the template or writing the response fails
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, @Nullable Map<String, String> replace, ModuleMetaData data ) throws IOException {
        String body = "";
        if( data.getTemplate() != null ) {
            try( InputStream in = data.getTemplate().openStream() ) {
                body = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        if( replace != null ) {
            for( Map.Entry<String, String> entry : replace.entrySet() ) {
                body = body.replace( entry.getKey(), entry.getValue() );
            }
        }
        String gui = request.getContextPath() + RemoteGuiServlet.PATH + "/";
        StringBuilder html = new StringBuilder();
        html.append( "<!DOCTYPE html>\n<html ng-app=\"" ).append( StringFunctions.encodeHTML( data.getPath().replaceFirst( "^/", "" ) ) ).append( "\">\n<head>\n" );
        html.append( "<meta charset=\"utf-8\">\n<title>" ).append( StringFunctions.encodeHTML( data.getName() == null ? "" : data.getName() ) ).append( "</title>\n" );
        html.append( "<base href=\"" ).append( StringFunctions.encodeHTML( request.getContextPath() + data.getPath() + "/" ) ).append( "\">\n" );
        if( data.isPWAEnabled() ) {
            html.append( "<meta name=\"mobile-web-app-capable\" content=\"yes\">\n" );
        }
        html.append( "<link rel=\"stylesheet\" href=\"" ).append( gui ).append( RemoteGuiServlet.THEME_FILE ).append( "\">\n" );
        List<String> scripts = new ArrayList<>( List.of( gui + RemoteGuiServlet.ANGULAR, gui + RemoteGuiServlet.LIB_FILE ) );
        for( String jsPath : data.getJsPaths() ) {
            scripts.add( RemoteGuiServlet.combinedFiles( jsPath ).isEmpty() ? jsPath : gui + jsPath );
        }
        for( String script : scripts ) {
            html.append( "<script src=\"" ).append( StringFunctions.encodeHTML( script ) ).append( "\"></script>\n" );
        }
        html.append( "</head>\n<body>\n" ).append( body ).append( "\n</body>\n</html>\n" );
        byte[] content = html.toString().getBytes( StandardCharsets.UTF_8 );
        response.setContentType( "text/html; charset=utf-8" );
        response.setHeader( "Cache-Control", "no-cache" );
        response.setContentLength( content.length );
        response.getOutputStream().write( content );
    }

    /**
     * Answers an error: an error status set before on the response is kept, else the code gives it (404 for
     * AccessDeniedOrFileNotExists, else 500). Nothing is written if the response is already committed.
     * @param request the request
     * @param response the response
     * @param methodName the service method that failed
     * @param modulePath the path of the module
     * @param code the error code
     * @param error the error
     * @throws IOException if writing the response fails
     */
    public static void handleError( HttpServletRequest request, HttpServletResponse response, String methodName, String modulePath, BaseErrorCode code, Throwable error ) throws IOException {
        if( response.isCommitted() ) {
            return;
        }
        int status = response.getStatus();
        if( status < 400 ) {
            status = code == BaseErrorCode.AccessDeniedOrFileNotExists ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        response.sendError( status, modulePath + " " + methodName + ": " + code + ( error.getMessage() == null ? "" : " (" + error.getMessage() + ")" ) );
    }
}
