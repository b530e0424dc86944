// Stand-in of the host program's MembersGroupFieldDefinition (the host is not available; see README.md): the
// members of the groups of one group type, with their membership types; saving adds and removes members.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

public class MembersGroupFieldDefinition extends GroupFieldDefinition<Map<GUID, Set<String>>> {

    private final GroupType groupType;

    private final boolean readOnly;

    /**
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param groupType the type of the groups whose members are shown
     * @param displayType how the client shows the members
     * @param priority the sort priority in the panel
     */
    public MembersGroupFieldDefinition( String groupKey, GroupType groupType, String displayType, int priority ) {
        this( groupKey, groupType, displayType, priority, false );
    }

    /**
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param groupType the type of the groups whose members are shown
     * @param displayType how the client shows the members
     * @param priority the sort priority in the panel
     * @param readOnly true if the members are only shown and can not be changed here
     */
    public MembersGroupFieldDefinition( String groupKey, GroupType groupType, String displayType, int priority, boolean readOnly ) {
        super( groupKey, groupKey, displayType, priority );
        this.groupType = groupType;
        this.readOnly = readOnly;
    }

    @Override
    public String getLabel() {
        return MSG.getMsg( "field.members" );
    }

    /**
     * @return none: the members are no group field
     */
    @Override
    public Set<String> getAssociatedFieldKeys() {
        return Set.of();
    }

    /**
     * @return true for a new group and for the groups of this field's group type
     */
    @Override
    public boolean isAvailable( UserGroupInfo group ) {
        return group == null || groupType.equals( group.getType() );
    }

    /**
     * @return the members (user accounts) as objects with id, type, displayName and membershipTypes, ordered by
     *         display name; none for a new group; disabled if read-only
     */
    @Override
    public FieldValue<Map<GUID, Set<String>>> getFieldValue( UserGroupInfo group ) {
        List<MembershipEntry> entries = new ArrayList<>();
        if( group != null ) {
            for( GUID id : group.getMemberIDs() ) {
                UserAccount account = UserManager.getInstance().getUserAccount( id );
                if( account != null ) {
                    entries.add( new MembershipEntry( id, Type.user, account.getDisplayName(), toKeys( group.getMembershipTypes( id ) ) ) );
                }
            }
        }
        entries.sort( Comparator.comparing( MembershipEntry::displayName, Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ) ) );
        FieldValue<Map<GUID, Set<String>>> value = new FieldValue<>( new Json().toJson( entries ) );
        value.setEnabled( !readOnly );
        return value;
    }

    /**
     * @param value a JSON array of member IDs, or of objects with "id" and "membershipTypes"
     * @return the membership type keys by member ID
     */
    @Override
    public Map<GUID, Set<String>> convertFromString( String value ) {
        return parseMemberships( value );
    }

    /**
     * Every member must be an existing user account.
     */
    @Override
    public void validate( Object value ) {
        checkMemberships( value, id -> UserManager.getInstance().getUserAccount( id ) != null );
    }

    /**
     * Adds the members and types of the value that the group lacks and removes those it has beyond them.
     * @throws com.inet.usersandgroups.api.FieldValidationException if a membership type is unknown or the members
     *             are read-only and would change
     */
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData update, Object value ) {
        if( group != null && !groupType.equals( group.getType() ) ) {
            return;
        }
        Map<GUID, Set<MembershipType>> current = new HashMap<>();
        if( group != null ) {
            for( GUID id : group.getMemberIDs() ) {
                current.put( id, group.getMembershipTypes( id ) );
            }
        }
        Map<GUID, Set<MembershipType>> desired = new HashMap<>();
        if( value != null ) {
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() ) {
                desired.put( (GUID)entry.getKey(), toMembershipTypes( findGroupTypeDef( ServerPluginManager.getInstance(), groupType ), (Set<?>)entry.getValue() ) );
            }
        }
        Map<GUID, Set<MembershipType>> toAdd = new HashMap<>();
        Map<GUID, Set<MembershipType>> toRemove = new HashMap<>();
        diffMemberships( current, desired, toAdd, toRemove );
        if( readOnly && !(toAdd.isEmpty() && toRemove.isEmpty()) ) {
            throw invalidValue();
        }
        update.getMembersToAdd().putAll( toAdd );
        update.getMembersToRemove().putAll( toRemove );
    }
}
