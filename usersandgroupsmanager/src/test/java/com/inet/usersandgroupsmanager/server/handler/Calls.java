package com.inet.usersandgroupsmanager.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroupsmanager.TestHost;

/**
 * Accounts and groups put into the store of the started stand-in host, and calls of the service methods as a signed-in
 * login.
 */
final class Calls {

    private Calls() {
    }

    /**
     * @return a new group below the parent (null for none) with the members and permissions
     */
    static GUID group( String name, GroupType type, GUID parent, Set<GUID> members, Permission... permissions ) {
        // This starts the host first, so UserGroupManager works on the host's store.
        TestHost.port();
        UserGroupManager groups = UserGroupManager.getInstance();
        GUID id = groups.createGroup( parent, name, type, new MutableUserGroupData() );
        groups.updateGroupPermissions( id, Set.of( permissions ), Set.of() );
        for( GUID member : members ) {
            // Each member is added in a separate call with an empty set of member settings.
            groups.updateGroupMembers( id, Map.of( member, Set.of() ), Map.of() );
        }
        return id;
    }

    static String hash( Type type, GUID id ) {
        // The JSON is built by concatenation, so neither value is escaped.
        return "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}";
    }

    /**
     * @return the answer of a successful call, null if it has none
     */
    static JsonObject call( String method, String json, String login ) {
        TestHost.Response response = TestHost.post( "/usersandgroups/" + method, json, login );
        assertEquals( 200, response.status(), response.body() );
        JsonElement answer = response.json();
        // A successful answer that is not a JSON object, such as an array or JSON null, gives
        // null.
        return answer.isJsonObject() ? answer.getAsJsonObject() : null;
    }

    /**
     * @return the message of a call the method refuses (status 400)
     */
    static String refused( String method, String json, String login ) {
        TestHost.Response response = TestHost.post( "/usersandgroups/" + method, json, login );
        // A refusal is expected as status 400 with a "message" field.
        assertEquals( 400, response.status(), response.body() );
        return response.json().getAsJsonObject().get( "message" ).getAsString();
    }

    static String msg( String key, Object... args ) {
        return com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, args );
    }

    /**
     * @param pathAndQuery below the module, e.g. "usersandgroupsmanager_geticon?type=deleted"
     * @return the PNG image the administrator gets
     */
    static BufferedImage image( String pathAndQuery ) throws IOException {
        TestHost.Response response = TestHost.get( "/usersandgroups/" + pathAndQuery, "admin" );
        assertEquals( 200, response.status() );
        // Bytes 1 to 3 of a PNG file spell "PNG". This check runs first because ImageIO.read
        // returns null for a format it cannot read.
        assertEquals( "PNG", new String( response.bytes(), 1, 3, StandardCharsets.US_ASCII ) );
        return ImageIO.read( new ByteArrayInputStream( response.bytes() ) );
    }
}
