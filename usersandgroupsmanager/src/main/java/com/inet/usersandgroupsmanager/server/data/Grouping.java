package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Objects;

/**
 * A grouping of the users and groups list: a group type, a user account type or a state such as
 * "locked" or "inactive", together with whether it holds users or groups.
 */
@JsonData
public class Grouping
{

    /**
     * Either field may be null after JSON reading. hashCode and equals both accept null in either
     * field.
     */
    private Type type;

    private String key;

    /**
     * Private default constructor to use for Json
     */
    private Grouping()
    {
    }

    /**
     * Creates a grouping.
     * 
     * @param type whether the grouping holds users or groups
     * @param key the key of the grouping
     */
    public Grouping( Type type, String key )
    {
        this.type = type;
        this.key = key;
    }

    /**
     * Get the key of the grouping.
     * 
     * @return the key, e.g. a group type name or a user account type name
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Convert this object to a string, used as the key of a JSON map.
     * 
     * @return string with the value to identify this object
     */
    @Override
    public String toString()
    {
        // Format "type\nkey", in the manner of Hash.
        return new StringBuilder( type.name() ).append( "\n" ).append( key ).toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal groupings hash alike and can serve as map
        // keys.
        return Objects.hash( type, key );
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
        // Compares classes rather than using instanceof, so an instance of a subclass never equals
        // a plain Grouping.
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        Grouping other = (Grouping)obj;
        // Two null keys count as equal.
        return type == other.type && Objects.equals( key, other.key );
    }
}
