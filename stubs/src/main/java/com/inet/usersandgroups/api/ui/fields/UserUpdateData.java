// Stand-in of the host program's UserUpdateData (the host is not available; see README.md): the changes to one
// user account that the field definitions collect while saving; the caller then applies them.
package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;

public class UserUpdateData {

    private final MutableUserData userData = new MutableUserData();

    private final List<LoginSettings> addedLoginSettings = new ArrayList<>();

    private final List<LoginSettings> removedLoginSettings = new ArrayList<>();

    private final Set<Permission> addedPermissions = new HashSet<>();

    private final Set<Permission> removedPermissions = new HashSet<>();

    private final Map<GUID, Set<MembershipType>> groupsToAddUserTo = new HashMap<>();

    private final Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom = new HashMap<>();

    /**
     * @return the changed user field values
     */
    public MutableUserData getUserData() {
        return userData;
    }

    public List<LoginSettings> getAddedLoginSettings() {
        return addedLoginSettings;
    }

    public List<LoginSettings> getRemovedLoginSettings() {
        return removedLoginSettings;
    }

    public Set<Permission> getAddedPermissions() {
        return addedPermissions;
    }

    public Set<Permission> getRemovedPermissions() {
        return removedPermissions;
    }

    /**
     * @return the groups to add the user to, with the membership types to add
     */
    public Map<GUID, Set<MembershipType>> getGroupsToAddUserTo() {
        return groupsToAddUserTo;
    }

    /**
     * @return the groups to remove the user from, with the membership types to remove
     */
    public Map<GUID, Set<MembershipType>> getGroupsToRemoveUserFrom() {
        return groupsToRemoveUserFrom;
    }
}
