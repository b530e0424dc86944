// Stand-in of the host program's IModule (the host is not available; see README.md): an application of the browser
// GUI, shown as an entry in its launcher and reached at its path.
package com.inet.remote.gui;

import java.net.URL;

import com.inet.permissions.Permission;

public interface IModule {

    /**
     * @return the name shown to the user
     */
    String getName();

    /**
     * @return the description shown to the user
     */
    String getDescription();

    /**
     * @return the path of the module within the application, e.g. "/usersandgroups"
     */
    String getPath();

    /**
     * @return the permission needed to see and open the module, null if none
     */
    Permission getRequiredPermission();

    /**
     * @return the URL of the small icon, null if the module has only big icons
     */
    String getIconUrl();

    /**
     * @param size the wanted edge length in pixels
     * @return the icon that fits the size
     */
    URL getBigIconUrl( int size );

    /**
     * @return the color of the module's entry, as a CSS color
     */
    String getColor();

    /**
     * @return true if the module is not listed in the launcher
     */
    boolean isInternal();

    /**
     * @return true if the module can be used while the server runs in recovery mode
     */
    boolean availableInRecovery();
}
