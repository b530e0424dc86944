package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A filter for {@link UserAccountType#Guest}
 */
public class GuestUserFilter implements UserOrGroupFilter
{

    @Override
    public String getExtensionName()
    {
        return "guestusers";
    }

    @Override
    public int getPriority()
    {
        // Priority 50, below StandardUserFilter's 100.
        return 50;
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
     * Keeps only guest accounts; each kept entry costs one user account lookup.
     */
    @Override
    public void filterEntries(Iterator<SearchResultEntry<GUID>> entries, Type type)
    {
        //a user is only kept if it is a guest account
        UserManager um = UserManager.getRecoveryEnabledInstance();

        while(entries.hasNext()) 
        {
            var entry = entries.next();   
            // When type is not user, nothing is kept, so a group listing comes back empty.
            if(type == Type.user) 
            {
                UserAccount acc = um.getUserAccount(entry.getId());
                if(acc.getAccountType() == UserAccountType.Guest)
                {
                    continue; //ok, the guid of a guest user, we do not remove that from the list.
                }
            }
            //everything else, groups included, is removed
            entries.remove();
        }
    }

    @Override
    public String getDisplayName()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.guestusers");
    }

}
