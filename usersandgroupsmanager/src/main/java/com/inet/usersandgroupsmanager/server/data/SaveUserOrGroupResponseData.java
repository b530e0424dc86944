package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Response to a save request; it carries either a confirmation text or the hash of the saved user
 * or group, since each constructor sets only one of them.
 */
@JsonData
public class SaveUserOrGroupResponseData
{
    private Hash hash;

    /**
     * Left null when the save went through and a hash is returned.
     */
    private String confirm;

    /**
     * Needed for Json decoding
     */
    private SaveUserOrGroupResponseData()
    {
    }

    /**
     * @param confirm a confirmation alert
     */
    public SaveUserOrGroupResponseData( String confirm )
    {
        this.confirm = confirm;
    }

    /**
     * @param hash the hash of the user or group.
     */
    public SaveUserOrGroupResponseData( Hash hash )
    {
        this.hash = hash;
    }

    /**
     * @return the hash of the user or group.
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * @return a confirmation alert
     */
    public String getConfirm()
    {
        return confirm;
    }
}
