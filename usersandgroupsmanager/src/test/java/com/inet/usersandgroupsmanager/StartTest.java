/*
 * Starts the plug-in through TestHost and calls its init-data service method over real HTTP. A
 * signed-in administrator gets the grouping types and filters. A request without credentials gets
 * status 400 with the not-logged-in message, and a plain GET of the module root gets 401.
 */
package com.inet.usersandgroupsmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/**
 * The plug-in started in the stand-in host answers over HTTP.
 */
public class StartTest {

    private static final String INITDATA = "/usersandgroups/usersandgroupsmanager_initdata";

    @Test
    public void initDataForTheAdministrator() {
        // TestHost sends "admin" as HTTP Basic with an empty password, and the first request
        // starts the host on a free port.
        TestHost.Response response = TestHost.post( INITDATA, "{}", "admin" );
        assertEquals( 200, response.status(), response.body() );
        JsonObject data = response.json().getAsJsonObject();
        assertTrue( data.get( "isAdmin" ).getAsBoolean() );
        JsonObject groupings = data.getAsJsonObject( "groupingtypes" );
        // Each grouping key is the grouping type and its key joined by a newline, for example
        // "group\nadmin".
        for( String key : new String[] { "group\nallusers", "group\nadmin", "group\nstandard", "user\nAdministrator", "user\nStandard", "user\nGuest" } ) {
            assertTrue( groupings.has( key ), key );
        }
        assertTrue( data.getAsJsonArray( "filter" ).toString().contains( "\"allusers\"" ), response.body() );
    }

    @Test
    public void notLoggedInWithoutCredentials() {
        TestHost.Response response = TestHost.post( INITDATA, "", null );
        assertEquals( 400, response.status() );
        assertEquals( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ), response.json().getAsJsonObject().get( "message" ).getAsString() );
        assertEquals( 401, TestHost.get( "/usersandgroups/", null ).status() );
    }
}
