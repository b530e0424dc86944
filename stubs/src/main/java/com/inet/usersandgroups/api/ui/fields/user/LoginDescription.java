// Stand-in of the host program's LoginDescription (the host is not available; see README.md): one login of a user
// account as sent to the client: the login source, the login ID there and the name shown for the login.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

@JsonData
public class LoginDescription {

    private String provider;

    private String loginID;

    private String loginDisplayName;

    private LoginDescription() {
    }

    /**
     * @param loginSource the login source, e.g. "system"
     * @param loginID the login ID within the source
     * @param displayName the name shown for the login
     */
    public LoginDescription( String loginSource, String loginID, String displayName ) {
        this.provider = loginSource;
        this.loginID = loginID;
        this.loginDisplayName = displayName;
    }

    /**
     * @return the login source
     */
    public String getProvider() {
        return provider;
    }

    public String getLoginID() {
        return loginID;
    }

    public String getLoginDisplayName() {
        return loginDisplayName;
    }
}
