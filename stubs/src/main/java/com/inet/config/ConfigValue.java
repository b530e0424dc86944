// Stand-in of the host program's ConfigValue (the host is not available; see README.md): the current value of
// a setting, converted to its type.
package com.inet.config;

public class ConfigValue<T> {

    private final ConfigKey key;

    public ConfigValue( ConfigKey key ) {
        this.key = key;
    }

    @SuppressWarnings( "unchecked" )
    public T get() {
        String value = key.getValue();
        Class<?> type = key.getType();
        if( value == null ) {
            return null;
        }
        if( type == Boolean.class ) {
            return (T)Boolean.valueOf( value );
        }
        if( type == Integer.class ) {
            return (T)Integer.valueOf( value );
        }
        return (T)value;
    }
}
