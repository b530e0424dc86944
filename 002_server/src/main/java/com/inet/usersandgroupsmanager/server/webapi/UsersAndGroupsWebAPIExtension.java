package com.inet.usersandgroupsmanager.server.webapi;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroupsmanager.server.webapi.groups.GroupListHandler;
import com.inet.usersandgroupsmanager.server.webapi.users.UserListHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers the WebAPI extension for users-and-groups functionality.
 *
 * It coordinates the registration of the handlers for users and groups
 * and specifies the permission required for accessing these operations.
 */
public class UsersAndGroupsWebAPIExtension extends WebAPIExtension
{
    /**
     * Localized messages for the users-and-groups extension.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroupsmanager.server.webapi.i18n.Messages", //$NON-NLS-1$
                                                             UsersAndGroupsWebAPIExtension.class );

    /**
     * Initializes the extension and registers the handlers for user and group operations.
     * The UserListHandler is responsible for the "users" path, and the GroupListHandler for the "groups" path.
     */
    public UsersAndGroupsWebAPIExtension()
    {
        // Each handler registers under its own path segment, so the users and groups endpoints sit
        // side by side below this extension.
        registerRequestHandler(new UserListHandler());
        registerRequestHandler(new GroupListHandler());
    }

    /**
     * This name is the path segment that selects the extension, so changing it moves every
     * endpoint below it.
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "usersandgroups";
    }

    /**
     * Specifies that all access to the users-and-groups API requires the users and groups manager permission.
     *
     * @param req the HTTP servlet request
     * @param path the parsed path elements
     * @return the required {@link Permission}
     */
    @Override
    public @Nullable Permission getRequiredPermission( @Nullable HttpServletRequest req, @Nullable List<String> path )
    {
        // The path and request are ignored, so every endpoint of this extension, including the
        // details and search-tag endpoints, needs the same manager permission.
        return UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER;
    }

    @Override
    public String extensionDisplayName()
    {
        // Display texts come from the message bundle, so the "webapi.name" and
        // "webapi.description" keys must exist there.
        return MSG.getMsg( "webapi.name" );
    }

    @Override
    public String extensionDescription()
    {
        return MSG.getMsg( "webapi.description" );
    }

    /**
     * Provides a unique key for contextual help.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "usersandgroups.webapi";
    }

    /**
     * Provides the URL to the extension's icon.
     *
     * @return the URL to the icon resource.
     */
    @Override
    public URL getIconURL()
    {
        // The absolute path is resolved against the class loader of the runtime class; if the
        // resource is absent the result is null.
        return getClass().getResource( "/com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_32.png" );
    }
}
