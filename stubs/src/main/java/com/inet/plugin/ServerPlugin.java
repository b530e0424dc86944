// Stand-in of the host program's ServerPlugin (the host is not available; see README.md): the entry class of a
// plug-in.
package com.inet.plugin;

public interface ServerPlugin {

    /**
     * Registers the plug-in's extensions; called first.
     * @param spm the plug-in manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called after all plug-ins registered their extensions.
     * @param spm the plug-in manager
     */
    void init( ServerPluginManager spm );

    void reset();

    void restart();

    /**
     * Registers the plug-in's help.
     * @param container the help
     */
    default void registerHelp( HelpProviderContainer container ) {
    }
}
