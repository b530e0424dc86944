package com.inet.usersandgroupsmanager.server.webapi.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;


import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroupsmanager.TestHost;

/**
 * Calls of the web API (below /api/usersandgroups/) of the started stand-in host, and accounts to sign in with.
 */
final class Api {

    private Api() {
    }

    /**
     * @param json the body, with ' for " ; null for none
     * @param login the login name to sign in with; null for none
     * @return the answer
     */
    static TestHost.Response send( String method, String path, String json, String login ) {
        // Every ' becomes ", so a value in json can never hold an apostrophe. path is relative to
        // /api/usersandgroups/.
        return TestHost.send( method, "/api/usersandgroups/" + path, json == null ? null : json.replace( '\'', '"' ), login );
    }

    /**
     * @return the JSON answer of a call as the administrator, which must answer the status; null if it has no body
     */
    static JsonElement ok( int status, String method, String path, String json ) {
        TestHost.Response response = send( method, path, json, "admin" );
        assertEquals( status, response.status(), response.body() );
        // An empty body, as with 204, yields null, so do not pass such an answer to id.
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
        // The error body must carry "code". The whole body is the failure message.
        assertEquals( code, error.get( "code" ).getAsString(), response.body() );
        return error;
    }

    /**
     * @return a new standard account with the system login, holding the permissions itself
     */
    static GUID user( String login, Permission... permissions ) {
        return TestHost.user( login, UserAccountType.Standard, permissions );
    }

    /**
     * @return the id of the object in the answer
     */
    static GUID id( JsonElement answer ) {
        return new GUID( answer.getAsJsonObject().get( "id" ).getAsString() );
    }
}
