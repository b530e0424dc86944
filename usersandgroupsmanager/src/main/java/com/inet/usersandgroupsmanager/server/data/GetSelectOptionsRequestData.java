/*
 * Carries a client request for the options of a select field. The fields name the grouping type,
 * group key, entry hash and field key, a search term, and two int sizes. It has only getters, so
 * values arrive through JSON deserialization; int sizes missing from the JSON stay 0.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;

@JsonData
public class GetSelectOptionsRequestData {
    private Type groupingType;

    private String groupKey;

    private Hash hash;

    private String fieldKey;

    private String searchTerm;

    private int chunkSize;

    private int currentSize;

    public Type getGroupingType() {
        return groupingType;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public Hash getHash() {
        return hash;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }
}
