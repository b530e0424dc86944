/*
 * Runs the group endpoints end to end through the helper Api and then checks the stored groups
 * directly in UserGroupManager, so each test proves that the store changed, not only that the
 * answer looked right. Before any test, a string-list field is linked to standard groups and
 * registered as a field definition, so requests can write and read the JSON key webapi.tags. The
 * first test takes a parent and a child group through create, list, search, read, patch and
 * delete. The second checks what a user with only the manager permission may see and do, and the
 * status and error code of each invalid admin request.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation;

import static com.inet.usersandgroups.UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.StringListGroupFieldDefinition;

/**
 * The groups of the web API, /api/usersandgroups/groups (GroupEndpoint).
 */
public class GroupEndpointTest {

    /**
     * The group store, read after the calls to confirm what the API changed.
     */
    private static final UserGroupManager GROUPS = UserGroupManager.getInstance();

    /** a field of the standard groups, as another plug-in brings one */
    private static final UserGroupField<List<String>> TAGS = new UserGroupField<>( "webapi.tags" ) {
    };

    /**
     * Runs once before all tests, so both tests can use webapi.tags on standard groups.
     */
    @BeforeAll
    public static void groupField() {
        FieldAndGroupTypeAssociationMap.associate( UsersAndGroups.GROUPTYPE_STANDARD, TAGS );
        DynamicExtensionManager.getInstance().register( FieldDefinition.class, new StringListGroupFieldDefinition( TAGS, "group.standard.general", 300 ) );
    }

    @Test
    public void listSearchReadCreateChangeDelete() {
        // The parent is created first so that its id can be given as parentId of the child, which
        // also sets its tag list at creation.
        GUID parent = Api.id( Api.ok( 201, "POST", "groups", "{'name':'Webapi parent','type':'standard'}" ) );
        GUID id = Api.id( Api.ok( 201, "POST", "groups", "{'name':'Webapi child','type':'standard','parentId':'" + parent + "','fields':{'webapi.tags':['a']}}" ) );
        assertEquals( parent, GROUPS.getGroup( id ).getParentID() );
        assertEquals( List.of( "a" ), GROUPS.getGroup( id ).getValue( TAGS ) );
        assertTrue( Api.ok( 200, "GET", "groups", null ).toString().contains( parent.toString() ) );
        // The query child matches "Webapi child" but not "Webapi parent"; the check looks for the
        // id property so that other text holding the id does not count.
        String found = Api.ok( 200, "GET", "groups?query=child", null ).toString();
        assertTrue( found.contains( "\"id\":\"" + id ), found );
        assertFalse( found.contains( "\"id\":\"" + parent ), found );

        // The permission is sent by its key and is stored as the matching constant.
        Api.ok( 200, "PATCH", "groups/" + id, "{'permissions':['usersandgroupsmanager']}" );
        assertEquals( Set.of( PERMISSION_USERS_AND_GROUPS_MANAGER ), GROUPS.getGroup( id ).getPermissions() );
        // Reading the group back gives the field as a JSON array and the permission by its key.
        JsonObject group = Api.ok( 200, "GET", "groups/" + id, null ).getAsJsonObject();
        assertEquals( "[\"a\"]", group.getAsJsonObject( "fields" ).get( "webapi.tags" ).toString() );
        assertEquals( "[\"usersandgroupsmanager\"]", group.get( "permissions" ).toString() );

        // Name and fields are changed in separate requests; a body that combines name and
        // permissions is refused in the other test.
        Api.ok( 200, "PATCH", "groups/" + id, "{'name':'Webapi renamed'}" );
        assertEquals( "Webapi renamed", GROUPS.getGroup( id ).getName() );
        Api.ok( 200, "PATCH", "groups/" + id, "{'fields':{'webapi.tags':['b','c']}}" );
        assertEquals( List.of( "b", "c" ), GROUPS.getGroup( id ).getValue( TAGS ) );

        // A 204 answer has no body, so ok returns null here; afterwards the store no longer knows
        // the id.
        Api.ok( 204, "DELETE", "groups/" + id, null );
        assertNull( GROUPS.getGroup( id ) );
    }

    @Test
    public void refusalsAndErrorCodes() {
        // reader has only the manager permission, which is enough to read groups but not to change
        // them.
        Api.user( "reader", PERMISSION_USERS_AND_GROUPS_MANAGER );
        String group = "groups/" + Api.id( Api.ok( 201, "POST", "groups", "{'name':'Webapi rules','type':'standard'}" ) );
        // As admin, a permission is put on the group; reader then sees an empty permissions list,
        // so permissions are hidden from reader.
        Api.ok( 200, "PATCH", group, "{'permissions':['configuration']}" );
        assertEquals( "[]", Api.send( "GET", group, null, "reader" ).json().getAsJsonObject().get( "permissions" ).toString() );
        Api.error( 403, "groups_write_forbidden", "POST", "groups", "{'name':'x','type':'standard'}", "reader" );
        Api.error( 403, "groups_write_forbidden", "DELETE", group, null, "reader" );

        // Each admin request below fails for one reason: an unknown type, permissions given at
        // creation, a parent that does not exist, two kinds of change in one PATCH, an unknown
        // field, or removing the built-in all-users group.
        Api.error( 400, "unsupported_group_type", "POST", "groups", "{'name':'x','type':'nosuchtype'}", "admin" );
        Api.error( 409, "group_create_permissions_unsupported", "POST", "groups", "{'name':'x','type':'standard','permissions':['configuration']}", "admin" );
        Api.error( 400, "group_parent_not_found", "POST", "groups", "{'name':'x','type':'standard','parentId':'nosuchgroup'}", "admin" );
        Api.error( 409, "group_multiple_mutations", "PATCH", group, "{'name':'y','permissions':[]}", "admin" );
        Api.error( 400, "unknown_group_field", "PATCH", group, "{'fields':{'nosuchfield':1}}", "admin" );
        Api.error( 409, "group_removal_forbidden", "DELETE", "groups/" + UsersAndGroups.GROUP_ALLUSERS, null, "admin" );
    }
}
