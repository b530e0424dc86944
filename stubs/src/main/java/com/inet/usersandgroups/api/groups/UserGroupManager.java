// Stand-in of the host program's UserGroupManager (the host is not available; see README.md): the in-memory store
// of the groups.
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef.GroupTypeRestrictions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.groups.search.SearchTagGroupActive;

/**
 * A tree of groups per group type, with their members, permissions and field values, and the search engine of the
 * groups. Nothing is persisted.
 */
public class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private final Map<GUID, UserGroupInfo> groups = new LinkedHashMap<>();

    private final IndexSearchEngine<GUID> searchEngine;

    private UserGroupManager() {
        List<SearchTag> tags = new ArrayList<>();
        tags.add( new SearchTag( "groupname", true, true ) );
        tags.add( new SearchTag( "grouptype", true, false ) );
        tags.add( new SearchTagGroupActive() );
        searchEngine = new IndexSearchEngine<>( tags, this::groupIDs, this::index );
        // a deleted account leaves its groups
        UserManager.getInstance().registerListener( new UserEventAdapter() {
            @Override
            public void userAccountDeleted( UserAccount userAccount ) {
                removeMemberEverywhere( userAccount.getID() );
            }
        } );
    }

    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the same store as getInstance
     */
    public static UserGroupManager getRecoveryEnabledInstance() {
        return INSTANCE;
    }

    private synchronized List<GUID> groupIDs() {
        return new ArrayList<>( groups.keySet() );
    }

    /**
     * The tag "groupname" holds the name, the display name and the id, so a group is also found by its id.
     */
    private IndexSearchEngine.IndexEntry index( GUID id ) {
        UserGroupInfo group = getGroup( id );
        if( group == null ) {
            return null;
        }
        GroupTypeDef definition = findDefinition( group.getType() );
        IndexSearchEngine.IndexEntry entry = new IndexSearchEngine.IndexEntry( group.getDisplayName(),
                                                                               definition != null ? definition.getDisplayName() : group.getType().getName() );
        entry.add( "groupname", group.getName() );
        if( !group.getDisplayName().equals( group.getName() ) ) {
            entry.add( "groupname", group.getDisplayName() );
        }
        entry.add( "groupname", id.toString() );
        entry.add( "grouptype", group.getType().getName() );
        entry.add( "active", SearchTagGroupActive.valueAsString( group.isActive() ) );
        return entry;
    }

    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * @param searchText a search text, see TextSearchCommandBuilder
     * @param conditions further conditions every hit must match
     * @param sortTags tag keys to order by before the display name
     * @param maxCount the most hits
     * @param searchID names the search
     * @return the matching groups
     */
    public SearchResult<GUID> search( String searchText, List<? extends SearchCondition> conditions, List<String> sortTags, int maxCount, SearchID searchID ) {
        return searchEngine.search( searchText, conditions, sortTags, maxCount, searchID, null, null );
    }

    /**
     * Like the other search, but the plain words of the text match only the given tags, and only the given
     * "key:value" words are recognized.
     */
    public SearchResult<GUID> search( String searchText, List<? extends SearchCondition> conditions, List<String> sortTags, int maxCount, SearchID searchID,
                                      Set<SearchTag> textTags, List<TokenMatcher> tokenMatchers ) {
        return searchEngine.search( searchText, conditions, sortTags, maxCount, searchID, textTags, tokenMatchers );
    }

    /**
     * @param id a group id, may be null
     * @return the group, null if there is none of this id
     */
    public synchronized UserGroupInfo getGroup( GUID id ) {
        return id == null ? null : groups.get( id );
    }

    /**
     * @return a new set of the active groups
     */
    public synchronized Set<UserGroupInfo> getAllGroups() {
        Set<UserGroupInfo> result = new LinkedHashSet<>();
        for( UserGroupInfo group : groups.values() ) {
            if( group.isActive() ) {
                result.add( group );
            }
        }
        return result;
    }

    /**
     * @return a new set of all groups
     */
    public synchronized Set<UserGroupInfo> getAllGroupsIncludingDeactivated() {
        return new LinkedHashSet<>( groups.values() );
    }

    /**
     * @param key a field key
     * @return the group field of this key, null if none
     */
    public UserGroupField<?> getField( String key ) {
        return FieldAndGroupTypeAssociationMap.getField( key );
    }

    /**
     * @param userID a user account
     * @return the groups of the user, active or not: its own, those it belongs to by inheritance and the All
     *         Users group
     */
    public Set<UserGroupInfo> getGroupsForUser( GUID userID ) {
        return getGroupsForUser( userID, true, true );
    }

    /**
     * @param userID a user account
     * @param includeInherited whether to add the active groups without own members whose parent group the user
     *            belongs to, if their type inherits memberships
     * @param includeAllUsersGroup whether to add the All Users group
     * @return a new set of the groups of the user, active or not
     */
    public synchronized Set<UserGroupInfo> getGroupsForUser( GUID userID, boolean includeInherited, boolean includeAllUsersGroup ) {
        Set<UserGroupInfo> result = new LinkedHashSet<>();
        if( userID == null || UserManager.getInstance().getUserAccount( userID ) == null ) {
            return result;
        }
        for( UserGroupInfo group : groups.values() ) {
            if( group.members().containsKey( userID ) ) {
                result.add( group );
            }
        }
        if( includeInherited ) {
            boolean changed;
            do {
                changed = false;
                for( UserGroupInfo group : groups.values() ) {
                    UserGroupInfo parent = getGroup( group.getParentID() );
                    GroupTypeDef definition = findDefinition( group.getType() );
                    if( parent != null && result.contains( parent ) && !result.contains( group ) && group.isActive() && group.members().isEmpty()
                        && definition != null && definition.inheritsMembershipsFromParent() ) {
                        changed |= result.add( group );
                    }
                }
            } while( changed );
        }
        if( includeAllUsersGroup ) {
            UserGroupInfo allUsers = groups.get( UsersAndGroups.GROUP_ALLUSERS );
            if( allUsers != null ) {
                result.add( allUsers );
            }
        }
        return result;
    }

    /**
     * @param parentID the parent group, null for a group at the top
     * @param name the name, unique within the type
     * @param type the type; a GroupTypeDef of it must be registered that allows creation
     * @param data the field values
     * @return the id of the new, active group
     * @throws FieldValidationException if the name is invalid or taken
     * @throws IllegalArgumentException if the type or parent does not fit
     */
    public GUID createGroup( GUID parentID, String name, GroupType type, MutableUserGroupData data ) {
        GroupTypeDef definition = requireDefinition( type );
        if( definition.isRestrictedBy( GroupTypeRestrictions.PreventCreation ) ) {
            throw new IllegalArgumentException( "Groups of the type " + type + " cannot be created." );
        }
        GUID id = GUID.generateNew();
        createGroup( id, parentID, name, type, data );
        return id;
    }

    /**
     * Host-internal: creates a group of a given id, also of a type that prevents creation; the host makes its
     * own groups with it.
     * @param id the id
     * @param parentID the parent group, null for a group at the top
     * @param name the name, unique within the type
     * @param type the type; a GroupTypeDef of it must be registered
     * @param data the field values
     */
    public synchronized void createGroup( GUID id, GUID parentID, String name, GroupType type, MutableUserGroupData data ) {
        GroupTypeDef definition = requireDefinition( type );
        if( groups.containsKey( id ) ) {
            throw new IllegalArgumentException( "A group with the id " + id + " exists already." );
        }
        checkName( null, name, type );
        checkParent( id, parentID, type, definition );
        Map<UserGroupField<?>, Object> values = new LinkedHashMap<>();
        apply( values, data );
        groups.put( id, new UserGroupInfo( id, name, type, parentID, true, System.currentTimeMillis(), Set.of(), Map.of(), values ) );
    }

    /**
     * @param id the group
     * @param name the new name
     * @throws FieldValidationException if the name is invalid or taken
     */
    public synchronized void renameGroup( GUID id, String name ) {
        UserGroupInfo group = requireGroup( id );
        if( requireDefinition( group.getType() ).isRestrictedBy( GroupTypeRestrictions.PreventRenaming ) ) {
            throw new IllegalArgumentException( "Groups of the type " + group.getType() + " cannot be renamed." );
        }
        checkName( id, name, group.getType() );
        put( group, name, group.getParentID(), group.isActive(), group.permissions(), group.members(), group.values() );
    }

    /**
     * @param id the group
     * @param parentID the new parent group, null for the top; of the same type, not below the group itself
     */
    public synchronized void setParentGroup( GUID id, GUID parentID ) {
        UserGroupInfo group = requireGroup( id );
        checkParent( id, parentID, group.getType(), requireDefinition( group.getType() ) );
        put( group, group.getName(), parentID, group.isActive(), group.permissions(), group.members(), group.values() );
    }

    /**
     * @param id the group
     * @param data the values to write; a null value removes one
     * @throws com.inet.usersandgroups.api.FieldValidationException if a value does not fit its field
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public synchronized void updateGroupData( GUID id, MutableUserGroupData data ) {
        UserGroupInfo group = requireGroup( id );
        for( UserGroupField field : data.getIncludedFields() ) {
            field.validate( data.get( field ) );
        }
        Map<UserGroupField<?>, Object> values = new LinkedHashMap<>( group.values() );
        apply( values, data );
        put( group, group.getName(), group.getParentID(), group.isActive(), group.permissions(), group.members(), values );
    }

    /**
     * @param id the group
     * @param added the permissions to give the group
     * @param removed the permissions to take from the group
     */
    public synchronized void updateGroupPermissions( GUID id, Set<Permission> added, Set<Permission> removed ) {
        UserGroupInfo group = requireGroup( id );
        Set<Permission> permissions = new HashSet<>( group.permissions() );
        permissions.removeAll( removed );
        permissions.addAll( added );
        put( group, group.getName(), group.getParentID(), group.isActive(), permissions, group.members(), group.values() );
    }

    /**
     * @param id the group
     * @param added the user accounts to add, each with the membership types to give it
     * @param removed the user accounts to remove, each with the membership types to take; an empty set, or all
     *            the member's types, removes the member (removals are done before additions)
     * @throws IllegalArgumentException for the All Users group, an unknown account or a membership type the group
     *             type does not offer
     */
    public synchronized void updateGroupMembers( GUID id, Map<GUID, ? extends Set<MembershipType>> added, Map<GUID, ? extends Set<MembershipType>> removed ) {
        UserGroupInfo group = requireGroup( id );
        Map<GUID, Set<MembershipType>> members = new LinkedHashMap<>( group.members() );
        changeMembers( group, members, added, removed );
        put( group, group.getName(), group.getParentID(), group.isActive(), group.permissions(), members, group.values() );
    }

    /**
     * @param userID the user account
     * @param added the groups to add the user to, each with the membership types to give it
     * @param removed the groups to remove the user from, each with the membership types to take; an empty set
     *            removes the membership
     */
    public synchronized void updateUserGroupMembership( GUID userID, Map<GUID, ? extends Set<MembershipType>> added,
                                                        Map<GUID, ? extends Set<MembershipType>> removed ) {
        Set<GUID> groupIDs = new LinkedHashSet<>( added.keySet() );
        groupIDs.addAll( removed.keySet() );
        for( GUID groupID : groupIDs ) {
            requireGroup( groupID );
        }
        for( GUID groupID : groupIDs ) {
            Map<GUID, Set<MembershipType>> add = added.containsKey( groupID ) ? Map.of( userID, added.get( groupID ) ) : Map.of();
            Map<GUID, Set<MembershipType>> remove = removed.containsKey( groupID ) ? Map.of( userID, removed.get( groupID ) ) : Map.of();
            updateGroupMembers( groupID, add, remove );
        }
    }

    private void changeMembers( UserGroupInfo group, Map<GUID, Set<MembershipType>> members, Map<GUID, ? extends Set<MembershipType>> added,
                                Map<GUID, ? extends Set<MembershipType>> removed ) {
        GroupTypeDef definition = requireDefinition( group.getType() );
        if( group.getType() == UsersAndGroups.GROUPTYPE_ALLUSERS ) {
            throw new IllegalArgumentException( "Every user is a member of the All Users group; its members cannot be changed." );
        }
        removed.forEach( ( member, types ) -> {
            Set<MembershipType> current = members.get( member );
            if( current == null ) {
                return;
            }
            Set<MembershipType> rest = new LinkedHashSet<>( current );
            rest.removeAll( types );
            if( types.isEmpty() || rest.isEmpty() ) {
                members.remove( member );
            } else {
                members.put( member, rest );
            }
        } );
        added.forEach( ( member, types ) -> {
            if( UserManager.getInstance().getUserAccount( member ) == null ) {
                throw new IllegalArgumentException( "There is no user account with the id " + member + "." );
            }
            if( !definition.getMembershipTypes().containsAll( types ) ) {
                throw new IllegalArgumentException( "The group type " + group.getType() + " does not offer the membership types " + types + "." );
            }
            Set<MembershipType> all = new LinkedHashSet<>( members.getOrDefault( member, Set.of() ) );
            all.addAll( types );
            members.put( member, all );
        } );
    }

    /**
     * @param id the group
     * @param includeSubgroups whether to deactivate the groups below it as well
     */
    public synchronized void deactivateGroup( GUID id, boolean includeSubgroups ) {
        setActive( id, false, includeSubgroups );
    }

    /**
     * @param id the group
     * @param includeSubgroups whether to activate the groups below it as well
     */
    public synchronized void reactivateGroup( GUID id, boolean includeSubgroups ) {
        setActive( id, true, includeSubgroups );
    }

    private void setActive( GUID id, boolean active, boolean includeSubgroups ) {
        UserGroupInfo group = requireGroup( id );
        if( !active && requireDefinition( group.getType() ).isRestrictedBy( GroupTypeRestrictions.PreventDeactivation ) ) {
            throw new IllegalArgumentException( "Groups of the type " + group.getType() + " cannot be deactivated." );
        }
        if( group.isActive() != active ) {
            put( group, group.getName(), group.getParentID(), active, group.permissions(), group.members(), group.values() );
        }
        if( includeSubgroups ) {
            for( UserGroupInfo child : new ArrayList<>( groups.values() ) ) {
                if( id.equals( child.getParentID() ) ) {
                    setActive( child.getID(), active, true );
                }
            }
        }
    }

    /**
     * Deletes a group; the groups below it move up to its parent group.
     * @param id the group
     */
    public synchronized void deleteGroup( GUID id ) {
        UserGroupInfo group = requireGroup( id );
        GroupTypeDef definition = findDefinition( group.getType() );
        if( definition != null && definition.isRestrictedBy( GroupTypeRestrictions.PreventRemoval ) ) {
            throw new IllegalArgumentException( "Groups of the type " + group.getType() + " cannot be deleted." );
        }
        groups.remove( id );
        for( UserGroupInfo child : new ArrayList<>( groups.values() ) ) {
            if( id.equals( child.getParentID() ) ) {
                put( child, child.getName(), group.getParentID(), child.isActive(), child.permissions(), child.members(), child.values() );
            }
        }
    }

    private synchronized void removeMemberEverywhere( GUID userID ) {
        for( UserGroupInfo group : new ArrayList<>( groups.values() ) ) {
            if( group.members().containsKey( userID ) ) {
                Map<GUID, Set<MembershipType>> members = new LinkedHashMap<>( group.members() );
                members.remove( userID );
                put( group, group.getName(), group.getParentID(), group.isActive(), group.permissions(), members, group.values() );
            }
        }
    }

    private void put( UserGroupInfo group, String name, GUID parentID, boolean active, Set<Permission> permissions, Map<GUID, Set<MembershipType>> members,
                      Map<UserGroupField<?>, Object> values ) {
        groups.put( group.getID(), new UserGroupInfo( group.getID(), name, group.getType(), parentID, active, System.currentTimeMillis(), permissions, members,
                                                      values ) );
    }

    /**
     * @throws FieldValidationException if the name is invalid or another group of the type has it
     */
    private void checkName( GUID id, String name, GroupType type ) {
        try {
            UserGroupKey.throwIfGroupNameIsInvalid( name );
        } catch( IllegalArgumentException e ) {
            throw new FieldValidationException( e.getMessage() );
        }
        for( UserGroupInfo other : groups.values() ) {
            if( other.getType() == type && other.getName().equalsIgnoreCase( name ) && !other.getID().equals( id ) ) {
                throw new FieldValidationException( "A group of the type " + type + " with the name \"" + name + "\" exists already." );
            }
        }
    }

    /**
     * The parent must exist, be of the same type and not lie below the group; the tree may not get deeper than the
     * type allows.
     */
    private void checkParent( GUID id, GUID parentID, GroupType type, GroupTypeDef definition ) {
        if( parentID == null ) {
            if( 1 + height( id ) > definition.getMaxTreeLevel() ) {
                throw new IllegalArgumentException( "The group tree would be deeper than the group type allows." );
            }
            return;
        }
        UserGroupInfo parent = groups.get( parentID );
        if( parent == null ) {
            throw new IllegalArgumentException( "There is no group with the id " + parentID + "." );
        }
        if( parent.getType() != type ) {
            throw new IllegalArgumentException( "The parent group must be of the type " + type + "." );
        }
        int level = 1;
        for( UserGroupInfo ancestor = parent; ancestor != null; ancestor = groups.get( ancestor.getParentID() ) ) {
            if( ancestor.getID().equals( id ) ) {
                throw new IllegalArgumentException( "A group cannot be placed below itself." );
            }
            level++;
        }
        if( level + height( id ) > definition.getMaxTreeLevel() ) {
            throw new IllegalArgumentException( "The group tree would be deeper than the group type allows." );
        }
    }

    /**
     * @return the number of levels below the group
     */
    private int height( GUID id ) {
        int height = 0;
        for( UserGroupInfo child : groups.values() ) {
            if( id.equals( child.getParentID() ) && !child.getID().equals( id ) ) {
                height = Math.max( height, 1 + height( child.getID() ) );
            }
        }
        return height;
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private static void apply( Map<UserGroupField<?>, Object> values, MutableUserGroupData data ) {
        for( UserGroupField field : data.getIncludedFields() ) {
            Object value = data.get( field );
            if( value == null ) {
                values.remove( field );
            } else {
                values.put( field, value );
            }
        }
    }

    private UserGroupInfo requireGroup( GUID id ) {
        UserGroupInfo group = getGroup( id );
        if( group == null ) {
            throw new IllegalArgumentException( "There is no group with the id " + id + "." );
        }
        return group;
    }

    private static GroupTypeDef findDefinition( GroupType type ) {
        for( GroupTypeDef definition : ServerPluginManager.getInstance().get( GroupTypeDef.class ) ) {
            if( definition.getGroupType() == type ) {
                return definition;
            }
        }
        return null;
    }

    private static GroupTypeDef requireDefinition( GroupType type ) {
        GroupTypeDef definition = type == null ? null : findDefinition( type );
        if( definition == null ) {
            throw new IllegalArgumentException( "The group type " + type + " is not registered." );
        }
        return definition;
    }
}
