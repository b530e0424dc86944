/*
 * Narrows search result entries in place to user accounts of the Administrator account type.
 * filterEntries gets the user manager once per call, looks up each entry's GUID as a user account
 * and removes, through the iterator, every entry that fails the check. The display name comes from
 * the Administrator account type, not from the plugin's message bundle.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

/**
 * Filter administrator users.
 */
public class AdministratorUserFilter implements UserOrGroupFilter {

    @Override
    public String getExtensionName() {

        return "administratorusers";
    }

    @Override
    public int getPriority() {

        return 20;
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
            // The || short-circuits, so the account lookup is skipped once the current type is not
            // user, and every such entry is removed.
            if (currentType != Type.user || manager.getUserAccount((GUID)entry.getId()).getAccountType() != UserAccountType.Administrator) {
                itEntries.remove();
            }
        }
    }

    @Override
    public String getDisplayName() {

        return UserAccountType.Administrator.getDisplayName();
    }
}
