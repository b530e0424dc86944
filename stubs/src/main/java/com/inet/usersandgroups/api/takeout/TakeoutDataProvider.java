// Stand-in of the host program's TakeoutDataProvider (the host is not available; see README.md): an extension that
// contributes to the export of the data held about a user account ("takeout").
package com.inet.usersandgroups.api.takeout;

import java.util.List;

import com.inet.usersandgroups.api.user.UserAccount;

public interface TakeoutDataProvider {

    /**
     * @return the sort priority of the provider's sections
     */
    int getPriority();

    /**
     * @param account the account whose data is exported
     * @return the sections of data, or null for none
     */
    List<TakeoutData> getTakeoutData( UserAccount account );
}
