/*
 * Gives a user account a login in the "system" source. Users may do this for themselves, and
 * admins for anyone. After checking the session, the permission, a non-blank name and that no
 * other active account holds it, the handler starts an add-sign-up mode on the request for the
 * target GUID. It then runs an anonymous LoginProcessor whose initializer calls
 * getOrCreateUserAccount with the name, and afterwards reads the result stored on the same
 * request. The processor must run between startAddSignUpMode and getAddSignUpModeResult. The
 * response describes the new login, or is null when no result was recorded.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.modules.signup.SignupAngularApplicationServlet;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.LoginDescription;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.PredefineSystemAccountRequestData;
import com.inet.usersandgroupsmanager.server.data.PredefineSystemAccountResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PredefineSystemLoginHandler extends ServiceMethod<PredefineSystemAccountRequestData, PredefineSystemAccountResponseData> {

    /**
     * @param request http servlet request
     * @param response http servlet response
     * @param data {@link PredefineSystemAccountRequestData}
     * @return Response
     * @throws IOException on error
     */
    public PredefineSystemAccountResponseData predefineSystemAccount(HttpServletRequest request, HttpServletResponse response,
                                                                     PredefineSystemAccountRequestData data) throws IOException {

        if (UserManager.getInstance().getCurrentUserAccount() == null) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notloggedin"));
        }
        // only admins may add a login to another user
        if (!UserManager.getInstance().getCurrentUserAccount().getID().toString().equals(data.getUserId()) && !SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.actionnotallowed"));
        }

        // A blank name such as "   " is rejected, but the name is passed on untrimmed, so " bob"
        // keeps its leading space.
        if (data.getLoginname() == null || data.getLoginname().trim().isEmpty()) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.predefineSystemLogin.nologinname"));
        }

        UserManager mngr = UserManager.getRecoveryEnabledInstance();
        // Only active accounts are searched. A name already held by the same user passes, so
        // repeating the call for that user is allowed.
        UserAccount account = mngr.findActiveUserAccount("system", data.getLoginname());
        if (account != null && !account.getID().toString().equals(data.getUserId())) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.predefineSystemLogin.alreadyassigned"));
        }

        // The target GUID is parsed from the same userId string that was compared above.
        LoginManager.startAddSignUpMode(request, null, GUID.valueOf(data.getUserId()));
        // Captured by the anonymous processor and returned from createLoginSettings; the source is
        // fixed to "system".
        final LoginSettings loginSettings = new LoginSettings("system", data.getLoginname(), null);
        // creating the processor registers the login for the sign up mode started above
        new LoginProcessor(null) {
            {
                // Runs in the instance initializer, after the superclass constructor. The
                // processor object is never kept, so it exists only for this call's effect.
                getOrCreateUserAccount(getLoginID());

            }

            @Override
            public @Nonnull LoginSettings createLoginSettings(String loginID) {
                return loginSettings;
            }

            @Override
            public boolean supportsRoles() {
                // The processor reports no role support, and every role query answers false.
                return false;
            }

            @Override
            public boolean isWebUserInRole(String role) {
                return false;
            }

            @Override
            public @Nonnull String getLoginSource() {
                return "system";
            }

            @Override
            public @Nullable String getLoginID() {
                return data.getLoginname();
            }
        };

        // Picks up whatever the processor registered under the sign-up mode started on this
        // request.
        LoginSettings newLoginSettings = LoginManager.getAddSignUpModeResult(request);

        if (newLoginSettings != null) {
            LoginDescription loginDescription = SignupAngularApplicationServlet.createLoginDescriptionFromSetting(newLoginSettings, request);
            return new PredefineSystemAccountResponseData(loginDescription);
        }
        // When no result was recorded, the client gets null instead of a login description.
        return null;

    }

    @Override
    public String getMethodName() {
        return "usersandgroupsmanager_predefinesystemlogin";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Object invoke(HttpServletRequest req, HttpServletResponse resp, Object arg) throws IOException {
        return predefineSystemAccount(req, resp, (PredefineSystemAccountRequestData)arg);
    }

}
