package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * request data for the UI to calculate the permissions of one account
 */
@JsonData
public class EffectivePermissionsRequestData
{

    /**
     * Filled in from the request JSON. There is no null check here.
     */
    private Hash hash;

    /**
     * @return the hash of the account
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * @param hash the hash of the account
     */
    public void setHash( Hash hash )
    {
        this.hash = hash;
    }
}
