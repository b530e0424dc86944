// Stand-in of the host program's Permission (the host is not available; see README.md): a named system
// permission with an optional parent; every permission created is kept in one registry.
package com.inet.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Permission {

    private static final Map<String, Permission> ALL = new LinkedHashMap<>();

    /** the permission to change the configuration */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String key;

    private final String parentKey;

    private Permission( String key, String parentKey ) {
        this.key = key;
        this.parentKey = parentKey;
    }

    static synchronized Permission create( String key, String parentKey ) {
        return ALL.computeIfAbsent( key, k -> new Permission( k, parentKey ) );
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the key of the parent permission or null for a top-level permission
     */
    public String getParentKey() {
        return parentKey;
    }

    public static synchronized Permission[] values() {
        return ALL.values().toArray( new Permission[0] );
    }

    /**
     * @param key the key
     * @return the existing permission
     * @throws IllegalArgumentException if no permission has this key
     */
    public static synchronized Permission valueOf( String key ) {
        Permission permission = ALL.get( key );
        if( permission == null ) {
            throw new IllegalArgumentException( "Unknown permission: " + key );
        }
        return permission;
    }

    public static Permission valueOfExistingOrCreate( String key ) {
        return create( key, null );
    }
}
