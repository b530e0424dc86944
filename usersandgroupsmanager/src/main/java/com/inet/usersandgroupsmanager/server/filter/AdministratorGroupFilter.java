/*
 * Narrows search result entries in place to groups of the administrator group type. filterEntries
 * gets the group manager once per call, resolves each entry's GUID to a group and removes, through
 * the iterator, every entry that is not such a group. The other methods return fixed metadata and
 * a localized display name.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

/**
 * Filter administrator groups.
 */
public class AdministratorGroupFilter implements UserOrGroupFilter {

    /**
     * This field is only read by getFilterType and is never reassigned in this class, so the
     * filter always reports the group type.
     */
    private Type filterType = Type.group;


    @Override
    public String getExtensionName() {

        return "administratorgroups";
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

        return filterType;
    }

    @Override
    public void filterEntries(Iterator<SearchResultEntry<GUID>> itEntries, Type currentType) {

        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
        while (itEntries.hasNext()) {
            SearchResultEntry entry = itEntries.next();
            // The type check comes first so the group lookup never runs for non-group entries. A
            // GUID with no group behind it is removed.
            UserGroupInfo group = currentType == Type.group ? manager.getGroup((GUID)entry.getId()) : null;
            // Under a non-group current type the group is always null, so every entry is removed.
            // Authentication and standard groups fail the type comparison and are removed as well.
            if (group == null || !group.getType().equals(UsersAndGroups.GROUPTYPE_ADMIN)) {
                itEntries.remove();
            }
        }
    }

    @Override
    public String getDisplayName() {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.administratorgroups");
    }
}
