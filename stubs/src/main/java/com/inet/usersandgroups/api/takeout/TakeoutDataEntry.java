// Stand-in of the host program's TakeoutDataEntry (the host is not available; see README.md): one entry of a
// section of the export of a user account's data.
package com.inet.usersandgroups.api.takeout;

public abstract class TakeoutDataEntry {

    private int priority;

    /**
     * @return the sort priority in the section
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority( int priority ) {
        this.priority = priority;
    }
}
