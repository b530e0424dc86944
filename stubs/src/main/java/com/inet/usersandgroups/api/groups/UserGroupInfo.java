// Stand-in of the host program's UserGroupInfo (the host is not available; see README.md): an unchangeable
// picture of one group of the store.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Name, type, parent group, state, own members with their membership types, permissions and field values. The store
 * replaces the picture on every change. Every user is a member of the All Users group without being listed; its members
 * are read from the user store when asked.
 */
public final class UserGroupInfo {

    private final GUID id;

    private final String name;

    private final GroupType type;

    private final GUID parentID;

    private final boolean active;

    private final long lastModified;

    private final Set<Permission> permissions;

    private final Map<GUID, Set<MembershipType>> members;

    private final Map<UserGroupField<?>, Object> values;

    UserGroupInfo( GUID id, String name, GroupType type, GUID parentID, boolean active, long lastModified, Set<Permission> permissions,
                   Map<GUID, Set<MembershipType>> members, Map<UserGroupField<?>, Object> values ) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.parentID = parentID;
        this.active = active;
        this.lastModified = lastModified;
        this.permissions = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        Map<GUID, Set<MembershipType>> copy = new LinkedHashMap<>();
        members.forEach( ( member, types ) -> copy.put( member, Collections.unmodifiableSet( new LinkedHashSet<>( types ) ) ) );
        this.members = Collections.unmodifiableMap( copy );
        this.values = Collections.unmodifiableMap( new LinkedHashMap<>( values ) );
    }

    public GUID getID() {
        return id;
    }

    /**
     * @return the name, unique within the group type
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name; for the All Users group its localized name
     */
    public String getDisplayName() {
        return isAllUsersGroup() ? UsersAndGroups.MSG.getMsg( "group.allusers.name" ) : name;
    }

    public GroupType getType() {
        return type;
    }

    /**
     * @return the parent group, null for a group at the top
     */
    public GUID getParentID() {
        return parentID;
    }

    public boolean isActive() {
        return active;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return a new set of the permissions the group gives its members
     */
    public Set<Permission> getPermissions() {
        return new HashSet<>( permissions );
    }

    /**
     * @return a new set of the group's own members; for the All Users group every user account
     */
    public Set<GUID> getMemberIDs() {
        if( isAllUsersGroup() ) {
            Set<GUID> all = new LinkedHashSet<>();
            for( Iterator<GUID> ids = UserManager.getInstance().getIteratorOverUserAccountIDs(); ids.hasNext(); ) {
                all.add( ids.next() );
            }
            return all;
        }
        return new LinkedHashSet<>( members.keySet() );
    }

    /**
     * @param membershipType a membership type
     * @return a new set of the own members that have this membership type
     */
    public Set<GUID> getMemberIDs( MembershipType membershipType ) {
        Set<GUID> result = new LinkedHashSet<>();
        members.forEach( ( member, types ) -> {
            if( types.contains( membershipType ) ) {
                result.add( member );
            }
        } );
        return result;
    }

    /**
     * @param memberID a member
     * @return a new set of the member's membership types; empty if none or no member
     */
    public Set<MembershipType> getMembershipTypes( GUID memberID ) {
        return new LinkedHashSet<>( members.getOrDefault( memberID, Set.of() ) );
    }

    /**
     * @return a new set of the membership types the members have
     */
    public Set<MembershipType> getAllMembershipTypes() {
        Set<MembershipType> result = new LinkedHashSet<>();
        members.values().forEach( result::addAll );
        return result;
    }

    /**
     * @return whether the group has own members
     */
    public boolean hasMembers() {
        return !getMemberIDs().isEmpty();
    }

    /**
     * @param field a group field
     * @return the value, null if the group has none
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getValue( UserGroupField<T> field ) {
        return (T)values.get( field );
    }

    /**
     * @return a new set of the fields the group has a value for
     */
    @SuppressWarnings( "rawtypes" )
    public Set<UserGroupField> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }

    private boolean isAllUsersGroup() {
        return type == UsersAndGroups.GROUPTYPE_ALLUSERS;
    }

    Map<GUID, Set<MembershipType>> members() {
        return members;
    }

    Set<Permission> permissions() {
        return permissions;
    }

    Map<UserGroupField<?>, Object> values() {
        return values;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserGroupInfo && ((UserGroupInfo)obj).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
