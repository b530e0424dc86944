// Stand-in of the host program's serving of a plug-in servlet (the host is not available; see README.md): passes the
// requests under the servlet's path to it and dispatches the service-method calls of an AngularApplicationServlet.
package com.inet.standin;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.google.gson.JsonParseException;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * POST path/methodName with a JSON body calls the service method and answers its result as JSON; a ClientMessageException
 * answers 400, an AccessDeniedException 403, both with {"message":...}; an unknown method answers 404. A method of type
 * 2 writes its own answer, to GET and POST. Every other GET goes to the servlet and needs a signed-in account.
 */
class ModuleServlet extends HttpServlet {

    private static final System.Logger LOGGER = System.getLogger( ModuleServlet.class.getName() );

    private final PluginServlet servlet;

    ModuleServlet( PluginServlet servlet ) {
        this.servlet = servlet;
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        servlet.init( config );
    }

    @Override
    public void destroy() {
        servlet.destroy();
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring( 1 );
        ServiceMethod<?, ?> method = null;
        if( servlet instanceof AngularApplicationServlet && !name.isEmpty() ) {
            method = ((AngularApplicationServlet)servlet).getServiceMethod( name );
        }
        boolean get = "GET".equals( request.getMethod() );
        if( "POST".equals( request.getMethod() ) && servlet instanceof AngularApplicationServlet ) {
            if( method == null ) {
                response.sendError( HttpServletResponse.SC_NOT_FOUND, "No service method " + name );
            } else {
                call( method, request, response );
            }
        } else if( get && UserManager.getInstance().getCurrentUserAccountID() == null ) {
            SignInFilter.challenge( response );
        } else if( get && method != null && method.getMethodType() == 2 ) {
            call( method, request, response );
        } else {
            servlet.service( request, response );
        }
    }

    private static void call( ServiceMethod<?, ?> method, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        boolean json = method.getMethodType() != 2;
        try {
            Object data = null;
            Type type = requestType( method.getClass() );
            if( json && type != Void.class ) {
                String body = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                data = new Json().fromJson( body.isBlank() ? "{}" : body, type );
            }
            Object result = method.invoke( request, response, data );
            if( json && !response.isCommitted() ) {
                SignInFilter.answer( response, HttpServletResponse.SC_OK, result );
            }
        } catch( ClientMessageException | JsonParseException e ) {
            error( response, HttpServletResponse.SC_BAD_REQUEST, e );
        } catch( AccessDeniedException e ) {
            error( response, HttpServletResponse.SC_FORBIDDEN, e );
        } catch( RuntimeException e ) {
            LOGGER.log( System.Logger.Level.ERROR, "Service method " + method.getMethodName() + " failed", e );
            error( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e );
        }
    }

    /**
     * @return the first type argument of the ServiceMethod superclass of the class
     */
    private static Type requestType( Class<?> cls ) {
        for( Class<?> c = cls; c != null && c != ServiceMethod.class; c = c.getSuperclass() ) {
            if( c.getGenericSuperclass() instanceof ParameterizedType ) {
                ParameterizedType superType = (ParameterizedType)c.getGenericSuperclass();
                if( superType.getRawType() == ServiceMethod.class ) {
                    Type type = superType.getActualTypeArguments()[0];
                    return type instanceof Class || type instanceof ParameterizedType ? type : Object.class;
                }
            }
        }
        return Object.class;
    }

    private static void error( HttpServletResponse response, int status, RuntimeException e ) throws IOException {
        if( !response.isCommitted() ) {
            response.resetBuffer();
            SignInFilter.answer( response, status, Collections.singletonMap( "message", e.getMessage() ) );
        }
    }
}
