/*
 * Search filter that keeps only groups whose type equals the authentication group type. Only for a
 * group batch does it look each entry up through the manager from getRecoveryEnabledInstance. It
 * removes an entry when no group is found, when the group type differs, or whenever the batch is
 * not of groups. The other methods give the key authenticationgroups, priority 200, an empty
 * prefix, the group type and a localized display name.
 */
package com.inet.usersandgroupsmanager.server.filter;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class AuthenticationGroupsFilter implements UserOrGroupFilter
{

    /**
     * Always Type.group, and getFilterType returns it.
     */
    private Type filterType = Type.group;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "authenticationgroups";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 200;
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
            // Short-circuits on the type check; a group id with no group behind it is removed.
            UserGroupInfo group = type == Type.group ? gm.getGroup( entry.getId() ) : null;
            // The null test guards the getType call. For example, a user batch of two entries
            // yields null twice, and both entries are removed.
            if( group == null || !group.getType().equals( UsersAndGroups.GROUPTYPE_AUTH ) )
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
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.authenticationgroups" );
    }

}
