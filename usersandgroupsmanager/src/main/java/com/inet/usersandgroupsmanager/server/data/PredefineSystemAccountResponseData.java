/*
 * Wraps the LoginDescription returned to the client to prefill a new or edited account. The value
 * is fixed at construction, and there is no getter; it is only written out as JSON.
 */
package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.fields.user.LoginDescription;

@JsonData
public class PredefineSystemAccountResponseData {

    private LoginDescription loginDescription;

    /**
     * Private no-argument constructor, not called in this code; it lets reflective JSON
     * deserialization create instances.
     */
    @SuppressWarnings("unused")
    private PredefineSystemAccountResponseData()
    {
        super();
    }

    /**
     * data to prefill a user account.
     *
     * @param loginDescription containing information
     */
    public PredefineSystemAccountResponseData(LoginDescription loginDescription)
    {
        this.loginDescription = loginDescription;
    }
}
