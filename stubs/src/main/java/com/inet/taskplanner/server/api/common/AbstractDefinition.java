// Stand-in of the host program's AbstractDefinition (the host is not available; see README.md): the stored
// settings of one task part, the extension name of its factory and its properties.
package com.inet.taskplanner.server.api.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @param <T> the concrete definition type
 */
public abstract class AbstractDefinition<T extends AbstractDefinition<T>> {

    private final String extensionName;

    private final Map<String, String> properties;

    /**
     * @param extensionName the extension name of the factory that reads this definition
     * @param properties the properties; copied
     */
    protected AbstractDefinition( String extensionName, Map<String, String> properties ) {
        this.extensionName = extensionName;
        this.properties = Collections.unmodifiableMap( new LinkedHashMap<>( properties == null ? Map.of() : properties ) );
    }

    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return the properties, not modifiable
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @param key the property key
     * @return the value or null if not set
     */
    public String getProperty( String key ) {
        return properties.get( key );
    }

    /**
     * @param newProperties the properties of the copy
     * @return a definition for the same extension with other properties
     */
    public abstract T withProperties( Map<String, String> newProperties );

    @Override
    public String toString() {
        return extensionName + properties;
    }
}
