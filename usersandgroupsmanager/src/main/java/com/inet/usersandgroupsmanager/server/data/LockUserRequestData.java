/*
 * Holds a request to lock one account: the account's hash and a sperrvermerk text. Both are read
 * through getters and filled only from JSON.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

@JsonData
public class LockUserRequestData {
    private Hash hash;
    private String sperrvermerk;

    public Hash getHash() {
        return hash;
    }

    public String getSperrvermerk() {
        return sperrvermerk;
    }
}
