// Stand-in of the host program's GroupType (the host is not available; see README.md): the name of a kind of
// group. There is one object per name, so types may be compared with ==.
package com.inet.usersandgroups.api.groups;

import java.util.concurrent.ConcurrentHashMap;

public final class GroupType {

    private static final ConcurrentHashMap<String, GroupType> TYPES = new ConcurrentHashMap<>();

    private final String name;

    private GroupType( String name ) {
        this.name = name;
    }

    /**
     * @param name the name of the type
     * @return the one type object of this name
     * @throws IllegalArgumentException if the name is null or empty
     */
    public static GroupType of( String name ) {
        if( name == null || name.isEmpty() ) {
            throw new IllegalArgumentException( "A group type needs a name." );
        }
        return TYPES.computeIfAbsent( name, GroupType::new );
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
