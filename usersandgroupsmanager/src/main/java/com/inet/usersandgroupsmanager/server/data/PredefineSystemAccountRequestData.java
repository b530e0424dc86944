package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class PredefineSystemAccountRequestData {
    private String name;

    /**
     * Defaults to an empty string when the request does not come from editing an existing user.
     */
    private String userId = "";

    @SuppressWarnings("unused")
    private PredefineSystemAccountRequestData()
    {
        super();
    }

    /**
     * @return the loginname
     */
    public String getLoginname()
    {
        // Returns the JSON field "name" rather than a field called "loginname".
        return name;
    }

    /**
     * @return the userId, if called from edit user
     */
    public String getUserId()
    {
        return userId;
    }

}
