package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

import javax.annotation.Nullable;

/**
 * Where the permission comes from
 *
 */
@JsonData
public class EffectivePermissionSource
{
    /**
     * Equality uses only the hash, so two sources with the same hash but different display names
     * or parent keys count as equal.
     */
    private Hash hash;

    private String displayName;

    private String parentKey;

    private boolean active = true;

    /**
     * for gson
     */
    @SuppressWarnings("unused")
    private EffectivePermissionSource()
    {
        super();
    }

    /**
     * Create a new instance
     *
     * @param hash hash id
     * @param displayName the display name
     */
    public EffectivePermissionSource( Hash hash, String displayName )
    {
        super();
        this.hash = hash;
        this.displayName = displayName;
    }

    /**
     * @param parentKey The group key of the parent.
     */
    public void setParentKey( String parentKey )
    {
        this.parentKey = parentKey;
    }

    /**
     * @return the parents group key
     */
    public String getParentKey()
    {
        return parentKey;
    }

    /**
     * @param active false if the source does not grant the permission, because it lacks the parent permission
     */
    public void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * @return true if the source grants the permission
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return the hash
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * hashCode is not overridden to match, so hash-based collections will not treat equal sources
     * as duplicates.
     */
    @Override
    public boolean equals( @Nullable Object other )
    {
        if( other instanceof EffectivePermissionSource )
        {
            // This throws a NullPointerException if this source's hash is null.
            return getHash().equals( ((EffectivePermissionSource)other).getHash() );
        }
        return false;
    }

}
