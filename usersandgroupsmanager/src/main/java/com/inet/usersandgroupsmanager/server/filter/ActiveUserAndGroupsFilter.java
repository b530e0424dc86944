/*
 * Filter that, for a user batch, removes each entry whose user account is not active and leaves
 * every entry of other batch types in place. It reports the key activeuserandgroups, priority 0
 * and an empty search prefix, returns null for both its display name and its filter type, and
 * isApplicable returns false.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

public class ActiveUserAndGroupsFilter implements UserOrGroupFilter
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "activeuserandgroups";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 0;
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
    public Type getFilterType()
    {
        // Returns null, where the other filters name user or group.
        return null;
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
            // A group batch passes untouched, because removal needs both Type.user and an inactive
            // account. For example, five group entries all stay.
            if( type == Type.user && !um.getUserAccount( entry.getId() ).isActive() )
            {
                it.remove();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isApplicable()
    {
        return false;
    }
}
