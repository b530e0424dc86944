/*
 * Narrows search result entries in place to groups of the standard group type. filterEntries gets
 * the group manager once per call, resolves each entry's GUID to a group and removes, through the
 * iterator, every entry that is not a standard group. Its display name joins the application's
 * product title to a localized label, so the name depends on the ApplicationDescription instance
 * registered with the plugin manager.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

/**
 * Filter standard groups.
 */
public class StandardGroupFilter implements UserOrGroupFilter {

    /**
     * This field is only read by getFilterType and is never reassigned in this class, so the
     * filter always reports the group type.
     */
    private Type filterType = Type.group;


    @Override
    public String getExtensionName() {

        return "standardgroups";
    }

    @Override
    public int getPriority() {

        return 100;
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
            // The short-circuit on the type keeps getGroup from being called for non-group
            // entries. A missing group is removed.
            UserGroupInfo group = currentType == Type.group ? manager.getGroup((GUID)entry.getId()) : null;
            // Under a non-group current type the group is always null, so every entry is removed.
            // Administrator and authentication groups fail the comparison and are removed as well.
            if (group == null || !group.getType().equals(UsersAndGroups.GROUPTYPE_STANDARD)) {
                itEntries.remove();
            }
        }
    }

    @Override
    public String getDisplayName() {

        // The name is built fresh on every call from the registered application's product title.
        // For a title T and a message text M, the result is "T M".
        ApplicationDescription ad = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
        String title = ad.getRemoteGuiInformation().getProductTitle();
        // The char ' ' is appended as a single space because the left operand is already a String.
        return title + ' ' + UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.standardgroups");
    }

}
