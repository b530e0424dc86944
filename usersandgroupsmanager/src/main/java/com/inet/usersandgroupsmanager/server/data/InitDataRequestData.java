/*
 * Carries the client's init request, whose only value is whether the initial check should be
 * skipped.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class InitDataRequestData
{
    /**
     * Stays false unless the JSON sets it, since nothing else in this class can change it.
     */
    private boolean preventInitialCheck = false;

    /**
     * Only reflective JSON deserialization creates instances; no code here calls this constructor.
     */
    @SuppressWarnings("unused")
    private InitDataRequestData()
    {
        super();
    }

    /**
     * @return the preventInitialCheck
     */
    public boolean isPreventInitialCheck()
    {
        return preventInitialCheck;
    }
}
