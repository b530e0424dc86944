package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

import java.util.HashMap;

/**
 * Request sent to save a user or group; decoded from JSON through the no-argument constructor, so
 * fields may be left unset by the client.
 */
@JsonData
public class SaveUserOrGroupRequestData
{

    private Hash hash;

    private Grouping createGrouping;

    /**
     * Only the three-argument constructor initialises this map; after JSON decoding it holds
     * whatever the client sent and may be null.
     */
    private HashMap<String, String> values;

    private boolean confirmed;

    /**
     * Needed for Json decoding
     */
    public SaveUserOrGroupRequestData()
    {
    }

    /**
     * @param hash the hash of the user or group.
     * @param createGrouping the grouping to create.
     * @param confirmed if the user confirmed the action in the user interface
     */
    public SaveUserOrGroupRequestData( Hash hash, Grouping createGrouping, boolean confirmed )
    {
        this.hash = hash;
        this.createGrouping = createGrouping;
        this.values = new HashMap<>();
        this.confirmed = confirmed;
    }

    /**
     * @return the hash of the user or group.
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * @return the grouping to create.
     */
    public Grouping getCreateGrouping()
    {
        return createGrouping;
    }

    /**
     * @return the fields
     */
    public HashMap<String, String> getValues()
    {
        // Returns the live map, so changes made by the caller are seen by this request.
        return values;
    }

    /**
     * @return if the user confirmed the action in the user interface
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

}
