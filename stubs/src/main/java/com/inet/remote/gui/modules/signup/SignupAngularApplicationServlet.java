// Stand-in of the host program's SignupAngularApplicationServlet (the host is not available; see README.md): only
// its helper that describes a login for the browser.
package com.inet.remote.gui.modules.signup;

import jakarta.servlet.http.HttpServletRequest;

import com.inet.usersandgroups.api.ui.fields.user.LoginDescription;
import com.inet.usersandgroups.api.user.LoginSettings;

public class SignupAngularApplicationServlet {

    /**
     * @param login a login
     * @param request the request
     * @return the description of the login for the browser
     */
    public static LoginDescription createLoginDescriptionFromSetting( LoginSettings login, HttpServletRequest request ) {
        return new LoginDescription( login.getLoginSource(), login.getLoginID(), login.getDisplayName() );
    }
}
