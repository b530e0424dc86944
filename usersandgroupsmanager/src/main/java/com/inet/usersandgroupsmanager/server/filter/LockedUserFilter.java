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
 * a {@link UserOrGroupFilter} which filter locked users. This mean not active and blocked for login.<br>
 * {@code usersandgroupsmanager.lockeduseronly}
 */
public class LockedUserFilter implements UserOrGroupFilter
{

    @Override
    public String getExtensionName()
    {
        return "lockeduseronly";
    }

    @Override
    public int getPriority()
    {
        // Priority 9998, one below DeactivatedUserFilter's 9999.
        return 9998;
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
     * Removes, in place, every entry that is not a locked user.
     */
    @Override
    public void filterEntries(Iterator<SearchResultEntry<GUID>> entries, Type type)
    {
        //a user is only kept if it is not active and has a blocking notice
        UserManager um = UserManager.getRecoveryEnabledInstance();

        while(entries.hasNext()) 
        {
            var entry = entries.next();   
            if(type == Type.user) 
            {
                UserAccount acc = um.getUserAccount(entry.getId());
                // Locked means inactive with a blocking notice set; the same field name is read by
                // DeactivatedUserFilter, so a change to it must be made in both.
                if(!acc.isActive() && acc.getValue(um.getField("blockingnotice")) != null)
                {
                    continue; //ok, the guid of a locked user, we do not remove that from the list.
                }
            }
            //everything else, groups included, is removed
            entries.remove();
        }
    }

    @Override
    public String getDisplayName()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.lockeduseronly");
    }

}
