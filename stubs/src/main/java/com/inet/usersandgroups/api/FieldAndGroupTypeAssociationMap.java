// Stand-in of the host program's FieldAndGroupTypeAssociationMap (the host is not available; see README.md):
// which group fields the groups of each type have.
package com.inet.usersandgroups.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.inet.usersandgroups.api.groups.GroupType;

public class FieldAndGroupTypeAssociationMap {

    private static final Map<GroupType, Set<UserGroupField<?>>> FIELDS = new LinkedHashMap<>();

    /**
     * Host-internal: gives the groups of a type a field.
     * @param type the group type
     * @param field the field
     */
    public static synchronized void associate( GroupType type, UserGroupField<?> field ) {
        FIELDS.computeIfAbsent( type, k -> new LinkedHashSet<>() ).add( field );
    }

    /**
     * @param type a group type
     * @return a new collection of the fields of the groups of this type
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static synchronized Collection<UserGroupField<Object>> getFieldsFor( GroupType type ) {
        return new ArrayList( FIELDS.getOrDefault( type, Set.of() ) );
    }

    /**
     * Host-internal.
     * @param key a field key
     * @return the field of this key of any group type, null if none
     */
    public static synchronized UserGroupField<?> getField( String key ) {
        for( Set<UserGroupField<?>> fields : FIELDS.values() ) {
            for( UserGroupField<?> field : fields ) {
                if( field.getKey().equals( key ) ) {
                    return field;
                }
            }
        }
        return null;
    }
}
