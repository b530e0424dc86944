// Stand-in of the host program's MutableUserGroupData (the host is not available; see README.md): a set of group
// field values to write to a group; a null value removes the field's value.
package com.inet.usersandgroups.api.groups;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.usersandgroups.api.UserGroupField;

public class MutableUserGroupData {

    private final Map<UserGroupField<?>, Object> values = new LinkedHashMap<>();

    /**
     * @param field the field
     * @param value the new value; null removes the value
     */
    public void put( UserGroupField<?> field, Object value ) {
        if( field == null ) {
            throw new IllegalArgumentException( "field must not be null" );
        }
        values.put( field, value );
    }

    /**
     * @param field a field
     * @return the value put for it, null if none or removed
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( UserGroupField<T> field ) {
        return (T)values.get( field );
    }

    /**
     * @return a new set of the fields a value was put for
     */
    @SuppressWarnings( "rawtypes" )
    public Set<UserGroupField> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }

    /**
     * @return true if no field value was put
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }
}
