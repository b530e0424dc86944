// Stand-in of the host program's HideTempAccountsSuggestedValuesFilter (the host is not available; see README.md):
// lets the user search engine suggest values of every account but temporary ones.
package com.inet.usersandgroups.api.user.search;

import java.util.Set;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

public class HideTempAccountsSuggestedValuesFilter extends IndexSearchEngine.SuggestedValuesFilter<GUID> {

    /**
     * @param maxCount the most value suggestions
     * @param tags the tags to suggest from; null for all suggested tags
     */
    public HideTempAccountsSuggestedValuesFilter( int maxCount, Set<SearchTag> tags ) {
        super( maxCount, tags );
    }

    @Override
    public boolean accept( GUID key ) {
        UserAccount account = UserManager.getInstance().getUserAccount( key );
        return account != null && account.getAccountType() != UserAccountType.Temp;
    }
}
