package com.inet.usersandgroupsmanager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.inet.standin.Launcher;

/**
 * The stand-in host with the plug-in, started once per JVM on a free port, and a small HTTP client for it.
 */
public final class TestHost {

    private static Launcher host;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * An answer: its status and body.
     */
    public record Response( int status, String body ) {

        /** @return the body parsed as JSON */
        public JsonElement json() {
            return JsonParser.parseString( body );
        }
    }

    private TestHost() {
    }

    /**
     * @return the port of the host, started at the first call
     */
    public static synchronized int port() {
        if( host == null ) {
            try {
                host = Launcher.start( UsersAndGroupsManagerServerPlugin.class.getName(), 0 );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        }
        return host.getPort();
    }

    /**
     * @param path the path, e.g. "/usersandgroups/usersandgroupsmanager_initdata"
     * @param json the request body
     * @param user the login name to sign in with (HTTP Basic); null for none
     * @return the answer
     */
    public static Response post( String path, String json, String user ) {
        return send( request( path, user ).POST( HttpRequest.BodyPublishers.ofString( json ) ).header( "Content-Type", "application/json" ), user );
    }

    /**
     * @param path the path with its query
     * @param user the login name to sign in with (HTTP Basic); null for none
     * @return the answer
     */
    public static Response get( String path, String user ) {
        return send( request( path, user ).GET(), user );
    }

    private static HttpRequest.Builder request( String path, String user ) {
        HttpRequest.Builder builder = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port() + path ) );
        if( user != null ) {
            builder.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":" ).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        return builder;
    }

    private static Response send( HttpRequest.Builder builder, String user ) {
        try {
            HttpResponse<String> response = CLIENT.send( builder.build(), HttpResponse.BodyHandlers.ofString() );
            return new Response( response.statusCode(), response.body() );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }
}
