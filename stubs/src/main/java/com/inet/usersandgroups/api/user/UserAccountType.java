// Stand-in of the host program's UserAccountType (the host is not available; see README.md): the kind of a user
// account, with its localized names.
package com.inet.usersandgroups.api.user;

import com.inet.usersandgroups.UsersAndGroups;

public enum UserAccountType {
    /** a normal account */
    Standard,
    /** an account that holds every permission */
    Administrator,
    /** the account of visitors that did not sign in */
    Guest,
    /** an account for a short time, e.g. of a sign-up in progress */
    Temp;

    public String getDisplayName() {
        return UsersAndGroups.MSG.getMsg( "useraccounttype." + name() + ".name" );
    }

    public String getDescription() {
        return UsersAndGroups.MSG.getMsg( "useraccounttype." + name() + ".description" );
    }

    /**
     * @return the label of the action that creates an account of this type
     */
    public String getCreateLabel() {
        return UsersAndGroups.MSG.getMsg( "useraccounttype." + name() + ".create" );
    }
}
