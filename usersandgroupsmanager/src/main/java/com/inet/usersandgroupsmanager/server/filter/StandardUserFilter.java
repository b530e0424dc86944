package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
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
 * a {@link UserOrGroupFilter} which filters for {@link UserAccountType#Standard}
 */
public class StandardUserFilter implements UserOrGroupFilter
{

    @Override
    public String getExtensionName()
    {
        return "standardusers";
    }

    @Override
    public int getPriority()
    {
        return 100;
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
     * Keeps only standard accounts and removes every other entry, groups included.
     */
    @Override
    public void filterEntries(Iterator<SearchResultEntry<GUID>> entries, Type type)
    {
        //a user is only kept if it is a standard account
        UserManager um = UserManager.getRecoveryEnabledInstance();

        while(entries.hasNext()) 
        {
            var entry = entries.next();   
            if(type == Type.user) 
            {
                UserAccount acc = um.getUserAccount(entry.getId());
                // Compared by identity on the enum constant, so guest and any other account types
                // are removed.
                if(acc.getAccountType() == UserAccountType.Standard)
                {
                    continue; //ok, the guid of a standard user, we do not remove that from the list.
                }
            }
            //everything else, groups included, is removed
            entries.remove();
        }
    }

    @Override
    public String getDisplayName()
    {
        // The display name starts with the product title, followed by a space and the localized
        // text, unlike the other filters, which show only the localized text.
        return ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getRemoteGuiInformation().getProductTitle() + " " + UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.standardusers");
    }

}
