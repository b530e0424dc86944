// Stand-in of the host program's Hash (the host is not available; see README.md): identifies a user or a group by
// its type and id; its string form is "type\nid".
package com.inet.usersandgroups.api;

import java.util.Objects;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

@JsonData
public class Hash {

    private Type type;

    private GUID id;

    /**
     * @param type user or group
     * @param id the id of the user or group, may be null
     */
    public Hash( Type type, GUID id ) {
        this.type = type;
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public GUID getId() {
        return id;
    }

    /**
     * Reads the string form written by toString.
     * @param string "type\nid", the id part may be empty
     * @return the hash
     * @throws IllegalArgumentException if the type is unknown or the id is invalid
     */
    public static Hash valueOf( String string ) {
        String[] parts = string.split( "\n" );
        GUID id = parts.length > 1 && !parts[1].isEmpty() ? new GUID( parts[1] ) : null;
        return new Hash( Type.valueOf( parts[0] ), id );
    }

    @Override
    public String toString() {
        return type.name() + "\n" + ( id == null ? "" : id.toString() );
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, id );
    }

    /**
     * Equal if of the same class with the same type and id.
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        Hash other = (Hash)obj;
        return type == other.type && Objects.equals( id, other.id );
    }
}
