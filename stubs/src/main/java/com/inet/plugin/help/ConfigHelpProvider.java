// Stand-in of the host program's ConfigHelpProvider (the host is not available; see README.md): the help pages
// of the configuration.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

public abstract class ConfigHelpProvider extends HelpProviderImpl {

    public ConfigHelpProvider( String name, int priority, Permission[] permissions ) {
        super( name, priority, permissions );
    }
}
