/*
 * Search filter that keeps only groups whose type equals the standard group type. For a group
 * batch it fetches each group through the manager from getRecoveryEnabledInstance and removes
 * entries that have no group or another type. Every entry of any other batch type is removed. The
 * display name joins the product title from the application description with a localized label.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class StandardGroupsFilter implements UserOrGroupFilter
{

    /**
     * Always Type.group, and getFilterType reports it.
     */
    private Type filterType = Type.group;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "standardgroups";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 100;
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
        return filterType;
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
            // A group entry whose group can no longer be found is removed.
            UserGroupInfo group = type == Type.group ? gm.getGroup( entry.getId() ) : null;
            // Null is checked first, so getType is only called on a group that was found. For
            // example, a group of the admin type is removed here.
            if( group == null || !group.getType().equals( UsersAndGroups.GROUPTYPE_STANDARD ) )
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
        // The product title is looked up again on each call, and a single space separates it from
        // the localized label.
        return ServerPluginManager.getInstance()
                .getSingleInstance( ApplicationDescription.class ).getRemoteGuiInformation().getProductTitle() + " "
            + UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.standardgroups" );
    }

}
