/*
 * Extends Hash so that one value holds a type together with a custom group key, while the id
 * passed to the superclass is null. toString, hashCode and equals all add the group key to the
 * superclass behavior. Two instances with the same type and key are therefore equal and hash
 * alike.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;

/**
 * {@link Hash} that allows to hold a customize group key
 *
 */
@JsonData
public class GroupKeyHash extends Hash
{

    private String groupKey;

    /**
     * Create a new hash
     * 
     * @param type of the hash
     * @param groupKey the group key
     */
    public GroupKeyHash( Type type, String groupKey )
    {
        super( type, null );
        this.groupKey = groupKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Joins type name, id and group key with newline characters; since the id is null here, a
        // key "g1" gives the type name, then "null", then "g1".
        return new StringBuilder( getType().name() ).append( '\n' ).append( getId() ).append( '\n' ).append( groupKey ).toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the key into the superclass hash with the usual factor 31; a null key adds 0.
        return prime * result + ((groupKey == null) ? 0 : groupKey.hashCode());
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
        // The superclass check runs first, so objects that differ in type or id are rejected
        // before the group key is looked at.
        if( !super.equals( obj ) )
        {
            return false;
        }
        // The exact class check makes the cast below safe and keeps subclasses from comparing
        // equal.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        GroupKeyHash other = (GroupKeyHash)obj;
        // Null-safe key comparison: two null keys are equal, a null and a non-null key are not.
        if( groupKey == null )
        {
            if( other.groupKey != null )
            {
                return false;
            }
        }
        else if( !groupKey.equals( other.groupKey ) )
        {
            return false;
        }
        return true;
    }

}
