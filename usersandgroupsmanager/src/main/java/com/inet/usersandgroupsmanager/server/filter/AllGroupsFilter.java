/*
 * Filter that keeps or drops a whole batch by its type. filterEntries leaves every entry of a
 * group batch in place and removes every entry of any other batch, without inspecting the entries
 * themselves. It reports the key allgroups, priority 10, an empty search prefix, the group filter
 * type and a localized display name.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class AllGroupsFilter implements UserOrGroupFilter
{

    private Type filterType = Type.group;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "allgroups";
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
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.allgroups" );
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
            // The value is ignored, but next() must still be called, because the Iterator contract
            // only allows remove() after a call to next().
            it.next();
            if( type != Type.group )
            {
                it.remove();
            }
        }
    }

}
