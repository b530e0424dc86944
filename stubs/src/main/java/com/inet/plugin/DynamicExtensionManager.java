// Stand-in of the host program's DynamicExtensionManager (the host is not available; see README.md): the
// registry of extensions that can be added at run time. It answers these together with those registered with
// the ServerPluginManager for the same type.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    public synchronized <T> void register( Class<T> extensionPoint, T extension ) {
        extensions.computeIfAbsent( extensionPoint, k -> new ArrayList<>() ).add( extension );
    }

    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> extensionPoint ) {
        List<T> list = ServerPluginManager.getInstance().get( extensionPoint );
        synchronized( this ) {
            list.addAll( (List<T>)extensions.getOrDefault( extensionPoint, List.of() ) );
        }
        return list;
    }
}
