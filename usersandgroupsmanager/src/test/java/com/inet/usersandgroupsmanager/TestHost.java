package com.inet.usersandgroupsmanager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.standin.Launcher;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The stand-in host with the plug-in, started once per JVM on a free port, and a small HTTP client for it.
 */
public final class TestHost {

    /**
     * host stays null until the first port() call and is never stopped. All tests in the JVM share
     * one host and its account store.
     */
    private static Launcher host;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * An answer: its status and body.
     */
    public record Response( int status, byte[] bytes ) {

        /** @return the body as text */
        public String body() {
            return new String( bytes, StandardCharsets.UTF_8 );
        }

        /** @return the body parsed as JSON */
        public JsonElement json() {
            return JsonParser.parseString( body() );
        }
    }

    private TestHost() {
    }

    /**
     * @return the port of the host, started at the first call
     */
    public static synchronized int port() {
        // The method is synchronized, so concurrent first calls start only one host.
        if( host == null ) {
            try {
                // Port 0 lets the host choose a free port, and getPort reports the one chosen.
                host = Launcher.start( UsersAndGroupsManagerServerPlugin.class.getName(), 0 );
            } catch( Exception e ) {
                // On failure host stays null, so each later call tries to start the host again.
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
        return send( "POST", path, json, user );
    }

    /**
     * @param path the path with its query
     * @param user the login name to sign in with (HTTP Basic); null for none
     * @return the answer
     */
    public static Response get( String path, String user ) {
        return send( "GET", path, null, user );
    }

    /**
     * @param method the HTTP method
     * @param path the path with its query
     * @param json the request body; null for none
     * @param user the login name to sign in with (HTTP Basic); null for none
     * @return the answer
     */
    public static Response send( String method, String path, String json, String user ) {
        // The path must begin with "/" because it is appended directly after the port.
        HttpRequest.Builder builder = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port() + path ) )
                        .method( method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( json ) );
        if( json != null ) {
            // Content-Type is set only when there is a body. A null json sends no body.
            builder.header( "Content-Type", "application/json" );
        }
        if( user != null ) {
            // Credentials are the login with an empty password. For example, "admin" is sent as
            // "YWRtaW46".
            builder.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":" ).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        try {
            // The body is kept as bytes so callers can check PNG images as well as text.
            HttpResponse<byte[]> response = CLIENT.send( builder.build(), HttpResponse.BodyHandlers.ofByteArray() );
            return new Response( response.statusCode(), response.body() );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Puts an account into the store of the started host.
     * @param login the name of its system login, also its first name
     * @param type the account type
     * @param permissions the permissions the account holds itself
     * @return the id of the new account
     */
    public static GUID user( String login, UserAccountType type, Permission... permissions ) {
        // This starts the host first, so UserManager works on the host's store.
        port();
        UserManager users = UserManager.getInstance();
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_FIRSTNAME, login );
        GUID id = users.createUserAccount( type, data ).getID();
        // The system login name equals the first name, and no password is stored.
        users.updateLoginSettings( id, List.of( new LoginSettings( "system", login, null ) ), List.of() );
        // Set.of throws IllegalArgumentException if the same permission is passed twice.
        users.updateUserPermissions( id, Set.of( permissions ), Set.of() );
        return id;
    }
}
