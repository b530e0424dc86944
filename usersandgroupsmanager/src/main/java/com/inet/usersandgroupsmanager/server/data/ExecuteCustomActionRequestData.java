package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Data to perform a custom action
 *
 */
@JsonData
public class ExecuteCustomActionRequestData
{
    /**
     * Filled in from JSON only. There are no setters, and both fields are null if the client omits
     * them.
     */
    private Hash hash;

    private String actionKey;

    /**
     * @return the hash
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * @return the actionKey
     */
    public String getActionKey()
    {
        return actionKey;
    }
}
