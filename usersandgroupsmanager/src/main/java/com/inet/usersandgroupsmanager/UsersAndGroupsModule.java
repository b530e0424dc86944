/*
 * Describes the users and groups manager as a module of the web interface: its title and
 * description, a bundled icon picked by requested size, a color, its path "/usersandgroups", and
 * the permission a user needs to open it. The title and description are looked up through the
 * plugin's message bundle, so they follow the active language. The module is not internal and is
 * offered in recovery mode as well.
 */
package com.inet.usersandgroupsmanager;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;

public class UsersAndGroupsModule extends AngularModule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl( int size )
    {
        // Each branch returns the smallest bundled icon that is at least as large as the request.
        // For example, 40 gets the 48 icon and 200 gets the 256 icon; zero or negative sizes get
        // the 32 icon.
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_32.png" );
        }
        if( size <= 48 )
        {
            return getClass().getResource( "/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_48.png" );
        }
        if( size <= 128 )
        {
            return getClass().getResource( "/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_128.png" );
        }
        if( size <= 256 )
        {
            return getClass().getResource( "/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_256.png" );
        }
        // Any size above 256 falls back to the largest icon, so every input returns an image.
        return getClass().getResource( "/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_512.png" );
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
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconUrl()
    {
        // No small icon URL is given; only the sized icons from getBigIconUrl are offered.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.title" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return "/usersandgroups";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getRequiredPermission()
    {
        // Opening the module requires the create-users permission of the manager, not the admin
        // permission.
        return UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS;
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
