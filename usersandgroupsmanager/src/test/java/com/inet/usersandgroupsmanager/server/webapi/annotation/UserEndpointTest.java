/*
 * Runs the user endpoints through the helper Api and checks the accounts stored in UserManager.
 * The first test creates a standard user with name and email fields, finds it by listing and
 * search, reads it, changes one field and deletes it. The second checks how a missing login,
 * missing permissions and invalid requests are refused, and that a preview creation stores
 * nothing.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The users of the web API, /api/usersandgroups/users (UserEndpoint).
 */
public class UserEndpointTest {

    /**
     * The user store, read after the calls to confirm what the API changed.
     */
    private static final UserManager USERS = UserManager.getInstance();

    @Test
    public void listSearchReadCreateChangeDelete() {
        // The display name is formed from the first and last name, "Alice Webapi".
        GUID id = Api.id( Api.ok( 201, "POST", "users", "{'type':'Standard','fields':{'firstname':'Alice','lastname':'Webapi','email':'alice@example.com'}}" ) );
        assertEquals( "Alice Webapi", USERS.getUserAccount( id ).getDisplayName() );
        assertTrue( Api.ok( 200, "GET", "users", null ).toString().contains( id.toString() ) );
        // The query webapi finds the account with last name Webapi, while an unrelated query
        // leaves it out.
        assertTrue( Api.ok( 200, "GET", "users?query=webapi", null ).toString().contains( id.toString() ) );
        assertFalse( Api.ok( 200, "GET", "users?query=nobodyelse", null ).toString().contains( id.toString() ) );

        JsonObject user = Api.ok( 200, "GET", "users/" + id, null ).getAsJsonObject();
        assertEquals( "Standard", user.get( "type" ).getAsString() );
        assertEquals( "alice@example.com", user.getAsJsonObject( "fields" ).get( "email" ).getAsString() );

        // A PATCH naming only firstname changes that field; the single-field path then answers the
        // bare JSON string.
        Api.ok( 200, "PATCH", "users/" + id, "{'fields':{'firstname':'Alicia'}}" );
        assertEquals( "Alicia", USERS.getUserAccount( id ).getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
        assertEquals( "\"Alicia\"", Api.ok( 200, "GET", "users/" + id + "/fields/firstname", null ).toString() );

        // After deletion the store has no account, and the API answers 404 not_found.
        Api.ok( 204, "DELETE", "users/" + id, null );
        assertNull( USERS.getUserAccount( id ) );
        Api.error( 404, "not_found", "GET", "users/" + id, null, "admin" );
    }

    @Test
    public void refusalsAndErrorCodes() {
        Api.user( "nopermission" );
        Api.user( "reader", UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        // Without a login the answer is 401, without permission 403, and the manager permission
        // alone is enough to list users.
        assertEquals( 401, Api.send( "GET", "users", null, null ).status() );
        Api.error( 403, "forbidden", "GET", "users", null, "nopermission" );
        assertEquals( 200, Api.send( "GET", "users", null, "reader" ).status() );
        Api.error( 403, "user_write_forbidden", "POST", "users", "{}", "reader" );
        // The permission to create users still does not allow creating a Guest, which needs an
        // administrator.
        Api.user( "creator", UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
        Api.error( 403, "user_admin_required", "POST", "users", "{'type':'Guest'}", "creator" );

        // Even admin may not create an Administrator account.
        Api.error( 403, "user_type_creation_forbidden", "POST", "users", "{'type':'Administrator'}", "admin" );
        // The error names the unknown field in its field property.
        JsonObject error = Api.error( 400, "user_field_unknown", "POST", "users", "{'fields':{'nosuchfield':'x'}}", "admin" );
        assertEquals( "nosuchfield", error.get( "field" ).getAsString() );
        // With preview=true the answer is 200 with an id, but no account is stored under it.
        GUID id = Api.id( Api.ok( 200, "POST", "users?preview=true", "{'fields':{'firstname':'Preview'}}" ) );
        assertNull( USERS.getUserAccount( id ) );

        // A real account is the target, so the errors below come from the field, the type or the
        // permission, not from a missing user.
        String user = "users/" + Api.user( "target" );
        Api.error( 404, "user_field_not_found", "GET", user + "/fields/nosuchfield", null, "admin" );
        Api.error( 400, "user_field_unknown", "PUT", user + "/fields/nosuchfield", "'x'", "admin" );
        Api.error( 400, "user_type_read_only", "PATCH", user, "{'type':'Guest'}", "admin" );
        // Even admin may not write the logins field this way.
        Api.error( 403, "user_field_forbidden", "PATCH", user, "{'fields':{'logins':[]}}", "admin" );
    }
}
