// Stand-in of the host program's StatisticalUserDetails (the host is not available; see README.md): an extra
// category in the user statistics of the users and groups manager, and a limit of the number of users.
package com.inet.usersandgroups.api.ui.details;

public interface StatisticalUserDetails {

    /**
     * @return true if this extension takes part in the statistics
     */
    boolean isActive();

    /**
     * @return the title of the extra category, or null or empty for none
     */
    String getAdditionalCategoryTitle();

    /**
     * @return the tooltip of the extra category
     */
    String getAdditionalCategoryTooltip();

    /**
     * @return the number of users in the extra category
     */
    int getCategoryCount();

    /**
     * @return the maximum of the extra category
     */
    int getMaxCategoryNumber();

    /**
     * @return the maximum number of users, negative for no limit
     */
    int getMaximumNumber();
}
