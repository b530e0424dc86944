// Stand-in of the host program's UserGroupUpdateData (the host is not available; see README.md): the changes to
// one group that the field definitions collect while saving; the caller then applies them.
package com.inet.usersandgroups.api.ui.fields;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;

public class UserGroupUpdateData {

    private final MutableUserGroupData userGroupData = new MutableUserGroupData();

    private final Set<Permission> addedPermissions = new HashSet<>();

    private final Set<Permission> removedPermissions = new HashSet<>();

    private final Map<GUID, Set<MembershipType>> membersToAdd = new HashMap<>();

    private final Map<GUID, Set<MembershipType>> membersToRemove = new HashMap<>();

    private String name;

    private GUID parentID;

    private boolean parentIdChanged;

    /**
     * @return the changed group field values
     */
    public MutableUserGroupData getUserGroupData() {
        return userGroupData;
    }

    public Set<Permission> getAddedPermissions() {
        return addedPermissions;
    }

    public Set<Permission> getRemovedPermissions() {
        return removedPermissions;
    }

    /**
     * @return the members to add, with the membership types to add
     */
    public Map<GUID, Set<MembershipType>> getMembersToAdd() {
        return membersToAdd;
    }

    /**
     * @return the members to remove, with the membership types to remove (empty or all: the whole membership)
     */
    public Map<GUID, Set<MembershipType>> getMembersToRemove() {
        return membersToRemove;
    }

    /**
     * @return the new name, or null if unchanged
     */
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the new parent group, or null for a top-level group
     */
    public GUID getParentID() {
        return parentID;
    }

    /**
     * Sets the parent group and marks it changed.
     * @param parentID the parent group or null for a top-level group
     */
    public void setParentID( GUID parentID ) {
        this.parentID = parentID;
        this.parentIdChanged = true;
    }

    /**
     * @return true if a parent group was set
     */
    public boolean isParentIdChanged() {
        return parentIdChanged;
    }
}
