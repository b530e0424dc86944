package com.inet.usersandgroupsmanager.server.webapi.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.TestHost;

/**
 * Calls of the web API (below /api/usersandgroups/) of the started stand-in host, and accounts to sign in with.
 */
final class Api {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private Api() {
    }

    /**
     * @param json the body, with ' for " ; null for none
     * @param login the login name to sign in with; null for none
     * @return the answer
     */
    static TestHost.Response send( String method, String path, String json, String login ) {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestHost.port() + "/api/usersandgroups/" + path ) )
                        .method( method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( json.replace( '\'', '"' ) ) );
        if( login != null ) {
            request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (login + ":").getBytes( StandardCharsets.UTF_8 ) ) );
        }
        try {
            HttpResponse<String> response = CLIENT.send( request.build(), HttpResponse.BodyHandlers.ofString() );
            return new TestHost.Response( response.statusCode(), response.body() );
        } catch( Exception e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the JSON answer of a call as the administrator, which must answer the status; null if it has no body
     */
    static JsonElement ok( int status, String method, String path, String json ) {
        TestHost.Response response = send( method, path, json, "admin" );
        assertEquals( status, response.status(), response.body() );
        return response.body().isEmpty() ? null : response.json();
    }

    /**
     * Asserts that a call is refused with the status and error code.
     * @return the error
     */
    static JsonObject error( int status, String code, String method, String path, String json, String login ) {
        TestHost.Response response = send( method, path, json, login );
        assertEquals( status, response.status(), response.body() );
        JsonObject error = response.json().getAsJsonObject();
        assertEquals( code, error.get( "code" ).getAsString(), response.body() );
        return error;
    }

    /**
     * @return a new standard account with the system login, holding the permissions itself
     */
    static GUID user( String login, Permission... permissions ) {
        TestHost.port();
        UserManager users = UserManager.getInstance();
        GUID id = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        users.updateLoginSettings( id, List.of( new LoginSettings( "system", login, null ) ), List.of() );
        users.updateUserPermissions( id, Set.of( permissions ), Set.of() );
        return id;
    }

    /**
     * @return the id of the object in the answer
     */
    static GUID id( JsonElement answer ) {
        return new GUID( answer.getAsJsonObject().get( "id" ).getAsString() );
    }
}
