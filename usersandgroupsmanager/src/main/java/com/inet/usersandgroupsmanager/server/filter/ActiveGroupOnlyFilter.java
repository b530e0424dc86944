/*
 * Search filter that keeps only groups that exist and are active. filterEntries walks the result
 * iterator and removes each entry unless the batch type is group and the manager from
 * getRecoveryEnabledInstance returns an active group for the entry's id. The other methods report
 * the key activegrouponly, priority 9998, an empty search prefix, the group type and a localized
 * display name.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class ActiveGroupOnlyFilter implements UserOrGroupFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "activegrouponly";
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
        return Type.group;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> it, Type type )
    {

        // The manager is fetched once per call and reused for every entry.
        UserGroupManager gm = UserGroupManager.getRecoveryEnabledInstance();

        while( it.hasNext() )
        {
            SearchResultEntry<GUID> entry = it.next();
            // The type applies to the whole batch, so with Type.user every entry falls through to
            // removal and the batch comes back empty.
            if( type == Type.group )
            {
                UserGroupInfo group = gm.getGroup( entry.getId() );
                if( group != null && group.isActive() )
                {
                    // Skipping the removal is the only way an entry survives. A null group,
                    // meaning an id with nothing behind it, or an inactive group drops through to
                    // it.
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
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.activegrouponly" );
    }

}
