// Stand-in of the host program's SystemPermissionManager (the host is not available; see README.md).
package com.inet.permissions;

public class SystemPermissionManager {

    /**
     * Creates a permission, or returns the existing one of this key.
     * @param key the key
     * @param parentKey the key of the parent permission or null
     * @param group the group the permission is shown in
     * @param priority the sort priority
     * @param hidden whether it is hidden in the GUI
     * @param owner the plug-in class that owns it
     * @return the permission
     */
    public static Permission add( String key, String parentKey, String group, int priority, boolean hidden, Class<?> owner ) {
        return Permission.create( key, parentKey );
    }
}
