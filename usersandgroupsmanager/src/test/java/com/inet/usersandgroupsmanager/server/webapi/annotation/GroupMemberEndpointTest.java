/*
 * Runs the member endpoints of a group through the helper Api and compares the membership types
 * stored in UserGroupManager. The first test adds a user with one type, replaces the set of types
 * by PATCH twice and removes the member. The second registers a group type project whose only
 * membership type is Owner and checks that this key comes back with its capital letter. The third
 * checks the status and error code of each refused request.
 */
package com.inet.usersandgroupsmanager.server.webapi.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * The members of a group in the web API, /api/usersandgroups/groups/{groupId}/members (GroupMemberEndpoint).
 */
public class GroupMemberEndpointTest {

    /** membership types of the standard groups */
    private static final MembershipType LEADER = new MembershipType( "leader", UsersAndGroups.MSG );

    /**
     * Together with LEADER, the expected content of the stored sets of membership types.
     */
    private static final MembershipType DEPUTY = new MembershipType( "deputy", UsersAndGroups.MSG );

    /**
     * The group store, read to confirm what the calls changed.
     */
    private static final UserGroupManager GROUPS = UserGroupManager.getInstance();

    @Test
    public void listAddChangeRemove() {
        // A user with no extra permissions, needed only as a member.
        GUID user = Api.user( "member" );
        GUID group = Api.id( Api.ok( 201, "POST", "groups", "{'name':'Webapi team','type':'standard'}" ) );
        String members = "groups/" + group + "/members";
        // Sent as Leader but stored as LEADER and listed as leader, so the type is matched without
        // regard to case here.
        Api.ok( 201, "POST", members, "{'userId':'" + user + "','membershipTypes':['Leader']}" );
        assertEquals( Set.of( LEADER ), GROUPS.getGroup( group ).getMembershipTypes( user ) );
        assertEquals( "[{\"userId\":\"" + user + "\",\"membershipTypes\":[\"leader\"]}]", Api.ok( 200, "GET", members, null ).toString() );

        // PATCH replaces the whole set: deputy with leader gives both, and deputy alone then drops
        // leader.
        Api.ok( 200, "PATCH", members + "/" + user, "{'membershipTypes':['deputy','leader']}" );
        assertEquals( Set.of( LEADER, DEPUTY ), GROUPS.getGroup( group ).getMembershipTypes( user ) );
        Api.ok( 200, "PATCH", members + "/" + user, "{'membershipTypes':['deputy']}" );
        assertEquals( Set.of( DEPUTY ), GROUPS.getGroup( group ).getMembershipTypes( user ) );

        // After removal the user id is gone from the member ids.
        Api.ok( 204, "DELETE", members + "/" + user, null );
        assertFalse( GROUPS.getGroup( group ).getMemberIDs().contains( user ) );
    }

    @Test
    public void membershipTypeKeysAsRead() {
        // A key with a capital letter, unlike the lower-case keys of the standard groups.
        MembershipType owner = new MembershipType( "Owner", UsersAndGroups.MSG );
        // Registers the group type project with owner as its only membership type, so groups of
        // type project can be created.
        ServerPluginManager.getInstance().register( GroupTypeDef.class, new GroupTypeDef( GroupType.of( "project" ), UsersAndGroups.MSG, 500, Set.of( owner ),
                                                                                          new MemberToTypeCardinality( 0, 1 ), 1, true, false ) );
        GUID user = Api.user( "owner" );
        String members = "groups/" + Api.id( Api.ok( 201, "POST", "groups", "{'name':'Webapi project','type':'project'}" ) ) + "/members";
        Api.ok( 201, "POST", members, "{'userId':'" + user + "','membershipTypes':['Owner']}" );
        // The listing keeps Owner as registered rather than lower-casing it.
        assertEquals( "[{\"userId\":\"" + user + "\",\"membershipTypes\":[\"Owner\"]}]", Api.ok( 200, "GET", members, null ).toString() );
    }

    @Test
    public void refusalsAndErrorCodes() {
        // reader has only the manager permission and is refused even a GET of the member list.
        GUID user = Api.user( "reader", UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        String members = "groups/" + Api.id( Api.ok( 201, "POST", "groups", "{'name':'Webapi rules','type':'standard'}" ) ) + "/members";
        Api.error( 403, "groups_write_forbidden", "GET", members, null, "reader" );
        // An unknown group, and a user who is not yet a member, both give 404 not_found.
        Api.error( 404, "not_found", "GET", "groups/nosuchgroup/members", null, "admin" );
        Api.error( 404, "not_found", "GET", members + "/" + user, null, "admin" );
        // An unknown user, an unknown membership type and a null list of types are each refused
        // with their own code.
        Api.error( 400, "group_member_not_found", "POST", members, "{'userId':'nosuchuser','membershipTypes':[]}", "admin" );
        Api.error( 400, "group_membership_type_invalid", "POST", members, "{'userId':'" + user + "','membershipTypes':['nosuchtype']}", "admin" );
        Api.error( 400, "group_membership_types_required", "POST", members, "{'userId':'" + user + "','membershipTypes':null}", "admin" );
        // An empty list of types is accepted, so adding the same user a second time is refused as
        // a duplicate.
        Api.ok( 201, "POST", members, "{'userId':'" + user + "','membershipTypes':[]}" );
        Api.error( 409, "group_member_exists", "POST", members, "{'userId':'" + user + "','membershipTypes':[]}", "admin" );
        // A member cannot be moved to another user by PATCH; the other user is created within the
        // call.
        Api.error( 409, "group_member_identity_immutable", "PATCH", members + "/" + user, "{'userId':'" + Api.user( "other" ) + "'}", "admin" );
        // The members of the built-in all-users group cannot be edited, even by admin.
        Api.error( 409, "group_membership_editing_forbidden", "POST", "groups/" + UsersAndGroups.GROUP_ALLUSERS + "/members", "{'userId':'" + user + "','membershipTypes':[]}", "admin" );
    }
}
