/*
 * Request body for unlocking a user: the user's hash plus the alsoReactivate flag. The class never
 * assigns either field itself, so they default to null and false.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

@JsonData
public class UnlockUserRequestData
{
    private Hash hash;

    private boolean alsoReactivate;

    /**
     * @return the hash
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * @return alsoReactivate
     */
    public boolean isAlsoReactivate()
    {
        return alsoReactivate;
    }
}
