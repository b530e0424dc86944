/*
 * Narrows search result entries in place to active user accounts. filterEntries looks up each
 * entry's GUID as a user account, keeps the entry only when that account exists and is active, and
 * removes everything else through the iterator. The other methods return fixed metadata and a
 * localized display name.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

/**
 * Filter activated users.
 */
public class ActiveUserFilter implements UserOrGroupFilter {

    @Override
    public String getExtensionName() {

        return "activeuseronly";
    }

    @Override
    public int getPriority() {

        return 9998;
    }

    @Override
    public String getSearchPrefix() {

        return "";
    }

    @Override
    public Type getFilterType() {

        return Type.user;
    }

    @Override
    public void filterEntries(Iterator<SearchResultEntry<GUID>> itEntries, Type currentType) {

        UserManager manager = UserManager.getRecoveryEnabledInstance();
        while (itEntries.hasNext()) {
            SearchResultEntry entry = itEntries.next();
            // Under any current type other than user, no entry reaches the continue, so every
            // entry is removed. A null account or an inactive one also falls through to removal.
            if (currentType == Type.user) {
                UserAccount account = manager.getUserAccount((GUID) entry.getId());
                if (account != null && account.isActive()) {
                    continue;
                }
            }
            itEntries.remove();
        }
    }

    @Override
    public String getDisplayName() {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.activeuseronly");
    }

}
