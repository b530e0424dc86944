// Stand-in of the host program's web API servlet (the host is not available; see README.md): serves every
// registered ApiEndpointRegistration below /api, working out each call from the annotations of the endpoint class.
package com.inet.standin;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.plugin.webapi.api.ApiErrorDetail;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Below the path of an endpoint: GET lists (the static {@code @Get} method, its text parameter from the request
 * parameter "query"), POST creates ({@code @Create}, the {@code @Set} members from the JSON body, {@code @Commit}).
 * Below "path/{id}" ({@code @Resolve}, 404 where it answers null): GET answers the {@code @Get} fields and getters,
 * PUT and PATCH change ({@code @Set} members from the body, {@code @Commit}), DELETE deletes ({@code @Delete}).
 * Deeper paths reach the {@code @Get}/{@code @Set} members whose path matches, e.g. "fields/{fieldKey}". A "{name}"
 * in an endpoint's path is the id of the endpoint above it, resolved first and passed to the methods that take it.
 * The request parameter "preview=true" runs a change as a preview. The registration's permission is checked first
 * (401 without a signed-in account, 403 without the permission); an ApiException answers its status with its code,
 * message and the location and field of its first detail as JSON.
 */
public class WebApiServlet extends HttpServlet {

    private static final Json JSON = new Json();

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        try {
            Object answer = handle( request, response );
            if( response.getStatus() != HttpServletResponse.SC_NO_CONTENT ) {
                write( response, answer );
            }
        } catch( ApiException e ) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put( "code", e.getCode() );
            error.put( "message", e.getMessage() );
            if( !e.getDetails().isEmpty() ) {
                ApiErrorDetail detail = e.getDetails().get( 0 );
                error.put( "location", detail.getLocation() );
                error.put( "field", detail.getField() );
            }
            if( e.getStatus() == HttpServletResponse.SC_UNAUTHORIZED ) {
                response.setHeader( "WWW-Authenticate", "Basic realm=\"stand-in host\", charset=\"UTF-8\"" );
            }
            response.setStatus( e.getStatus() );
            write( response, error );
        } catch( RuntimeException e ) {
            log( "web API call failed: " + request.getRequestURI(), e );
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            write( response, Map.of( "code", "internal_error", "message", String.valueOf( e.getMessage() ) ) );
        }
    }

    /**
     * Works out and runs one call.
     * @return the answer to write as JSON
     */
    private Object handle( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        String method = request.getMethod();
        JsonElement body = body( request ); // before any parameter is read, which would take a form body
        List<String> path = segments( request.getPathInfo() );
        Route route = route( path );
        ApiPreviewMode preview = new ApiPreviewMode( "true".equalsIgnoreCase( request.getParameter( "preview" ) ) );
        List<Object> parents = parents( route );
        List<String> rest = route.rest();
        if( rest.isEmpty() ) {
            if( method.equals( "GET" ) ) {
                return invoke( null, staticMethod( route, Get.class ), parents, preview, request.getParameter( "query" ) );
            }
            if( method.equals( "POST" ) ) {
                Object created = invoke( null, staticMethod( route, Create.class ), parents, preview );
                applyBody( created, body );
                invoke( created, instanceMethod( created, Commit.class ), parents, preview );
                response.setStatus( preview.isEnabled() ? HttpServletResponse.SC_OK : HttpServletResponse.SC_CREATED );
                return created;
            }
            throw notAllowed( method );
        }
        Object instance = resolve( route, parents, rest.get( 0 ) );
        List<String> subPath = rest.subList( 1, rest.size() );
        switch( method ) {
            case "GET":
                if( subPath.isEmpty() ) {
                    return instance;
                }
                Member getter = subMember( instance, Get.class, subPath );
                return invoke( instance, (Method)getter.member, parents, preview, getter.tokens.toArray() );
            case "PUT":
            case "PATCH":
                if( subPath.isEmpty() ) {
                    applyBody( instance, body );
                } else {
                    Member setter = subMember( instance, Set.class, subPath );
                    List<Object> values = new ArrayList<>( setter.tokens );
                    values.add( body );
                    invoke( instance, (Method)setter.member, parents, preview, values.toArray() );
                }
                invoke( instance, instanceMethod( instance, Commit.class ), parents, preview );
                return instance;
            case "DELETE":
                if( !subPath.isEmpty() ) {
                    throw notAllowed( method );
                }
                invoke( instance, instanceMethod( instance, Delete.class ), parents, preview );
                response.setStatus( HttpServletResponse.SC_NO_CONTENT );
                return null;
            default:
                throw notAllowed( method );
        }
    }

    /**
     * An endpoint matched by a request path: its registration, its own path's segments and those of the request.
     */
    private record Route( ApiEndpointRegistration registration, List<String> template, List<String> path ) {

        /** @return the request's segments below the endpoint's path */
        List<String> rest() {
            return path.subList( template.size(), path.size() );
        }
    }

    /**
     * @param path the request's segments
     * @return the endpoint with the longest path that starts the request's path, after checking its permission
     */
    private static Route route( List<String> path ) {
        List<ApiEndpointRegistration> registrations = ServerPluginManager.getInstance().get( ApiEndpointRegistration.class );
        registrations.sort( Comparator.comparingInt( ( ApiEndpointRegistration r ) -> template( r ).size() ).reversed() );
        for( ApiEndpointRegistration registration : registrations ) {
            List<String> template = template( registration );
            boolean matches = path.size() >= template.size();
            for( int i = 0; matches && i < template.size(); i++ ) {
                matches = isToken( template.get( i ) ) || template.get( i ).equals( path.get( i ) );
            }
            if( matches ) {
                if( UserManager.getInstance().getCurrentUserAccountID() == null ) {
                    throw new ApiException( HttpServletResponse.SC_UNAUTHORIZED, "unauthorized", "Sign-in is required.", List.of(), null );
                }
                if( registration.getPermission() != null && !SystemPermissionChecker.checkAccess( registration.getPermission() ) ) {
                    throw ApiException.forbidden( "forbidden", "The permission \"" + registration.getPermission().getKey() + "\" is required." );
                }
                return new Route( registration, template, path );
            }
        }
        throw ApiException.notFound( "endpoint_not_found", "No endpoint answers /" + String.join( "/", path ) );
    }

    /**
     * @return the objects that the "{name}" segments of the route's path stand for, each resolved by the endpoint
     *         above it
     */
    private static List<Object> parents( Route route ) {
        List<Object> parents = new ArrayList<>();
        for( int i = 0; i < route.template().size(); i++ ) {
            if( isToken( route.template().get( i ) ) ) {
                Route parentRoute = route( route.path().subList( 0, i + 1 ) );
                if( parentRoute.rest().size() != 1 ) {
                    throw ApiException.notFound( "endpoint_not_found", "No endpoint answers " + route.template().get( i ) );
                }
                parents.add( resolve( parentRoute, parents( parentRoute ), parentRoute.rest().get( 0 ) ) );
            }
        }
        return parents;
    }

    /**
     * @return the object the static @Resolve method finds for the id
     * @throws ApiException 404 if it finds none
     */
    private static Object resolve( Route route, List<Object> parents, String id ) {
        Object instance;
        try {
            instance = invoke( null, staticMethod( route, Resolve.class ), parents, new ApiPreviewMode( false ), id );
        } catch( ApiException e ) {
            if( !"invalid_value".equals( e.getCode() ) ) {
                throw e;
            }
            instance = null;
        }
        if( instance == null ) {
            throw ApiException.notFound( "not_found", "Nothing has the id " + id + "." );
        }
        return instance;
    }

    /**
     * Calls a method; parameters of a parent's type get the parent, an ApiPreviewMode the preview mode, the others
     * the values in order, converted to the parameter's type.
     */
    private static Object invoke( Object target, Method method, List<Object> parents, ApiPreviewMode preview, Object... values ) {
        Object[] args = new Object[method.getParameterCount()];
        int next = 0;
        for( int i = 0; i < args.length; i++ ) {
            Class<?> type = method.getParameterTypes()[i];
            Object parent = type.isAnnotationPresent( ApiEndpoint.class ) ? parents.stream().filter( type::isInstance ).findFirst().orElse( null ) : null;
            if( type == ApiPreviewMode.class ) {
                args[i] = preview;
            } else if( parent != null ) {
                args[i] = parent;
            } else if( next < values.length ) {
                args[i] = convert( values[next++], method.getGenericParameterTypes()[i], method.getName() );
            }
        }
        try {
            method.setAccessible( true );
            return method.invoke( target, args );
        } catch( InvocationTargetException e ) {
            if( e.getCause() instanceof AccessDeniedException ) {
                throw ApiException.forbidden( "forbidden", e.getCause().getMessage() );
            }
            if( e.getCause() instanceof RuntimeException ) {
                throw (RuntimeException)e.getCause();
            }
            throw new IllegalStateException( e.getCause() );
        } catch( IllegalAccessException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Calls the @Set members named by the properties of a JSON object.
     * @throws ApiException 400 for a property that no @Set member takes, or a body that is no object
     */
    private static void applyBody( Object instance, JsonElement body ) {
        if( body.isJsonNull() ) {
            return;
        }
        if( !body.isJsonObject() ) {
            throw ApiException.badRequest( "invalid_body", "The body must be a JSON object.", "body", "" );
        }
        for( Map.Entry<String, JsonElement> property : ((JsonObject)body).entrySet() ) {
            AccessibleObject member = members( instance.getClass(), Set.class ).get( property.getKey() );
            if( member == null ) {
                throw ApiException.badRequest( "unknown_property", "The property cannot be set.", "body", property.getKey() );
            }
            if( member instanceof Method ) {
                invoke( instance, (Method)member, List.of(), new ApiPreviewMode( false ), property.getValue() );
                continue;
            }
            Field field = (Field)member;
            try {
                field.set( instance, convert( property.getValue(), field.getGenericType(), property.getKey() ) );
            } catch( IllegalAccessException e ) {
                throw new IllegalStateException( e );
            }
        }
    }

    /**
     * @return the instance fields and the methods of the class that carry the annotation without a "{name}" path,
     *         by property name: the field's name, else the path, else the method's name without get/is/set
     */
    private static Map<String, AccessibleObject> members( Class<?> type, Class<? extends java.lang.annotation.Annotation> annotation ) {
        Map<String, AccessibleObject> members = new LinkedHashMap<>();
        for( Field field : type.getDeclaredFields() ) {
            if( field.isAnnotationPresent( annotation ) && !Modifier.isStatic( field.getModifiers() ) ) {
                field.setAccessible( true );
                members.put( field.getName(), field );
            }
        }
        for( Method method : type.getDeclaredMethods() ) {
            String path = path( method, annotation );
            int parameters = annotation == Get.class ? 0 : 1;
            if( path != null && !path.contains( "{" ) && !Modifier.isStatic( method.getModifiers() ) && method.getParameterCount() == parameters ) {
                String name = path.isEmpty() ? method.getName().replaceFirst( "^(get|is|set)(?=[A-Z])", "" ) : path;
                members.put( Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 ), method );
            }
        }
        return members;
    }

    /**
     * A member reached by a path below an instance, with the values of the path's "{name}" segments.
     */
    private record Member( AccessibleObject member, List<String> tokens ) {
    }

    /**
     * @return the instance method carrying the annotation whose path matches the segments below the instance
     * @throws ApiException 404 if none matches
     */
    private static Member subMember( Object instance, Class<? extends java.lang.annotation.Annotation> annotation, List<String> subPath ) {
        for( Method method : instance.getClass().getDeclaredMethods() ) {
            String path = path( method, annotation );
            List<String> template = segments( path );
            if( path == null || Modifier.isStatic( method.getModifiers() ) || template.size() != subPath.size() ) {
                continue;
            }
            List<String> tokens = new ArrayList<>();
            for( int i = 0; i < template.size() && tokens != null; i++ ) {
                if( isToken( template.get( i ) ) ) {
                    tokens.add( subPath.get( i ) );
                } else if( !template.get( i ).equals( subPath.get( i ) ) ) {
                    tokens = null;
                }
            }
            if( tokens != null ) {
                return new Member( method, tokens );
            }
        }
        throw ApiException.notFound( "endpoint_not_found", "No endpoint answers " + String.join( "/", subPath ) );
    }

    /**
     * @return the path of the method's Get or Set annotation, null if it carries none of this kind
     */
    private static String path( Method method, Class<? extends java.lang.annotation.Annotation> annotation ) {
        if( annotation == Get.class && method.isAnnotationPresent( Get.class ) ) {
            return method.getAnnotation( Get.class ).path();
        }
        if( annotation == Set.class && method.isAnnotationPresent( Set.class ) ) {
            return method.getAnnotation( Set.class ).path();
        }
        return null;
    }

    /**
     * @return the endpoint's static method that carries the annotation
     * @throws ApiException 405 if it has none
     */
    private static Method staticMethod( Route route, Class<? extends java.lang.annotation.Annotation> annotation ) {
        for( Method method : route.registration().getEndpointClass().getDeclaredMethods() ) {
            if( method.isAnnotationPresent( annotation ) && Modifier.isStatic( method.getModifiers() ) ) {
                return method;
            }
        }
        throw notAllowed( annotation.getSimpleName() );
    }

    /**
     * @return the instance method that carries the annotation
     * @throws ApiException 405 if it has none
     */
    private static Method instanceMethod( Object instance, Class<? extends java.lang.annotation.Annotation> annotation ) {
        for( Method method : instance.getClass().getDeclaredMethods() ) {
            if( method.isAnnotationPresent( annotation ) && !Modifier.isStatic( method.getModifiers() ) ) {
                return method;
            }
        }
        throw notAllowed( annotation.getSimpleName() );
    }

    /**
     * @param value a path segment or parameter (a String) or a part of the body (a JsonElement), may be null
     * @return the value read into the type
     * @throws ApiException 400 if it cannot be read
     */
    private static Object convert( Object value, Type type, String name ) {
        if( value == null || value instanceof JsonNull ) {
            return null;
        }
        if( type == String.class && value instanceof String ) {
            return value;
        }
        try {
            String json = value instanceof JsonElement ? value.toString() : JSON.toJson( value );
            return JSON.fromJson( json, type );
        } catch( RuntimeException e ) {
            throw ApiException.badRequest( "invalid_value", "The value cannot be read.", "body", name );
        }
    }

    /**
     * @return the value ready to write as JSON: an endpoint instance becomes the map of its @Get fields and getters
     */
    private static Object render( Object value ) {
        if( value instanceof Collection ) {
            return ((Collection<?>)value).stream().map( WebApiServlet::render ).toList();
        }
        if( value == null || !value.getClass().isAnnotationPresent( ApiEndpoint.class ) ) {
            return value;
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        for( Map.Entry<String, AccessibleObject> member : members( value.getClass(), Get.class ).entrySet() ) {
            Object property;
            if( member.getValue() instanceof Field ) {
                try {
                    property = ((Field)member.getValue()).get( value );
                } catch( IllegalAccessException e ) {
                    throw new IllegalStateException( e );
                }
            } else {
                property = invoke( value, (Method)member.getValue(), List.of(), new ApiPreviewMode( false ) );
            }
            properties.put( member.getKey(), render( property ) );
        }
        return properties;
    }

    private static JsonElement body( HttpServletRequest request ) throws IOException {
        String text = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        try {
            JsonElement body = text.isBlank() ? null : JSON.fromJson( text, JsonElement.class );
            return body == null ? JsonNull.INSTANCE : body;
        } catch( RuntimeException e ) {
            throw ApiException.badRequest( "invalid_json", "The body is no valid JSON.", "body", "" );
        }
    }

    private static void write( HttpServletResponse response, Object answer ) throws IOException {
        SignInFilter.answer( response, response.getStatus(), render( answer ) );
    }

    private static List<String> template( ApiEndpointRegistration registration ) {
        return segments( registration.getEndpointClass().getAnnotation( ApiEndpoint.class ).path() );
    }

    private static List<String> segments( String path ) {
        return path == null ? List.of() : Arrays.stream( path.split( "/" ) ).filter( s -> !s.isEmpty() ).toList();
    }

    private static boolean isToken( String segment ) {
        return segment.startsWith( "{" ) && segment.endsWith( "}" );
    }

    private static ApiException notAllowed( String what ) {
        return new ApiException( HttpServletResponse.SC_METHOD_NOT_ALLOWED, "method_not_allowed", "Not supported here: " + what, List.of(), null );
    }
}
