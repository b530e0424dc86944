/*
 * Search filter that keeps only users whose account type is Administrator. filterEntries removes
 * every entry of a non-user batch. For a user batch it removes each entry whose account has
 * another account type. The display name is taken from the Administrator account type itself
 * rather than from the plugin's messages.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class AdministratorUsersFilter implements UserOrGroupFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "administratorusers";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 20;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchPrefix()
    {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Type getFilterType()
    {
        return Type.user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> it, Type type )
    {
        UserManager um = UserManager.getRecoveryEnabledInstance();

        while( it.hasNext() )
        {
            SearchResultEntry<GUID> entry = it.next();
            // The || short-circuits: in a non-user batch the account is never looked up and the
            // entry is removed at once. In a user batch, only an Administrator account stays.
            if( type != Type.user || um.getUserAccount( entry.getId() ).getAccountType() != UserAccountType.Administrator )
            {
                it.remove();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return UserAccountType.Administrator.getDisplayName();
    }

}
