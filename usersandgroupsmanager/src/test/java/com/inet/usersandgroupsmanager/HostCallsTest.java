/*
 * Tests the takeout, configuration and help requests of the plug-in, each sent through TestHost as
 * a named signed-in user, with "admin" as the account that may see everything and null as nobody
 * signed in. Each test builds its accounts with account, then checks status codes and JSON bodies,
 * and compares error texts against messages of UsersAndGroupsManagerServerPlugin.MSG. The
 * configuration test changes a setting that the delete action reads, so it puts the setting back
 * in a finally block.
 */
package com.inet.usersandgroupsmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * What the host calls of the plug-in, as the stand-in host calls it: takeout, configuration and help.
 */
public class HostCallsTest {

    /**
     * The same path is read with GET to show the settings and written with POST to change them.
     */
    private static final String CONFIG = "/config/category.usersandgroups";

    /**
     * @return the id of a new standard account with a system login and first name of the given name, an e-mail and
     *         the permissions
     */
    private static GUID account( String login, Permission... permissions ) {
        GUID id = TestHost.user( login, UserAccountType.Standard, permissions );
        // The e-mail is written as a second update; updateUserData changes only the fields
        // included in data, so the fields the account was created with stay as they are.
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_EMAIL, login + "@example.com" );
        UserManager.getInstance().updateUserData( id, data );
        return id;
    }

    /** @return the sections of the export, label to text by title */
    private static Map<String, Map<String, String>> takeout( TestHost.Response response ) {
        // The status is checked first, with the body as the failure message, so a refused request
        // shows its error text rather than failing while its JSON is read.
        assertEquals( 200, response.status(), response.body() );
        // Collectors.toMap throws on a duplicate key, so every section title and every entry label
        // of the export must be unique; for example, the section "Logins" maps the source "system"
        // to the login "tia".
        return response.json().getAsJsonArray().asList().stream().map( JsonElement::getAsJsonObject ).collect( Collectors.toMap( s -> s.get( "title" ).getAsString(),
            s -> s.getAsJsonArray( "entries" ).asList().stream().map( JsonElement::getAsJsonObject ).collect( Collectors.toMap( e -> e.get( "label" ).getAsString(), e -> e.get( "text" ).getAsString() ) ) ) );
    }

    @Test
    public void takeoutOfOwnDataAndByAdministratorOnly() {
        GUID tia = account( "tia" );
        GUID other = account( "otto" );
        Map<String, Map<String, String>> own = takeout( TestHost.get( "/takeout", "tia" ) );
        assertEquals( Map.of( "First name", "tia", "E-mail", "tia@example.com", "User ID", tia.toString() ), own.get( "Master data" ) );
        assertEquals( Map.of( "system", "tia" ), own.get( "Logins" ) );
        // Asking for another account's export as a standard account is refused with 403 and the
        // access denied message, while "admin" gets the same export below.
        TestHost.Response refused = TestHost.get( "/takeout?user=" + other, "tia" );
        assertEquals( 403, refused.status() );
        assertEquals( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" ), refused.json().getAsJsonObject().get( "message" ).getAsString() );
        assertEquals( "otto@example.com", takeout( TestHost.get( "/takeout?user=" + other, "admin" ) ).get( "Master data" ).get( "E-mail" ) );
    }

    @Test
    public void configurationShowsAndSetsTheSettings() {
        GUID victim = account( "vic" );
        TestHost.Response shown = TestHost.get( CONFIG, "admin" );
        assertEquals( 200, shown.status(), shown.body() );
        // Only the first group of the answer is checked.
        JsonObject group = shown.json().getAsJsonArray().get( 0 ).getAsJsonObject();
        assertEquals( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroups.group.usersandgroupsmanager" ), group.get( "displayName" ).getAsString() );
        // Each key is mapped to "displayName=value", so a single map comparison checks both the
        // labels and that all three settings start as true.
        Map<String, String> labels = group.getAsJsonArray( "properties" ).asList().stream().map( JsonElement::getAsJsonObject ).collect( Collectors.toMap( p -> p.get( "key" ).getAsString(),
            p -> p.get( "displayName" ).getAsString() + "=" + p.get( "value" ).getAsString() ) );
        assertEquals( Map.of( "usersandgroups.deleteusersinmanager", "Users can be deleted in the users and groups manager=true",
                              "usersandgroups.usercandeactivatethemself", "Users can deactivate their own account=true",
                              "usersandgroups.usercandeletethemself", "Users can delete their own account=true" ), labels );
        // A standard account without permissions may not read the configuration.
        assertEquals( 403, TestHost.get( CONFIG, "vic" ).status() );

        TestHost.Response set = TestHost.post( CONFIG, "{\"usersandgroups.deleteusersinmanager\":\"false\"}", "admin" );
        try {
            assertEquals( 200, set.status(), set.body() );
            // The hash is the type "user", a line feed and the account id; with the setting false
            // the delete is answered with 400 and the account is kept.
            TestHost.Response delete = TestHost.post( "/usersandgroups/usersandgroupsmanager_delete", "{\"hash\":\"user\\n" + victim + "\"}", "admin" );
            assertEquals( 400, delete.status() );
            assertEquals( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.actionnotallowed" ), delete.json().getAsJsonObject().get( "message" ).getAsString() );
            assertNotNull( UserManager.getInstance().getUserAccount( victim ) );
        } finally {
            // Runs even when an assertion fails, so that later tests see the starting value true.
            TestHost.post( CONFIG, "{\"usersandgroups.deleteusersinmanager\":\"true\"}", "admin" );
        }
    }

    @Test
    public void helpPagesByPermission() {
        account( "hana" );
        // This account holds the manager and create-users permissions, while hana holds none.
        account( "cara", UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
        List<String> pages = List.of( "usersandgroups", "usersandgroups.user.masterdata", "usersandgroups.logins", "usersandgroups.sessions",
                                      "usersandgroups.user.accountsettings", "usersandgroups.user.defaultgroupmembers", "usersandgroups.group.members",
                                      "usersandgroups.permissions" );
        for( String page : pages ) {
            boolean isPublic = UsersAndGroupsManagerServerPlugin.PUBLICLY_ALLOWED_USER_MANAGER_PAGES.contains( page );
            boolean adminOnly = page.equals( "usersandgroups.group.members" ) || page.equals( "usersandgroups.permissions" );
            // Without permissions, only the publicly allowed pages are visible; with the manager
            // permissions, every page but group members and permissions is visible.
            assertEquals( isPublic, visible( page, "hana" ), page );
            assertEquals( !adminOnly, visible( page, "cara" ), page );
            assertEquals( true, visible( page, "admin" ), page );
            assertEquals( false, visible( page, null ), page );
        }
    }

    private static boolean visible( String page, String user ) {
        // The help request answers 200 even for a hidden page; whether it is shown is read from
        // the "visible" field.
        TestHost.Response response = TestHost.get( "/help/usersandgroupsmanager/" + page, user );
        assertEquals( 200, response.status(), response.body() );
        return response.json().getAsJsonObject().get( "visible" ).getAsBoolean();
    }
}
