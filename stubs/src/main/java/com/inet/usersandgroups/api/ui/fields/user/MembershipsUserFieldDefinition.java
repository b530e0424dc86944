// Stand-in of the host program's MembershipsUserFieldDefinition (the host is not available; see README.md): the
// groups a user account belongs to, with the membership types; saving adds and removes memberships.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

public class MembershipsUserFieldDefinition extends UserFieldDefinition<Map<GUID, Set<String>>> {

    private final GroupType groupType;

    private final String labelKey;

    private final ServerPluginManager spm;

    /**
     * The memberships in the groups of all types but the all-users type, whose membership is implicit.
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param displayType how the client shows the memberships
     * @param priority the sort priority in the panel
     * @param spm the plug-in manager that holds the group type definitions
     */
    public MembershipsUserFieldDefinition( String groupKey, String displayType, int priority, ServerPluginManager spm ) {
        this( groupKey, displayType, null, "memberships", priority, spm );
    }

    /**
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param displayType how the client shows the memberships
     * @param groupType the type of the groups shown; null for all types but the all-users type
     * @param labelKey the key of the field's label
     * @param priority the sort priority in the panel
     */
    public MembershipsUserFieldDefinition( String groupKey, String displayType, GroupType groupType, String labelKey, int priority ) {
        this( groupKey, displayType, groupType, labelKey, priority, ServerPluginManager.getInstance() );
    }

    private MembershipsUserFieldDefinition( String groupKey, String displayType, GroupType groupType, String labelKey, int priority, ServerPluginManager spm ) {
        super( groupKey, groupKey, displayType, priority );
        this.groupType = groupType;
        this.labelKey = labelKey;
        this.spm = spm;
    }

    @Override
    public String getLabel() {
        return MSG.getMsg( "field." + labelKey );
    }

    /**
     * @return the account's own memberships (not inherited ones) in the groups of this field as objects with id, type, displayName and
     *         membershipTypes, ordered by display name; none for a new account
     */
    @Override
    public FieldValue<Map<GUID, Set<String>>> getFieldValue( UserAccount account ) {
        List<MembershipEntry> entries = new ArrayList<>();
        if( account != null ) {
            List<UserGroupInfo> groups = new ArrayList<>( UserGroupManager.getInstance().getGroupsForUser( account.getID(), false, false ) );
            groups.removeIf( group -> !isShown( group ) );
            groups.sort( Comparator.comparing( UserGroupInfo::getDisplayName, Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ) ) );
            for( UserGroupInfo group : groups ) {
                entries.add( new MembershipEntry( group.getID(), Type.group, group.getDisplayName(), toKeys( group.getMembershipTypes( account.getID() ) ) ) );
            }
        }
        return new FieldValue<>( new Json().toJson( entries ) );
    }

    /**
     * @param value a JSON array of group IDs, or of objects with "id" and "membershipTypes"
     * @return the membership type keys by group ID
     */
    @Override
    public Map<GUID, Set<String>> convertFromString( String value ) {
        return parseMemberships( value );
    }

    /**
     * Every group must exist and be one of this field's groups.
     */
    @Override
    public void validate( Object value ) {
        checkMemberships( value, id -> {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( id );
            return group != null && isShown( group );
        } );
    }

    /**
     * Adds the memberships and types of the value that the account lacks and removes those it has beyond them.
     * @throws com.inet.usersandgroups.api.FieldValidationException if a membership type is unknown or a changed
     *             group's type prevents membership editing
     */
    @Override
    public void save( UserAccount account, UserUpdateData update, Object value ) {
        UserGroupManager manager = UserGroupManager.getInstance();
        Map<GUID, Set<MembershipType>> current = new HashMap<>();
        if( account != null ) {
            for( UserGroupInfo group : manager.getGroupsForUser( account.getID(), false, false ) ) {
                if( isShown( group ) ) {
                    current.put( group.getID(), group.getMembershipTypes( account.getID() ) );
                }
            }
        }
        Map<GUID, Set<MembershipType>> desired = new HashMap<>();
        if( value != null ) {
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() ) {
                UserGroupInfo group = manager.getGroup( (GUID)entry.getKey() );
                if( group == null || !isShown( group ) ) {
                    throw invalidValue();
                }
                desired.put( group.getID(), toMembershipTypes( findGroupTypeDef( spm, group.getType() ), (Set<?>)entry.getValue() ) );
            }
        }
        Map<GUID, Set<MembershipType>> toAdd = new HashMap<>();
        Map<GUID, Set<MembershipType>> toRemove = new HashMap<>();
        diffMemberships( current, desired, toAdd, toRemove );
        Set<GUID> changed = new HashSet<>( toAdd.keySet() );
        changed.addAll( toRemove.keySet() );
        for( GUID id : changed ) {
            GroupTypeDef def = findGroupTypeDef( spm, manager.getGroup( id ).getType() );
            if( def != null && def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) ) {
                throw invalidValue();
            }
        }
        update.getGroupsToAddUserTo().putAll( toAdd );
        update.getGroupsToRemoveUserFrom().putAll( toRemove );
    }

    private boolean isShown( UserGroupInfo group ) {
        if( groupType == null ) {
            return !UsersAndGroups.GROUPTYPE_ALLUSERS.equals( group.getType() );
        }
        return groupType.equals( group.getType() );
    }
}
