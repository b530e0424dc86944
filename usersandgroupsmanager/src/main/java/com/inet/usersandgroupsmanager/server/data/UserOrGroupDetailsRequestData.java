package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Filled only by JSON decoding; unset fields keep their defaults (null or false).
 */
@JsonData
public class UserOrGroupDetailsRequestData
{
    private Hash hash;

    /**
     * Used when the request is for creating a new user or group rather than loading an existing
     * one.
     */
    private Grouping createGrouping;

    private boolean preview;

    /**
     * Needed for Json decoding
     */
    public UserOrGroupDetailsRequestData()
    {
    }

    /**
     * @return the hash
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * @return the grouping to create
     */
    public Grouping getCreateGrouping()
    {
        return createGrouping;
    }

    /**
     * @return if it is a preview request.
     */
    public boolean isPreview()
    {
        return preview;
    }
}
