package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Objects;

/**
 * A hash object that contains a hash id and a type
 */
@JsonData
public class Hash
{

    /**
     * The type and id together make up the identity; the id may be null, for example for a new
     * element that is not created yet.
     */
    private Type type;

    private GUID id;

    /**
     * Private default constructor to use for Json
     * 
     * @deprecated for Json. Use {@link #Hash(Type, GUID)} normaly.
     */
    @Deprecated
    private Hash()
    {
    }

    /**
     * Create a hash with the type user
     * 
     * @param userAccountID the hash id of the user
     * @return Hash the hash object
     */
    public static Hash forUser( GUID userAccountID )
    {
        // Shortcut for new Hash(Type.user, id).
        return new Hash( Type.user, userAccountID );
    }

    /**
     * Create a hash with the type group
     * 
     * @param groupID the hash id of the group
     * @return Hash the hash object
     */
    public static Hash forGroup( GUID groupID )
    {
        return new Hash( Type.group, groupID );
    }

    /**
     * Hash constructor to identify a user or group e.g. from a client.
     * 
     * @param type the type to identify the grouping e.g. user, group
     * @param id the hash id of the user or group
     */
    public Hash( Type type, GUID id )
    {
        this.type = type;
        this.id = id;
    }

    /**
     * Get the type of the hash which specifies to what the id belongs.
     * 
     * @return the type that belongs to the id
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Get the id that is a hash code from the type.
     * 
     * @return the hash id, can be null
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * Convert this object to a string.
     * 
     * @return string with the value to identify this object
     */
    @Override
    public String toString()
    {
        // Format "type\nid". A null id becomes an empty second part, for example "user\n", which
        // valueOf reads back as a null id.
        return new StringBuilder( type.name() ).append( "\n" ).append( id == null ? "" : id ).toString();
    }

    /**
     * get back the object that was given with the string.
     * 
     * @param string the string that was created with toString
     * @return the hash object
     */
    public static Hash valueOf( String string )
    {
        // String.split drops trailing empty strings, so "user\n" gives length 1; the length check
        // covers this.
        String[] split = string.split( "\n" );
        GUID id = null;
        if( split.length > 1 && !StringFunctions.isEmpty( split[1] ) )
        {
            id = GUID.valueOf( split[1] );
        }
        // Type.valueOf throws IllegalArgumentException for an unknown type name.
        return new Hash( Type.valueOf( split[0] ), id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
        result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Exact class match, so a Hash never equals a GroupKeyHash even with the same type and id.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        Hash other = (Hash)obj;
        if( !Objects.equals( id, other.id ) )
        {
            return false;
        }
        if( type != other.type )
        {
            return false;
        }
        return true;
    }

}
