// Stand-in of the host program's UserEventAdapter (the host is not available; see README.md): a listener of the
// changes of the user store; register it with UserManager.registerListener. Every method does nothing here.
package com.inet.usersandgroups.api.user;

public abstract class UserEventAdapter {

    /**
     * @param userAccount the new account
     */
    public void userAccountCreated( UserAccount userAccount ) {
    }

    /**
     * @param userAccountBefore the account before the change
     * @param userAccountAfter the account after the change
     */
    public void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter ) {
    }

    /**
     * @param userAccount the account after it was deactivated
     */
    public void userAccountDeactivated( UserAccount userAccount ) {
    }

    /**
     * @param userAccount the account after it was activated again
     */
    public void userAccountReactivated( UserAccount userAccount ) {
    }

    /**
     * @param userAccount the account as it was before it was deleted
     */
    public void userAccountDeleted( UserAccount userAccount ) {
    }
}
