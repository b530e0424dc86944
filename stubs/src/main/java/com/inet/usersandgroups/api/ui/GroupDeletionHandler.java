// Stand-in of the host program's GroupDeletionHandler (the host is not available; see README.md): takes over the
// deletion of the groups of one group type.
package com.inet.usersandgroups.api.ui;

import java.util.Map;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

public interface GroupDeletionHandler {

    /**
     * @return the group type whose groups this handler deletes
     */
    GroupType getGroupType();

    /**
     * Deletes the group.
     * @param group the group
     * @param properties the options the client sent with the request, or null
     * @throws DeletionConflictException if the group can not be deleted in its current state
     */
    void performDeletion( UserGroupInfo group, Map<String, String> properties ) throws DeletionConflictException;

    /**
     * Thrown if a group can not be deleted in its current state.
     */
    class DeletionConflictException extends Exception {
    }
}
