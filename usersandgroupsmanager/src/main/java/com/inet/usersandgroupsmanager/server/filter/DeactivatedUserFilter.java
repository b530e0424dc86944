package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A filter to filter deactivated user 
 */
public class DeactivatedUserFilter implements UserOrGroupFilter
{

    @Override
    public String getExtensionName()
    {
        return "deactivateduseronly";
    }

    @Override
    public int getPriority()
    {
        // Priority 9999, one above LockedUserFilter's 9998, so the two inactive-user filters sit
        // next to each other.
        return 9999;
    }

    @Override
    public String getSearchPrefix()
    {
        return "";
    }

    @Nonnull
    @Override
    public Type getFilterType()
    {
        return Type.user;
    }

    /**
     * Removes every entry that is not a deactivated user, through the iterator itself, so the
     * caller's collection is changed in place.
     */
    @Override
    public void filterEntries(Iterator<SearchResultEntry<GUID>> entries, Type type)
    {
        //a user is only kept if it is not active and has no blocking notice; a blocking notice marks a locked user
        UserManager um = UserManager.getRecoveryEnabledInstance();

        while(entries.hasNext()) 
        {
            var entry = entries.next();   
            if(type == Type.user) 
            {
                UserAccount acc = um.getUserAccount(entry.getId());
                // Deactivated and locked users both fail isActive(); only the missing blocking
                // notice tells them apart, the reverse of the test in LockedUserFilter.
                if(!acc.isActive() && acc.getValue(um.getField("blockingnotice")) == null)
                {
                    continue; //ok, the guid of a deactivated user, we do not remove that from the list.
                }
            }
            //everything else, groups included, is removed
            entries.remove();
        }
    }

    @Override
    public String getDisplayName()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.deactivateduseronly");
    }

}
