/*
 * Makes the plugin's message bundle reachable from the api package; the field refers to the same
 * object as UsersAndGroupsManagerServerPlugin.MSG.
 */
package com.inet.usersandgroupsmanager.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

@InternalApi
public class UsersAndGroupsMSG
{
    /**
     * messages of this project
     */
    public static final I18nMessages MSG = UsersAndGroupsManagerServerPlugin.MSG;

}
