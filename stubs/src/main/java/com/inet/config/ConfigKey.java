// Stand-in of the host program's ConfigKey (the host is not available; see README.md): a configuration
// setting; its value starts at the default and can be set.
package com.inet.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigKey {

    private static final Map<String, ConfigKey> KEYS = new ConcurrentHashMap<>();

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    private volatile String value;

    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        this.value = defaultValue;
        KEYS.put( key, this );
    }

    public String getKey() {
        return key;
    }

    public Class<?> getType() {
        return type;
    }

    /**
     * @return the current value
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value; null restores the default.
     * @param value the new value
     */
    public void setValue( String value ) {
        this.value = value == null ? defaultValue : value;
    }

    /**
     * @param key the key name
     * @return the setting of this name or null
     */
    public static ConfigKey get( String key ) {
        return KEYS.get( key );
    }
}
