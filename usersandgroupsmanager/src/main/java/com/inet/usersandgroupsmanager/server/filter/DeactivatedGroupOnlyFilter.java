/*
 * Search filter that keeps only groups that exist and are deactivated; its isActive test is the
 * reverse of the active-group filter's. filterEntries removes every entry of a non-group batch.
 * For a group batch it removes each entry whose group cannot be found or is reported active. The
 * other methods give the key deactivatedgrouponly, priority 9998, an empty prefix, the group type
 * and a localized display name.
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

public class DeactivatedGroupOnlyFilter implements UserOrGroupFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "deactivatedgrouponly";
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

        UserGroupManager gm = UserGroupManager.getRecoveryEnabledInstance();

        while( it.hasNext() )
        {
            SearchResultEntry<GUID> entry = it.next();
            // Other batch types skip the lookup and go straight to removal.
            if( type == Type.group )
            {
                UserGroupInfo group = gm.getGroup( entry.getId() );
                // A missing group is removed, not kept, even though it is not active either.
                if( group != null && !group.isActive() )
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
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.deactivatedgrouponly" );
    }

}
