/*
 * Holds a request to reactivate one account: its hash and a map of string properties sent with it.
 * The setters are marked unused here; the fields are read through the getters.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

import java.util.HashMap;

@JsonData
public class ReactivateUserRequestData {
    private Hash hash;
    /**
     * The map is handed out as stored, so callers of getProperties see and change the same
     * instance; it is null if the request had none.
     */
    private HashMap<String, String> properties;

    public Hash getHash() {
        return hash;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    @SuppressWarnings( "unused" )
    public void setHash( Hash hash )
    {
        this.hash = hash;
    }

    @SuppressWarnings( "unused" )
    public void setProperties( HashMap<String, String> properties )
    {
        this.properties = properties;
    }
}
