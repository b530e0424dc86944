// Stand-in of the host program's ServerPluginManager (the host is not available; see README.md): the registry
// of extensions, by extension point, and of the loaded plug-ins.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerPluginManager {

    /** true if the host serves HTTP with the servlet API */
    public static boolean IS_SERVLET_API;

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    private final Set<String> loadedPlugins = new HashSet<>();

    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param extensionPoint the type of the extension point
     * @param extension the extension
     */
    public synchronized <T> void register( Class<T> extensionPoint, T extension ) {
        extensions.computeIfAbsent( extensionPoint, k -> new ArrayList<>() ).add( extension );
    }

    /**
     * @param extensionPoint the type of the extension point
     * @return the registered extensions, in the order of their registration
     */
    @SuppressWarnings( "unchecked" )
    public synchronized <T> List<T> get( Class<T> extensionPoint ) {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( extensionPoint, List.of() ) );
    }

    /**
     * @param extensionPoint the type of the extension point
     * @return the one registered extension
     * @throws IllegalStateException if not exactly one is registered
     */
    public <T> T getSingleInstance( Class<T> extensionPoint ) {
        List<T> list = get( extensionPoint );
        if( list.size() != 1 ) {
            throw new IllegalStateException( list.size() + " extensions registered for " + extensionPoint.getName() );
        }
        return list.get( 0 );
    }

    /**
     * @param extensionPoint the type of the extension point
     * @param name the extension name
     * @param throwIfMissing whether a missing extension is an error
     * @return the extension of this name, or null if none and throwIfMissing is false
     * @throws IllegalStateException if none and throwIfMissing is true
     */
    public <T> T getSingleInstanceByName( Class<T> extensionPoint, String name, boolean throwIfMissing ) {
        for( T extension : get( extensionPoint ) ) {
            if( extension instanceof NamedExtension && ((NamedExtension)extension).getExtensionName().equals( name ) ) {
                return extension;
            }
        }
        if( throwIfMissing ) {
            throw new IllegalStateException( "No extension " + name + " registered for " + extensionPoint.getName() );
        }
        return null;
    }

    /**
     * Marks a plug-in loaded; the host's start calls it.
     * @param id the plug-in id
     */
    public synchronized void setPluginLoaded( String id ) {
        loadedPlugins.add( id );
    }

    public synchronized boolean isPluginLoaded( String id ) {
        return loadedPlugins.contains( id );
    }

    /**
     * @param id the plug-in id
     * @param executable runs now if the plug-in is loaded
     */
    public void runIfPluginLoaded( String id, Executable executable ) {
        if( isPluginLoaded( id ) ) {
            executable.execute();
        }
    }
}
