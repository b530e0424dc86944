// Stand-in of the host program's AngularApplicationServlet (the host is not available; see README.md): the servlet
// of a module's Angular application; it serves the module's pages and holds the service methods only this module
// offers.
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AngularApplicationServlet extends HttpServlet implements PluginServlet {

    private final String path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new LinkedHashMap<>();

    /**
     * @param path the path the servlet is served at, e.g. "/usersandgroups"
     */
    protected AngularApplicationServlet( String path ) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Adds a service method that only this servlet offers.
     * @param method the method; one added before under the same name is replaced
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        synchronized( serviceMethods ) {
            serviceMethods.put( method.getMethodName(), method );
        }
    }

    /**
     * Host-internal: finds the service method a client call names, first among this servlet's own methods, then
     * among those registered for all modules with the ServerPluginManager.
     * @param name the method name
     * @return the method or null if none has this name
     */
    @Nullable
    public ServiceMethod<?, ?> getServiceMethod( String name ) {
        synchronized( serviceMethods ) {
            ServiceMethod<?, ?> method = serviceMethods.get( name );
            if( method != null ) {
                return method;
            }
        }
        for( ServiceMethod<?, ?> method : ServerPluginManager.getInstance().get( ServiceMethod.class ) ) {
            if( name.equals( method.getMethodName() ) ) {
                return method;
            }
        }
        return null;
    }

    /**
     * Passes a GET request to handleGet with the path below the servlet's path as the target file.
     */
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        String targetFile = request.getPathInfo();
        if( targetFile != null && targetFile.startsWith( "/" ) ) {
            targetFile = targetFile.substring( 1 );
        }
        if( targetFile != null && targetFile.isEmpty() ) {
            targetFile = null;
        }
        handleGet( request, response, targetFile, new HashMap<>() );
    }

    /**
     * Answers a GET request; a module overrides it to serve its pages. This one answers 404.
     * @param request the request
     * @param response the response
     * @param targetFile the requested file below the servlet's path, null for the module's main page
     * @param replace values the host inserts into the served page; the stand-in passes an empty map
     * @throws IOException if writing the response fails
     */
    public void handleGet( HttpServletRequest request, HttpServletResponse response, @Nullable String targetFile, HashMap<String, String> replace ) throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }
}
