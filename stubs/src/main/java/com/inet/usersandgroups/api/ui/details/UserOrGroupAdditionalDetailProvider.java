// Stand-in of the host program's UserOrGroupAdditionalDetailProvider (the host is not available; see README.md):
// an extension that adds labelled links to the details of users and groups.
package com.inet.usersandgroups.api.ui.details;

import java.util.List;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;

public interface UserOrGroupAdditionalDetailProvider {

    /**
     * @param account the account shown
     * @return the details to add, or null
     */
    List<UserOrGroupAdditionalDetail> getAdditionalUserDetails( UserAccount account );

    /**
     * @param group the group shown
     * @return the details to add, or null
     */
    List<UserOrGroupAdditionalDetail> getAdditionalGroupDetails( UserGroupInfo group );
}
