package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.Type;

/**
 * a description for a filter options
 */
@JsonData
public class FilterDescription
{

    /**
     * Fields are written only to JSON. There are no getters.
     */
    private String key;

    private String displayName;

    private Type type;

    /**
     * Create a new instance
     *
     * @param key the key of the filter
     * @param displayname the display name of the field
     * @param type type
     */
    public FilterDescription( String key, String displayname, Type type )
    {
        this.key = key;
        this.displayName = displayname;
        this.type = type;
    }

}
