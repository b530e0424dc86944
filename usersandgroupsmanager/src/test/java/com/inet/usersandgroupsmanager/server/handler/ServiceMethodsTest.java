/*
 * Tests each service method of the plug-in over HTTP against the running host. Each test creates
 * its own accounts and groups under names with a number suffix, calls one method or a pair, mostly
 * as admin, and then checks both the JSON answer and the store through UserManager and
 * UserGroupManager. The helpers panels, value, hashes and statistics each pull one kind of fact
 * out of an answer: the panel keys of a details answer, a field value inside a panel, the source
 * hashes of a permission and the counts by title. The all-users group's permissions are restored
 * in finally, and the registered deletion message provider answers only for its own test account.
 */
package com.inet.usersandgroupsmanager.server.handler;

import static com.inet.usersandgroups.UsersAndGroups.GROUPTYPE_STANDARD;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS;
import static com.inet.usersandgroupsmanager.server.handler.Calls.call;
import static com.inet.usersandgroupsmanager.server.handler.Calls.group;
import static com.inet.usersandgroupsmanager.server.handler.Calls.hash;
import static com.inet.usersandgroupsmanager.server.handler.Calls.image;
import static com.inet.usersandgroupsmanager.server.handler.Calls.msg;
import static com.inet.usersandgroupsmanager.server.handler.Calls.refused;
import static com.inet.usersandgroupsmanager.TestHost.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

/**
 * Each service method of the plug-in over HTTP in the stand-in host, answering from the store what the caller asks.
 */
public class ServiceMethodsTest {

    /**
     * These are the same manager singletons the host uses, so a test can set up data and check
     * results without going over HTTP.
     */
    private static final UserManager USERS = UserManager.getInstance();

    private static final UserGroupManager GROUPS = UserGroupManager.getInstance();

    /**
     * Returns the panelKey of each entry of fieldGroups in answer order, so a test can compare the
     * exact sequence of panels.
     */
    private static List<String> panels( JsonObject details ) {
        List<String> keys = new ArrayList<>();
        details.getAsJsonArray( "fieldGroups" ).forEach( panel -> keys.add( panel.getAsJsonObject().get( "panelKey" ).getAsString() ) );
        return keys;
    }

    /**
     * Searches one panel's field descriptions for the fieldKey. It returns fieldValue.value as a
     * string, or null when that member is absent, and fails with the field name when the panel has
     * no such field.
     */
    private static String value( JsonObject details, String panel, String field ) {
        for( JsonElement description : details.getAsJsonObject( "fields" ).getAsJsonArray( panel ) ) {
            if( description.getAsJsonObject().get( "fieldKey" ).getAsString().equals( field ) ) {
                JsonElement value = description.getAsJsonObject().getAsJsonObject( "fieldValue" ).get( "value" );
                return value == null ? null : value.getAsString();
            }
        }
        throw new AssertionError( field );
    }

    @Test
    public void initData() {
        // init1 holds the manager permission but not the admin permission, which the isAdmin and
        // creatable checks below depend on.
        GUID id = user( "init1", UserAccountType.Standard, PERMISSION_USERS_AND_GROUPS_MANAGER );
        MutableUserData lastFilter = new MutableUserData();
        // The last filter is stored in init1's user field, and init data must hand it back as
        // lastfilter.
        lastFilter.put( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER, "guestusers" );
        USERS.updateUserData( id, lastFilter );

        JsonObject data = call( "usersandgroupsmanager_initdata", "{}", "init1" );
        Set<String> groupings = data.getAsJsonObject( "groupingtypes" ).keySet();
        // A manager gets ten grouping keys, including authentication, locked and inactive.
        // StartTest checks only a subset for the administrator.
        assertEquals( Set.of( "group\nallusers", "group\nadmin", "group\nstandard", "group\nauthentication", "group\ninactive", "user\nStandard",
                              "user\nAdministrator", "user\nGuest", "user\nlocked", "user\ninactive" ), groupings );
        // Thirteen filters are returned: the fourteen registered ones minus activeuserandgroups,
        // whose absence the next line checks.
        assertEquals( 13, data.getAsJsonArray( "filter" ).size() );
        assertFalse( data.getAsJsonArray( "filter" ).toString().contains( "activeuserandgroups" ) );
        assertEquals( "guestusers", data.get( "lastfilter" ).getAsString() );
        assertTrue( data.get( "userDeletionAllowed" ).getAsBoolean() );
        assertFalse( data.get( "isAdmin" ).getAsBoolean() );
        // For init1, which lacks the admin permission, standard groups are not creatable.
        assertFalse( data.getAsJsonObject( "groupingtypes" ).getAsJsonObject( "group\nstandard" ).get( "creatable" ).getAsBoolean() );
    }

    @Test
    public void getUsersAndGroups() {
        GUID zora = user( "zora", UserAccountType.Standard );
        GUID quillers = group( "Quillers", GROUPTYPE_STANDARD, null, Set.of() );
        MutableUserData name = new MutableUserData();
        name.put( UsersAndGroups.FIELD_LASTNAME, "Quill" );
        // zora's last name is set to Quill, so the lowercase term "quill" matches her by last name
        // and Quillers by group name.
        USERS.updateUserData( zora, name );

        // requestNumber 7 comes back unchanged as responseNumber.
        JsonObject list = call( "usersandgroupsmanager_getusersandgroups", "{\"searchTerm\":\"quill\",\"targetSize\":100,\"requestNumber\":7}", "admin" );
        assertEquals( 7, list.get( "responseNumber" ).getAsInt() );
        // The exact ordered list is: the header of standard groups, the group hash, the header of
        // Standard users and the user hash. Groups come before users, and headers carry groupKey
        // and type but no id.
        assertEquals( "[{\"groupKey\":\"standard\",\"type\":\"group\"}," + hash( Type.group, quillers ) + ",{\"groupKey\":\"Standard\",\"type\":\"user\"},"
                      + hash( Type.user, zora ) + "]", list.get( "orderedList" ).toString() );
        // The display name is first and last name joined by a space: "zora" plus "Quill".
        assertEquals( "zora Quill", list.getAsJsonObject( "details" ).getAsJsonObject( "user\n" + zora ).get( "displayName" ).getAsString() );

        // With allgroups only the group header and the group hash remain, 2 entries. This request
        // is not silent, so allgroups becomes admin's stored last filter.
        list = call( "usersandgroupsmanager_getusersandgroups", "{\"searchTerm\":\"quill\",\"filter\":\"allgroups\",\"targetSize\":100}", "admin" );
        assertEquals( 2, list.getAsJsonArray( "orderedList" ).size() );
        GUID admin = USERS.findActiveUserAccount( "system", "admin" ).getID();
        assertEquals( "allgroups", USERS.getUserAccount( admin ).getValue( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER ) );
        // silentRequest is true, so asking for allusers leaves the stored last filter at
        // allgroups.
        call( "usersandgroupsmanager_getusersandgroups", "{\"searchTerm\":\"\",\"filter\":\"allusers\",\"targetSize\":1,\"silentRequest\":true}", "admin" );
        assertEquals( "allgroups", USERS.getUserAccount( admin ).getValue( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER ) );
    }

    @Test
    public void getUserOrGroupDetails() {
        GUID own = user( "details3", UserAccountType.Standard );
        // details3 is a member of Team3 from the start, so the membership fields of both details
        // answers contain the other side's id.
        GUID team = group( "Team3", GROUPTYPE_STANDARD, null, Set.of( own ) );

        // Admin sees five panels, including permissions and default group membership.
        JsonObject details = call( "usersandgroupsmanager_getuserorgroupdetails", "{\"hash\":" + hash( Type.user, own ) + "}", "admin" );
        assertEquals( List.of( "user.masterdata", "logins", "sessions", "permissions", "user.defaultgroupmembers" ), panels( details ) );
        assertEquals( "details3", value( details, "user.masterdata", "firstname" ) );
        assertTrue( value( details, "user.defaultgroupmembers", "user.defaultgroupmembers" ).contains( team.toString() ) );
        // Asked as details3 itself, the same account shows four panels, with account settings in
        // place of permissions and group membership, and a positive lastAccess.
        details = call( "usersandgroupsmanager_getuserorgroupdetails", "{\"hash\":" + hash( Type.user, own ) + "}", "details3" );
        assertEquals( List.of( "user.masterdata", "logins", "sessions", "user.accountsettings" ), panels( details ) );
        assertTrue( details.get( "lastAccess" ).getAsLong() > 0 );

        // Group details have three panels: general, members and permissions.
        details = call( "usersandgroupsmanager_getuserorgroupdetails", "{\"hash\":" + hash( Type.group, team ) + "}", "admin" );
        assertEquals( List.of( "group.standard.general", "default.members", "permissions" ), panels( details ) );
        assertEquals( "Team3", value( details, "group.standard.general", "name" ) );
        assertTrue( value( details, "default.members", "default.members" ).contains( own.toString() ) );

        // A hash without an id plus a createGrouping asks for an empty form for a new entry of
        // that grouping. The grouping is echoed back, and the first name has no value.
        details = call( "usersandgroupsmanager_getuserorgroupdetails", "{\"hash\":{\"type\":\"user\"},\"createGrouping\":{\"type\":\"user\",\"key\":\"Standard\"}}", "admin" );
        assertEquals( "{\"type\":\"user\",\"key\":\"Standard\"}", details.get( "grouping" ).toString() );
        assertNull( value( details, "user.masterdata", "firstname" ) );
        details = call( "usersandgroupsmanager_getuserorgroupdetails", "{\"hash\":{\"type\":\"group\"},\"createGrouping\":{\"type\":\"group\",\"key\":\"standard\"}}", "admin" );
        assertNull( value( details, "group.standard.general", "name" ) );
    }

    @Test
    public void save() {
        // A hash without an id plus a user grouping with key Standard creates a Standard account.
        // The new id comes back in the answer's hash.
        JsonObject saved = call( "usersandgroupsmanager_save", "{\"hash\":{\"type\":\"user\"},\"createGrouping\":{\"type\":\"user\",\"key\":\"Standard\"},"
                                 + "\"values\":{\"firstname\":\"Ada\",\"lastname\":\"Byron\",\"email\":\"ada@example.com\"}}", "admin" );
        UserAccount ada = USERS.getUserAccount( GUID.valueOf( saved.getAsJsonObject( "hash" ).get( "id" ).getAsString() ) );
        // The display name is built from the first and last name that were sent.
        assertEquals( "Ada Byron", ada.getDisplayName() );
        assertEquals( "ada@example.com", ada.getValue( UsersAndGroups.FIELD_EMAIL ) );
        assertEquals( UserAccountType.Standard, ada.getAccountType() );

        // The group grouping key admin creates a group of type GROUPTYPE_ADMIN.
        saved = call( "usersandgroupsmanager_save", "{\"hash\":{\"type\":\"group\"},\"createGrouping\":{\"type\":\"group\",\"key\":\"admin\"},"
                      + "\"values\":{\"name\":\"Admins4\"}}", "admin" );
        GUID admins = GUID.valueOf( saved.getAsJsonObject( "hash" ).get( "id" ).getAsString() );
        assertEquals( UsersAndGroups.GROUPTYPE_ADMIN, GROUPS.getGroup( admins ).getType() );

        GUID team = group( "Team4", GROUPTYPE_STANDARD, null, Set.of() );
        // List fields are sent as JSON text inside a string. user.defaultgroupmembers is an array
        // of objects with an id, and permissions is an array of objects with key and granted. The
        // account ends up with exactly the granted permission and as Team4's only member.
        call( "usersandgroupsmanager_save", "{\"hash\":" + hash( Type.user, ada.getID() ) + ",\"values\":{\"lastname\":\"Lovelace\","
                                            + "\"user.defaultgroupmembers\":\"[{\\\"id\\\":\\\"" + team + "\\\"}]\","
                                            + "\"permissions\":\"[{\\\"key\\\":\\\"usersandgroupsmanager\\\",\\\"granted\\\":true}]\"}}", "admin" );
        ada = USERS.getUserAccount( ada.getID() );
        assertEquals( "Lovelace", ada.getValue( UsersAndGroups.FIELD_LASTNAME ) );
        assertEquals( Set.of( PERMISSION_USERS_AND_GROUPS_MANAGER ), ada.getPermissions() );
        assertEquals( Set.of( ada.getID() ), GROUPS.getGroup( team ).getMemberIDs() );
        // For a group the permissions value is a plain array of keys, and "[]" for default.members
        // empties the group.
        call( "usersandgroupsmanager_save", "{\"hash\":" + hash( Type.group, team ) + ",\"values\":{\"name\":\"Team4b\",\"default.members\":\"[]\","
                                            + "\"permissions\":\"[\\\"usersandgroupsmanager\\\"]\"}}", "admin" );
        UserGroupInfo changed = GROUPS.getGroup( team );
        assertEquals( "Team4b", changed.getName() );
        assertEquals( Set.of(), changed.getMemberIDs() );
        assertEquals( Set.of( PERMISSION_USERS_AND_GROUPS_MANAGER ), changed.getPermissions() );

        // nocreate4 holds the manager permission but not create-users, so creating an account is
        // refused with that permission's AccessDeniedException message.
        user( "nocreate4", UserAccountType.Standard, PERMISSION_USERS_AND_GROUPS_MANAGER );
        assertEquals( new AccessDeniedException( PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS ).getMessage(),
                      refused( "usersandgroupsmanager_save", "{\"hash\":{\"type\":\"user\"},\"createGrouping\":{\"type\":\"user\",\"key\":\"Standard\"},"
                                                             + "\"values\":{\"firstname\":\"Eve\"}}", "nocreate4" ) );
    }

    @Test
    public void deleteAndDeletionMessages() {
        GUID doomed = user( "delete5", UserAccountType.Standard );
        GUID team = group( "Team5", GROUPTYPE_STANDARD, null, Set.of( doomed ) );
        String request = "{\"hash\":" + hash( Type.user, doomed ) + "}";
        // With no provider that answers for this account, the deletion messages answer is an empty
        // string.
        assertEquals( "", call( "usersandgroupsmanager_getuserdeletionmessages", request, "admin" ).get( "response" ).getAsString() );
        // The provider returns text only for doomed and null for every other account. It is never
        // unregistered, so keying it to this account keeps other tests' answers unchanged.
        DynamicExtensionManager.getInstance().register( UserDeletionMessageProvider.class,
                                                        account -> account.getID().equals( doomed ) ? account.getDisplayName() + " owns files" : null );
        // The display name comes from the first name, delete5. The one message follows " - ",
        // giving " - delete5 owns files".
        assertEquals( " - delete5 owns files", call( "usersandgroupsmanager_getuserdeletionmessages", request, "admin" ).get( "response" ).getAsString() );

        // Deleting the account also removes it from Team5's members, and the group itself can be
        // deleted afterwards.
        call( "usersandgroupsmanager_delete", request, "admin" );
        assertNull( USERS.getUserAccount( doomed ) );
        assertEquals( Set.of(), GROUPS.getGroup( team ).getMemberIDs() );
        call( "usersandgroupsmanager_delete", "{\"hash\":" + hash( Type.group, team ) + "}", "admin" );
        assertNull( GROUPS.getGroup( team ) );
    }

    @Test
    public void deactivateAndReactivate() {
        GUID user = user( "deactivate6", UserAccountType.Standard );
        // Deactivate and reactivate work on the same account and switch only its active flag.
        call( "usersandgroupsmanager_deactivate", "{\"hash\":" + hash( Type.user, user ) + "}", "admin" );
        assertFalse( USERS.getUserAccount( user ).isActive() );
        call( "usersandgroupsmanager_reactivate", "{\"hash\":" + hash( Type.user, user ) + "}", "admin" );
        assertTrue( USERS.getUserAccount( user ).isActive() );

        GUID parent = group( "Parent6", GROUPTYPE_STANDARD, null, Set.of() );
        GUID child = group( "Child6", GROUPTYPE_STANDARD, parent, Set.of() );
        // The child is deactivated before the parent, so both are inactive before reactivation is
        // tried.
        call( "usersandgroupsmanager_deactivate", "{\"hash\":" + hash( Type.group, child ) + "}", "admin" );
        call( "usersandgroupsmanager_deactivate", "{\"hash\":" + hash( Type.group, parent ) + "}", "admin" );
        assertFalse( GROUPS.getGroup( parent ).isActive() );
        // Reactivating the child while its parent is inactive is refused, and the message is
        // filled with the parent's name, "Parent6".
        assertEquals( msg( "usersandgroupsmanager.parentgroup.mustreactivatefirst", "Parent6" ),
                      refused( "usersandgroupsmanager_reactivate", "{\"hash\":" + hash( Type.group, child ) + "}", "admin" ) );
        // Reactivating only the parent leaves the child inactive. With includeDescendants sent as
        // the string "true", the child becomes active as well.
        call( "usersandgroupsmanager_reactivate", "{\"hash\":" + hash( Type.group, parent ) + "}", "admin" );
        assertTrue( GROUPS.getGroup( parent ).isActive() );
        assertFalse( GROUPS.getGroup( child ).isActive() );
        call( "usersandgroupsmanager_deactivate", "{\"hash\":" + hash( Type.group, parent ) + "}", "admin" );
        call( "usersandgroupsmanager_reactivate", "{\"hash\":" + hash( Type.group, parent ) + ",\"properties\":{\"includeDescendants\":\"true\"}}", "admin" );
        assertTrue( GROUPS.getGroup( child ).isActive() );
    }

    @Test
    public void lockAndUnlock() {
        GUID user = user( "lock7", UserAccountType.Standard );
        // Lock takes its notice in sperrvermerk and makes the account inactive. The details then
        // show the notice as lockingMessage and the grouping key as locked.
        call( "usersandgroupsmanager_lock", "{\"hash\":" + hash( Type.user, user ) + ",\"sperrvermerk\":\"Too many tries\"}", "admin" );
        assertFalse( USERS.getUserAccount( user ).isActive() );
        JsonObject details = call( "usersandgroupsmanager_getuserorgroupdetails", "{\"hash\":" + hash( Type.user, user ) + "}", "admin" );
        assertEquals( "Too many tries", details.get( "lockingMessage" ).getAsString() );
        assertEquals( "locked", details.getAsJsonObject( "grouping" ).get( "key" ).getAsString() );

        // Unlock clears the blocking notice but leaves the account inactive unless alsoReactivate
        // is true.
        call( "usersandgroupsmanager_unlock", "{\"hash\":" + hash( Type.user, user ) + "}", "admin" );
        assertNull( USERS.getUserAccount( user ).getValue( UsersAndGroups.FIELD_BLOCKINGNOTICE ) );
        assertFalse( USERS.getUserAccount( user ).isActive() );
        call( "usersandgroupsmanager_lock", "{\"hash\":" + hash( Type.user, user ) + ",\"sperrvermerk\":\"Again\"}", "admin" );
        call( "usersandgroupsmanager_unlock", "{\"hash\":" + hash( Type.user, user ) + ",\"alsoReactivate\":true}", "admin" );
        assertTrue( USERS.getUserAccount( user ).isActive() );
    }

    @Test
    public void effectivePermissions() {
        // perm8 holds the manager permission itself and again through Team8, and holds the admin
        // permission only through Team8.
        GUID user = user( "perm8", UserAccountType.Standard, PERMISSION_USERS_AND_GROUPS_MANAGER );
        GUID team = group( "Team8", GROUPTYPE_STANDARD, null, Set.of( user ), PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
        // Configuration comes through the all-users group. It is granted here and removed in
        // finally because every account shares that group.
        GROUPS.updateGroupPermissions( UsersAndGroups.GROUP_ALLUSERS, Set.of( Permission.CONFIGURATION ), Set.of() );
        try {
            JsonObject sources = call( "usersandgroupsmanager_effectivepermissions", "{\"hash\":" + hash( Type.user, user ) + "}", "admin" )
                            .getAsJsonObject( "effectivePermissions" );
            // The sources of each permission are listed as hashes, the account itself first and
            // then the group. createusers is absent because no source grants it.
            assertEquals( "[" + hash( Type.user, user ) + ", " + hash( Type.group, team ) + "]", hashes( sources, "usersandgroupsmanager" ) );
            assertEquals( "[" + hash( Type.group, team ) + "]", hashes( sources, "usersandgroupsmanager.admin" ) );
            assertEquals( "[" + hash( Type.group, UsersAndGroups.GROUP_ALLUSERS ) + "]", hashes( sources, "configuration" ) );
            assertFalse( sources.has( "usersandgroupsmanager.createusers" ) );
        } finally {
            GROUPS.updateGroupPermissions( UsersAndGroups.GROUP_ALLUSERS, Set.of(), Set.of( Permission.CONFIGURATION ) );
        }
    }

    /**
     * Collects the hash member of each source as JSON text, in the same form Calls.hash builds.
     * The permission key must be present in sources.
     */
    private static String hashes( JsonObject sources, String permission ) {
        List<String> list = new ArrayList<>();
        sources.getAsJsonArray( permission ).forEach( source -> list.add( source.getAsJsonObject().get( "hash" ).toString() ) );
        return list.toString();
    }

    @Test
    public void statisticalData() {
        // Counts are compared as changes from before to after, because other tests add accounts
        // and groups to the same store.
        JsonObject before = statistics();
        user( "stat9", UserAccountType.Standard );
        USERS.setUserAccountInactive( user( "stat9b", UserAccountType.Standard ) );
        // The Temp account adds 1 to Temporary users but nothing to Active Users. Only stat9
        // raises Active Users, so that change is 1.
        user( "stat9c", UserAccountType.Temp );
        group( "Team9", GROUPTYPE_STANDARD, null, Set.of() );
        JsonObject after = statistics();
        Map<String, Integer> expected = Map.of( "Active Users", 1, "Active Users/Standard users", 1, "Active Users/Administrators", 0, "Temporary users", 1,
                                                "Inactive Users", 1, "Groups", 1, "Groups/Groups", 1, "Groups/System Groups", 0 );
        // Every expected key must appear in both snapshots; a missing key fails on its null value.
        expected.forEach( ( key, delta ) -> assertEquals( before.get( key ).getAsInt() + delta, after.get( key ).getAsInt(), key ) );
    }

    /**
     * @return the counts by title and by "title/label"
     */
    private static JsonObject statistics() {
        // Flattens the categories into one object: each title maps to its value, and "title/label"
        // maps to each entry's value, for example "Groups/System Groups".
        JsonObject counts = new JsonObject();
        for( JsonElement element : call( "usersandgroupsmanager_statisticaldata", "", "admin" ).getAsJsonArray( "statistics" ) ) {
            JsonObject category = element.getAsJsonObject();
            String title = category.get( "title" ).getAsString();
            counts.add( title, category.get( "value" ) );
            category.getAsJsonArray( "entries" ).forEach( entry -> counts.add( title + "/" + entry.getAsJsonObject().get( "label" ).getAsString(),
                                                                               entry.getAsJsonObject().get( "value" ) ) );
        }
        return counts;
    }

    @Test
    public void getSelectOptions() {
        GUID user = user( "select10", UserAccountType.Standard );
        // These members address the language field in the master data panel of the user grouping,
        // and each request below reuses them.
        String field = "\"groupingType\":\"user\",\"groupKey\":\"user.masterdata\",\"fieldKey\":\"language\"";
        // Searching "germ" must find the option with value de and label German.
        JsonObject options = call( "usersandgroupsmanager_getselectoptions", "{" + field + ",\"hash\":" + hash( Type.user, user )
                                                                            + ",\"searchTerm\":\"germ\",\"currentSize\":0,\"chunkSize\":50}", "admin" );
        assertTrue( options.getAsJsonArray( "options" ).toString().contains( "{\"value\":\"de\",\"label\":\"German\"" ), options.toString() );
        // Paging starts at currentSize 2 with chunkSize 3 and returns exactly three options, while
        // totalCount reports more than five options in all.
        options = call( "usersandgroupsmanager_getselectoptions", "{" + field + ",\"searchTerm\":\"\",\"currentSize\":2,\"chunkSize\":3}", "admin" );
        assertEquals( 3, options.getAsJsonArray( "options" ).size() );
        assertTrue( options.get( "totalCount" ).getAsInt() > 5 );
        // An unknown user id gets the user-not-found message, and an unknown group id in the group
        // grouping gets the group-not-found message.
        assertEquals( msg( "usersandgroupsmanager.notfound.user" ),
                      refused( "usersandgroupsmanager_getselectoptions", "{" + field + ",\"hash\":" + hash( Type.user, GUID.generateNew() ) + "}", "admin" ) );
        assertEquals( msg( "usersandgroupsmanager.notfound.group" ),
                      refused( "usersandgroupsmanager_getselectoptions", "{\"groupingType\":\"group\",\"hash\":" + hash( Type.group, GUID.generateNew() ) + "}", "admin" ) );
    }

    @Test
    public void icons() throws Exception {
        GUID user = user( "icon11", UserAccountType.Standard );
        GUID locked = user( "icon11b", UserAccountType.Standard );
        // icon11b is locked so its icon can be compared with the plain account's icon.
        call( "usersandgroupsmanager_lock", "{\"hash\":" + hash( Type.user, locked ) + ",\"sperrvermerk\":\"x\"}", "admin" );
        GUID team = group( "Team11", GROUPTYPE_STANDARD, null, Set.of() );
        // In the query the hash is type and id joined by %0A, a URL-encoded newline. The asserted
        // widths are: plain user at size 16 gives 64; locked user at 16 gives 32 and at 64 gives
        // 96; group at 32 gives 32 and at 64 gives 96; deleted at 96 gives 96.
        String icon = "usersandgroupsmanager_geticon?size=";
        assertEquals( 64, image( icon + "16&hash=user%0A" + user ).getWidth() );
        assertEquals( 32, image( icon + "16&hash=user%0A" + locked ).getWidth() );
        assertEquals( 96, image( icon + "64&hash=user%0A" + locked ).getWidth() );
        assertEquals( 32, image( icon + "32&hash=group%0A" + team ).getWidth() );
        assertEquals( 96, image( icon + "64&hash=group%0A" + team ).getWidth() );
        assertEquals( 96, image( icon + "96&type=deleted" ).getWidth() );
        // A known language icon key at size 24 comes back 24 wide, and an unknown key comes back
        // 16 wide.
        assertEquals( 24, image( "userandgroups.valueicon?fieldKey=language&iconKey=de&size=24" ).getWidth() );
        assertEquals( 16, image( "userandgroups.valueicon?fieldKey=language&iconKey=nolanguage&size=24" ).getWidth() );
    }

    @Test
    public void predefineSystemLogin() {
        GUID user = user( "predefine12", UserAccountType.Standard );
        // With a userId the system login is added to that account's login settings and described
        // in the answer.
        JsonObject login = call( "usersandgroupsmanager_predefinesystemlogin", "{\"name\":\"newlogin12\",\"userId\":\"" + user + "\"}", "admin" )
                        .getAsJsonObject( "loginDescription" );
        assertEquals( "newlogin12", login.get( "loginID" ).getAsString() );
        assertTrue( USERS.getUserAccount( user ).getLoginSettings().contains( new LoginSettings( "system", "newlogin12", null ) ) );
        // The active account count taken here proves that the call without a userId only describes
        // the login and creates no account.
        int accounts = USERS.getActiveIndexCount();
        login = call( "usersandgroupsmanager_predefinesystemlogin", "{\"name\":\"unsaved12\"}", "admin" ).getAsJsonObject( "loginDescription" );
        assertEquals( "unsaved12", login.get( "loginID" ).getAsString() );
        assertNull( USERS.findActiveUserAccount( "system", "unsaved12" ) );
        assertEquals( accounts, USERS.getActiveIndexCount() );
        // A blank name is refused with the no-login-name message, and the name of an existing
        // login, admin, is refused as already assigned.
        assertEquals( msg( "usersandgroupsmanager.predefineSystemLogin.nologinname" ),
                      refused( "usersandgroupsmanager_predefinesystemlogin", "{\"name\":\" \",\"userId\":\"" + user + "\"}", "admin" ) );
        assertEquals( msg( "usersandgroupsmanager.predefineSystemLogin.alreadyassigned" ),
                      refused( "usersandgroupsmanager_predefinesystemlogin", "{\"name\":\"admin\",\"userId\":\"" + user + "\"}", "admin" ) );
    }

    @Test
    public void executeCustomAction() {
        GUID user = user( "custom13", UserAccountType.Standard );
        // The action stays registered after the test. isAvailable returns true for every account,
        // so the details of any account list it.
        ServerPluginManager.getInstance().register( CustomUserAction.class, new CustomUserAction() {
            @Override
            public String getActionKey() {
                return "resetnote";
            }

            @Override
            public String getActionLabel() {
                return "Reset note";
            }

            @Override
            public boolean isAvailable( UserAccount account ) {
                return true;
            }

            @Override
            public void performUserAction( UserAccount account ) {
                MutableUserData note = new MutableUserData();
                // The note includes the display name of the current account during the call, so
                // the last check shows the action ran as admin, the caller.
                note.put( UsersAndGroups.FIELD_NOTE, "reset by " + UserManager.getInstance().getCurrentUserAccount().getDisplayName() );
                USERS.updateUserData( account.getID(), note );
            }
        } );
        JsonObject details = call( "usersandgroupsmanager_getuserorgroupdetails", "{\"hash\":" + hash( Type.user, user ) + "}", "admin" );
        // customActions maps each action key to its label.
        assertEquals( "{\"resetnote\":\"Reset note\"}", details.get( "customActions" ).toString() );
        call( "usersandgroupsmanager_executecustomaction", "{\"hash\":" + hash( Type.user, user ) + ",\"actionKey\":\"resetnote\"}", "admin" );
        assertEquals( "reset by " + USERS.findActiveUserAccount( "system", "admin" ).getDisplayName(), USERS.getUserAccount( user ).getValue( UsersAndGroups.FIELD_NOTE ) );
    }
}
