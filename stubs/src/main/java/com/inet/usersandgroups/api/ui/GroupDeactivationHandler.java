// Stand-in of the host program's GroupDeactivationHandler (the host is not available; see README.md): takes over
// the deactivation of the groups of one group type.
package com.inet.usersandgroups.api.ui;

import java.util.Map;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

public interface GroupDeactivationHandler {

    /**
     * @return the group type whose groups this handler deactivates
     */
    GroupType getGroupType();

    /**
     * Deactivates the group.
     * @param group the group
     * @param properties the options the client sent with the request, or null
     */
    void performDeactivation( UserGroupInfo group, Map<String, String> properties );
}
