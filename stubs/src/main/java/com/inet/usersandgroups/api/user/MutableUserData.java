// Stand-in of the host program's MutableUserData (the host is not available; see README.md): a set of user field
// values to write to an account; a null value removes the field's value.
package com.inet.usersandgroups.api.user;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.inet.usersandgroups.api.UserField;

public class MutableUserData {

    private final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    /**
     * @param field the field
     * @param value the new value; null removes the value
     */
    public void put( UserField<?> field, Object value ) {
        if( field == null ) {
            throw new IllegalArgumentException( "field must not be null" );
        }
        values.put( field, value );
    }

    /**
     * @return true if no field value was put
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * @return the fields a value was put for
     */
    public Set<UserField<?>> getIncludedFields() {
        return Collections.unmodifiableSet( values.keySet() );
    }

    /**
     * @param field a field
     * @return the value put for it, null if none or removed
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( UserField<T> field ) {
        return (T)values.get( field );
    }
}
