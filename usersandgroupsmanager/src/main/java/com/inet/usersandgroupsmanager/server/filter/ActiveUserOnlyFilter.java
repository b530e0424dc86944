/*
 * Search filter that keeps only existing, active user accounts. filterEntries removes every entry
 * of a non-user batch. For a user batch it removes each entry whose account the manager from
 * getRecoveryEnabledInstance cannot find or reports as inactive. The other methods give the key
 * activeuseronly, priority 9998, an empty prefix, the user type and a localized display name.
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

import javax.annotation.Nonnull;

public class ActiveUserOnlyFilter implements UserOrGroupFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "activeuseronly";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 9998;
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
            // A group batch never enters this branch, so all of its entries are removed. For
            // example, a batch of three groups comes back empty.
            if( type == Type.user )
            {
                UserAccount ua = um.getUserAccount( entry.getId() );
                // The null check means an id with no account behind it is removed like an inactive
                // one, rather than being dereferenced.
                if( ua != null && ua.isActive() )
                {
                    continue;
                }
            }
            it.remove();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.activeuseronly" );
    }

}
