// Stand-in of the host program's UsersAndGroupsEventLog (the host is not available; see README.md): the events of
// the user store that are written to the log.
package com.inet.usersandgroups;

import com.inet.id.GUID;

public enum UsersAndGroupsEventLog {
    /** the data of a user was handed out to the user */
    UserDataTakeOut;

    /**
     * Writes the event to the log, with the account that is current.
     * @param userID the user the event concerns
     * @param detail a text about the event
     */
    public void log( GUID userID, String detail ) {
        GUID actor = com.inet.usersandgroups.api.user.UserManager.getInstance().getCurrentUserAccountID();
        UsersAndGroups.LOGGER.info( name() + " user=" + userID + " by=" + actor + ": " + detail );
    }
}
