/*
 * Describes the users and groups manager to the Angular GUI host: its icons, colour, localized
 * name and description, path, required permission and visibility flags. Text comes from the
 * plugin's message bundle, the path from the plugin's shared constant, and every other value is
 * fixed.
 */
package com.inet.usersandgroupsmanager;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;

/**
 * The module of the users and groups manager.
 */
public class UsersAndGroupsManagerModule extends AngularModule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl( int size )
    {
        // Picks the smallest bundled icon that is at least as large as the request, e.g. 40 gives
        // the 48 image; anything above 48 gets the 128 image, even for larger requests.
        if( size <= 32 ) {
            return getClass().getResource("/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_32.png");
        } else if( size <= 48 ) {
            return getClass().getResource("/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_48.png");
        }
        return getClass().getResource("/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_128.png");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColor()
    {
        return "#209DD8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconUrl()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        // The servlet passes the same constant to its superclass, so module and servlet agree on
        // the path.
        return UsersAndGroupsManagerServerPlugin.MODULE_PATH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission()
    {
        return UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean availableInRecovery()
    {
        return true;
    }

}
