// Stand-in of the host program's LoginSettings (the host is not available; see README.md): one login of a user
// account, i.e. a login source (e.g. "system") and the login id the user signs in with there.
package com.inet.usersandgroups.api.user;

import java.util.Objects;

import com.inet.annotations.JsonData;

@JsonData
public class LoginSettings {

    private String loginSource;

    private String loginID;

    private String displayName;

    /**
     * @param loginSource the login source, e.g. "system"
     * @param loginID the login id within the source
     * @param displayName the name shown for the login; null to show the login id
     */
    public LoginSettings( String loginSource, String loginID, String displayName ) {
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.displayName = displayName;
    }

    public String getLoginSource() {
        return loginSource;
    }

    public String getLoginID() {
        return loginID;
    }

    /**
     * @return the name shown for the login, the login id if none was given
     */
    public String getDisplayName() {
        return displayName != null ? displayName : loginID;
    }

    /**
     * Equal if login source and login id are.
     */
    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof LoginSettings) ) {
            return false;
        }
        LoginSettings other = (LoginSettings)obj;
        return Objects.equals( loginSource, other.loginSource ) && Objects.equals( loginID, other.loginID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( loginSource, loginID );
    }

    @Override
    public String toString() {
        return loginSource + ":" + loginID;
    }
}
