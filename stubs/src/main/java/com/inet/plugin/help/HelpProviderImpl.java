// Stand-in of the host program's HelpProviderImpl (the host is not available; see README.md): the help pages of
// a plug-in, shown to users holding all the provider's permissions.
package com.inet.plugin.help;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

public abstract class HelpProviderImpl {

    private final String name;

    private final Permission[] permissions;

    public HelpProviderImpl( String name, int priority, Permission[] permissions ) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    /**
     * @param helpPage a page of this provider
     * @return true if the current user holds all the provider's permissions
     */
    public boolean isVisible( HelpPage helpPage ) {
        for( Permission permission : permissions ) {
            if( !SystemPermissionChecker.checkAccess( permission ) ) {
                return false;
            }
        }
        return true;
    }
}
