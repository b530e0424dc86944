/*
 * Filter that keeps or drops a whole batch by its type. A user batch passes unchanged, and any
 * other batch is emptied entry by entry without reading the entries. It reports the key allusers,
 * priority 10, an empty search prefix, the user filter type and a localized display name.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class AllUsersFilter implements UserOrGroupFilter
{

    private Type filterType = Type.user;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "allusers";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 10;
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
    public String getDisplayName()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.allusers" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Type getFilterType()
    {
        return filterType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> it, Type type )
    {
        while( it.hasNext() )
        {
            // The entry is read only to move the iterator on. remove() is valid only after next(),
            // so this call is needed even though its value is discarded.
            it.next();
            if( type != Type.user )
            {
                it.remove();
            }
        }
    }

}
