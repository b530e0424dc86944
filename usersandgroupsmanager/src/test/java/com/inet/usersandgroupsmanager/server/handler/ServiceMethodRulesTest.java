/*
 * Puts accounts and groups into the store of the running host with TestHost.user and Calls.group,
 * then calls the service methods over HTTP as different logins. A refusal is checked by its
 * message text, since Calls.refused asserts status 400. Where a refusal would have changed data,
 * the store is read again to prove nothing changed. Every test creates accounts and groups under
 * its own names because the store lives as long as the host and is shared with the other test
 * classes. The three plug-in settings are set back to null in finally.
 */
package com.inet.usersandgroupsmanager.server.handler;

import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN;
import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS;
import static com.inet.usersandgroupsmanager.server.handler.Calls.call;
import static com.inet.usersandgroupsmanager.server.handler.Calls.group;
import static com.inet.usersandgroupsmanager.server.handler.Calls.hash;
import static com.inet.usersandgroupsmanager.server.handler.Calls.msg;
import static com.inet.usersandgroupsmanager.server.handler.Calls.refused;
import static com.inet.usersandgroupsmanager.TestHost.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.inet.config.ConfigKey;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.TestHost;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

/**
 * The rules the service methods rest on: who may do what, the three settings of the plug-in and the filters of the list.
 */
public class ServiceMethodRulesTest {

    /**
     * The same UserManager singleton the host uses, so the tests can read and change the store
     * directly between HTTP calls.
     */
    private static final UserManager USERS = UserManager.getInstance();

    @Test
    public void permissionRefusals() {
        // other is only a target and plain holds no permission. manager holds the manager
        // permission alone, and creator adds create-users to it. The refusals below walk up this
        // ladder of rights.
        GUID other = user( "other", UserAccountType.Standard );
        GUID plain = user( "plain", UserAccountType.Standard );
        user( "manager", UserAccountType.Standard, PERMISSION_USERS_AND_GROUPS_MANAGER );
        user( "creator", UserAccountType.Standard, PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
        GUID team = group( "Rules", UsersAndGroups.GROUPTYPE_STANDARD, null, Set.of() );
        // This request body names other's account as {"hash":{"type":"user","id":...}}, and
        // several methods below reuse it.
        String otherHash = "{\"hash\":" + hash( Type.user, other ) + "}";

        // With a null login TestHost sends no Authorization header, and both a list call and an
        // action call get the not-logged-in message.
        assertEquals( msg( "usersandgroupsmanager.notloggedin" ), refused( "usersandgroupsmanager_getusersandgroups", "{}", null ) );
        assertEquals( msg( "usersandgroupsmanager.notloggedin" ), refused( "usersandgroupsmanager_deactivate", otherHash, null ) );
        // plain lacks the manager permission, so listing is refused with the no-permission
        // message. Reading another account's details is refused with a different message, access
        // denied.
        assertEquals( msg( "usersandgroupsmanager.nopermission" ), refused( "usersandgroupsmanager_getusersandgroups", "{}", "plain" ) );
        assertEquals( msg( "usersandgroupsmanager.accessdenied" ), refused( "usersandgroupsmanager_getuserorgroupdetails", otherHash, "plain" ) );
        // A manager without the admin or create-users permission may neither deactivate nor delete
        // another standard account.
        for( String method : List.of( "deactivate", "delete" ) ) {
            assertEquals( msg( "usersandgroupsmanager.actionnotallowed" ), refused( "usersandgroupsmanager_" + method, otherHash, "manager" ) );
        }
        // For these four methods the manager gets the user-not-found message, although the account
        // exists.
        for( String method : List.of( "lock", "unlock", "reactivate", "effectivepermissions" ) ) {
            assertEquals( msg( "usersandgroupsmanager.notfound.user" ), refused( "usersandgroupsmanager_" + method, otherHash, "manager" ) );
        }
        // creator may not rename a group. The message equals the one an AccessDeniedException for
        // the admin permission carries.
        assertEquals( new AccessDeniedException( PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ).getMessage(),
                      refused( "usersandgroupsmanager_save", "{\"hash\":" + hash( Type.group, team ) + ",\"values\":{\"name\":\"Renamed\"}}", "creator" ) );
        // creator tries to put other into team through the default group members field. This
        // answer is 403 rather than 400, so it goes through TestHost.post instead of
        // Calls.refused, and the group must still have no members afterwards.
        TestHost.Response response = TestHost.post( "/usersandgroups/usersandgroupsmanager_save", "{\"hash\":" + hash( Type.user, other )
                                                    + ",\"values\":{\"user.defaultgroupmembers\":\"[\\\"" + team + "\\\"]\"}}", "creator" );
        assertEquals( 403, response.status() );
        assertEquals( Set.of(), UserGroupManager.getInstance().getGroup( team ).getMemberIDs() );
        // boss holds the admin permission that creator lacks, so creator may not change boss's
        // last name even though creator holds create-users.
        GUID boss = user( "boss", UserAccountType.Standard, PERMISSION_USERS_AND_GROUPS_MANAGER, PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
        assertEquals( msg( "usersandgroupsmanager.error.userwithhigherpermissioncannotbechanged" ),
                      refused( "usersandgroupsmanager_save", "{\"hash\":" + hash( Type.user, boss ) + ",\"values\":{\"lastname\":\"Demoted\"}}", "creator" ) );
        // A createGrouping in the body makes save a create request. plain lacks create-users, so
        // it is refused even though the hash names plain's own account.
        assertEquals( new AccessDeniedException( PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS ).getMessage(),
                      refused( "usersandgroupsmanager_save", "{\"hash\":" + hash( Type.user, plain ) + ",\"createGrouping\":{\"type\":\"user\",\"key\":\"Standard\"},\"values\":{}}", "plain" ) );
        // plain tries to give other the system login "takeover". After the refusal no active
        // account has that login, and other is still active.
        assertEquals( msg( "usersandgroupsmanager.actionnotallowed" ),
                      refused( "usersandgroupsmanager_predefinesystemlogin", "{\"userId\":\"" + other + "\",\"name\":\"takeover\"}", "plain" ) );
        assertNull( USERS.findActiveUserAccount( "system", "takeover" ) );
        assertTrue( USERS.getUserAccount( other ).isActive() );
    }

    @Test
    public void moreAfterTheLimit() {
        // Both accounts match the search term "pinactive" and are set inactive right after they
        // are created.
        for( String name : List.of( "pinactive1", "pinactive2" ) ) {
            USERS.setUserAccountInactive( user( name, UserAccountType.Standard ) );
        }
        // the limit cuts the last batch, the inactive users: the rest is still more to ask for
        JsonObject list = call( "usersandgroupsmanager_getusersandgroups", "{\"searchTerm\":\"pinactive\",\"targetSize\":1,\"silentRequest\":true}", "admin" );
        // Two entries come back for a target size of one. Entries without an id are grouping
        // headers, as the filters test below shows. silentRequest leaves the stored last filter
        // alone, which ServiceMethodsTest.getUsersAndGroups checks.
        assertEquals( 2, list.getAsJsonArray( "orderedList" ).size() );
        assertTrue( list.get( "hasMore" ).getAsBoolean() );
    }

    @Test
    public void settings() {
        // These are the three settings the test switches. All three are cleared in finally
        // whatever fails in between.
        ConfigKey deleteUsers = UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER;
        ConfigKey deactivateSelf = UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF;
        ConfigKey deleteSelf = UsersAndGroupsManagerServerPlugin.CONFIGKEY_USER_CAN_DELETE_THEMSELF;
        GUID victim = user( "victim", UserAccountType.Standard );
        GUID self = user( "self", UserAccountType.Standard );
        GUID team = group( "Settings", UsersAndGroups.GROUPTYPE_STANDARD, null, Set.of() );
        String selfHash = "{\"hash\":" + hash( Type.user, self ) + "}";
        try {
            // All three settings start off, so deleting users and a user deactivating or deleting
            // themself are all forbidden here.
            deleteUsers.setValue( "false" );
            deactivateSelf.setValue( "false" );
            deleteSelf.setValue( "false" );
            // With user deletion off, even the administrator is refused deleting an account, and
            // init data reports userDeletionAllowed as false.
            assertEquals( msg( "usersandgroupsmanager.actionnotallowed" ),
                          refused( "usersandgroupsmanager_delete", "{\"hash\":" + hash( Type.user, victim ) + "}", "admin" ) );
            assertFalse( call( "usersandgroupsmanager_initdata", "{}", "admin" ).get( "userDeletionAllowed" ).getAsBoolean() );
            // Group deletion does not depend on this setting: the group is deleted and is then
            // gone from the store.
            call( "usersandgroupsmanager_delete", "{\"hash\":" + hash( Type.group, team ) + "}", "admin" );
            assertNull( UserGroupManager.getInstance().getGroup( team ) );
            assertEquals( msg( "usersandgroupsmanager.actionnotallowed" ), refused( "usersandgroupsmanager_deactivate", selfHash, "self" ) );
            assertEquals( msg( "usersandgroupsmanager.actionnotallowed" ), refused( "usersandgroupsmanager_delete", selfHash, "self" ) );
            // The first field of the account-settings panel in one's own details has an empty JSON
            // array as its value while both self actions are off.
            JsonObject own = call( "usersandgroupsmanager_getuserorgroupdetails", selfHash, "self" );
            assertEquals( "[]", own.getAsJsonObject( "fields" ).getAsJsonArray( "user.accountsettings" ).get( 0 ).getAsJsonObject()
                                   .getAsJsonObject( "fieldValue" ).get( "value" ).getAsString() );

            // The deactivate-self setting alone is enough for the account to deactivate itself. It
            // is then set active again directly through UserManager before the next call as self.
            deactivateSelf.setValue( "true" );
            call( "usersandgroupsmanager_deactivate", selfHash, "self" );
            assertFalse( USERS.getUserAccount( self ).isActive() );
            USERS.setUserAccountActive( self );
            // Both delete settings are on for the self-deletion, so this test does not show
            // whether either one alone would be enough.
            deleteUsers.setValue( "true" );
            deleteSelf.setValue( "true" );
            call( "usersandgroupsmanager_delete", selfHash, "self" );
            assertNull( USERS.getUserAccount( self ) );
        } finally {
            // A null value clears each key, so later tests see each key's default again.
            deleteUsers.setValue( null );
            deactivateSelf.setValue( null );
            deleteSelf.setValue( null );
        }
    }

    @Test
    public void filters() {
        Map<String, GUID> users = new LinkedHashMap<>();
        for( String name : List.of( "fstandard", "fguest", "flocked", "finactive" ) ) {
            // Only fguest is a Guest account. fadmin is created next as an Administrator.
            users.put( name, user( name, name.equals( "fguest" ) ? UserAccountType.Guest : UserAccountType.Standard ) );
        }
        users.put( "fadmin", user( "fadmin", UserAccountType.Administrator ) );
        // flocked gets a blocking notice and is set inactive, while finactive is only set
        // inactive. The expected lists tell them apart: flocked appears under lockeduseronly and
        // finactive under deactivateduseronly.
        MutableUserData notice = new MutableUserData();
        notice.put( UsersAndGroups.FIELD_BLOCKINGNOTICE, "locked" );
        USERS.updateUserData( users.get( "flocked" ), notice );
        USERS.setUserAccountInactive( users.get( "flocked" ) );
        USERS.setUserAccountInactive( users.get( "finactive" ) );
        group( "fgroup", UsersAndGroups.GROUPTYPE_STANDARD, null, Set.of() );
        group( "fadmins", UsersAndGroups.GROUPTYPE_ADMIN, null, Set.of() );
        group( "fauth", UsersAndGroups.GROUPTYPE_AUTH, null, Set.of() );
        // fold is created and deactivated at once, so it shows under allgroups and
        // deactivatedgrouponly but not under activegrouponly.
        UserGroupManager.getInstance().deactivateGroup( group( "fold", UsersAndGroups.GROUPTYPE_STANDARD, null, Set.of() ), false );

        // These are the expected display names for each filter, in list order; the toString of a
        // LinkedHashSet keeps that order. Users come as active standard, administrator, guest,
        // then locked, then inactive. Groups come as admin, standard, authentication, then
        // inactive. activeuserandgroups lists the groups before the users.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put( "allusers", "[fstandard, fadmin, fguest, flocked, finactive]" );
        expected.put( "administratorusers", "[fadmin]" );
        expected.put( "standardusers", "[fstandard, flocked, finactive]" );
        expected.put( "guestusers", "[fguest]" );
        expected.put( "activeuseronly", "[fstandard, fadmin, fguest]" );
        expected.put( "lockeduseronly", "[flocked]" );
        expected.put( "deactivateduseronly", "[finactive]" );
        expected.put( "allgroups", "[fadmins, fgroup, fauth, fold]" );
        expected.put( "administratorgroups", "[fadmins]" );
        expected.put( "standardgroups", "[fgroup]" );
        expected.put( "authenticationgroups", "[fauth]" );
        expected.put( "activegrouponly", "[fadmins, fgroup, fauth]" );
        expected.put( "deactivatedgrouponly", "[fold]" );
        expected.put( "activeuserandgroups", "[fadmins, fgroup, fauth, fstandard, fadmin, fguest]" );
        expected.forEach( ( filter, names ) -> {
            // Each filter is sent as the filter member with a target size of 100, so all matching
            // entries come back at once.
            JsonObject list = call( "usersandgroupsmanager_getusersandgroups", "{\"searchTerm\":\"f\",\"targetSize\":100,\"filter\":\"" + filter + "\"}", "admin" );
            Set<String> listed = new LinkedHashSet<>();
            // Grouping headers carry no id and are skipped. For each hash the display name is
            // looked up in details under type, a newline and id.
            list.getAsJsonArray( "orderedList" ).forEach( hash -> {
                JsonObject h = hash.getAsJsonObject();
                if( h.has( "id" ) ) {
                    listed.add( list.getAsJsonObject( "details" ).getAsJsonObject( h.get( "type" ).getAsString() + "\n" + h.get( "id" ).getAsString() )
                                    .get( "displayName" ).getAsString() );
                }
            } );
            // The filter id is passed as the assertion message so a failure names the filter.
            assertEquals( names, listed.toString(), filter );
        } );
        for( String filter : List.of( "standardgroups", "administratorgroups", "authenticationgroups" ) ) {
            // an entry of a group that no longer exists is dropped
            List<SearchResultEntry<GUID>> entries = new ArrayList<>( List.of( new SearchResultEntry<>( GUID.generateNew(), "gone", "" ) ) );
            // filterEntries only gets an iterator, so it must remove the entry of the unknown
            // group through that iterator. The ArrayList copy makes the list mutable for this,
            // which a bare List.of would not be.
            ServerPluginManager.getInstance().getSingleInstanceByName( UserOrGroupFilter.class, filter, false ).filterEntries( entries.iterator(), Type.group );
            assertEquals( List.of(), entries, filter );
        }
    }
}
