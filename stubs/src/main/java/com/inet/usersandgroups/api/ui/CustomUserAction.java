// Stand-in of the host program's CustomUserAction (the host is not available; see README.md): an extra action that
// a plug-in offers in the details of a user account.
package com.inet.usersandgroups.api.ui;

import com.inet.usersandgroups.api.user.UserAccount;

public interface CustomUserAction {

    /**
     * @return the key that identifies the action
     */
    String getActionKey();

    /**
     * @return the label shown for the action
     */
    String getActionLabel();

    /**
     * @param account the account shown
     * @return true if the action is offered for this account
     */
    boolean isAvailable( UserAccount account );

    /**
     * Runs the action.
     * @param account the account the action is for
     */
    void performUserAction( UserAccount account );
}
