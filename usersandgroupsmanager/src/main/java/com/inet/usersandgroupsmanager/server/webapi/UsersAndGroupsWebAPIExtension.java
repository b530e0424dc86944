/*
 * Registers a Web API extension named "usersandgroups" that exposes a user list handler and a
 * group list handler, all guarded by one system permission. The permission is created once when
 * the class loads and is returned for every request. The display name, description, help page and
 * icon come from fixed message keys and resources.
 */
package com.inet.usersandgroupsmanager.server.webapi;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.webapi.groups.GroupListHandler;
import com.inet.usersandgroupsmanager.server.webapi.users.UserListHandler;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * This class is the entrance point of the Usermanager WebAPI extension.
 *
 */
public class UsersAndGroupsWebAPIExtension extends WebAPIExtension
{
    /**
     * the messages instance
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroupsmanager.server.webapi.i18n.Messages",
                                                             UsersAndGroupsWebAPIExtension.class );

    /**
     * the readUserManager permission
     */
    public static final Permission readUserManagerPermission = SystemPermissionManager.add( //
                                                                                            "webapi.core.readUserManager", //
                                                                                            "administration", //
                                                                                            "webapi.core", //
                                                                                            7791, //
                                                                                            false, //
                                                                                            UsersAndGroupsManagerServerPlugin.class );


    /**
     * Creates a new UsersAndGroupsWebAPIExtension instance with all supported handlers and passes them to the super
     * constructor
     */
    public UsersAndGroupsWebAPIExtension()
    {
        // Each new instance registers its own fresh handler objects.
        super();
        // registering of the supported request handlers
        registerRequestHandler( new UserListHandler() );
        registerRequestHandler( new GroupListHandler() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "usersandgroups";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Permission getRequiredPermission( @Nullable HttpServletRequest httpRequest, @Nullable List<String> pathTokens )
    {
        // Both arguments are ignored, so every request and path, including null ones, needs the
        // same readUserManager permission.
        return readUserManagerPermission;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extensionDisplayName()
    {
        // Taken from this extension's own message bundle, not from the plugin's.
        return MSG.getMsg( "webapi.name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extensionDescription()
    {
        return MSG.getMsg( "webapi.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey()
    {
        // Help key for the extension as a whole; the group handlers use keys that extend it, such
        // as "usersandgroups.webapi.groups".
        return "usersandgroups.webapi";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL()
    {
        // The absolute path is resolved through this class, and Class.getResource returns null if
        // the image is not found.
        return getClass().getResource( "/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_32.png" );
    }
}
