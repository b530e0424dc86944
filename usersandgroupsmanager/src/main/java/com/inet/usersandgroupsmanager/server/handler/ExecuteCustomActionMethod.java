/*
 * Runs plugin-provided custom actions against a single user account. executeCustomAction resolves
 * the hash to an account through the recovery-enabled user manager. It then calls
 * performUserAction on each registered CustomUserAction whose action key equals the requested key.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.server.data.ExecuteCustomActionRequestData;
import com.inet.usersandgroups.api.Hash;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Implements POST usersandgroupsmanager_executecustomaction
 * Hash user required
 *
 */
public class ExecuteCustomActionMethod extends ServiceMethod<ExecuteCustomActionRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_executecustomaction";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Executes a custom user account action for a given user account hash and an action key.
     * @param request not used
     * @param response not used
     * @param data request data that holds a user hash and a string key.
     * @return null
     */
    public Void executeCustomAction( HttpServletRequest request, HttpServletResponse response, ExecuteCustomActionRequestData data ) throws ClientMessageException {
        Hash hash = data.getHash();
        // A group hash, an unknown user id or a key that no action matches all end quietly with a
        // null result rather than an error.
        if (hash.getType() == Type.user)
        {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();

            UserAccount userAccount = userManager.getUserAccount( hash.getId() );
            if ( userAccount != null)
            {
                List<CustomUserAction> userActions = ServerPluginManager.getInstance().get( CustomUserAction.class );
                for ( CustomUserAction customUserAction : userActions )
                {
                    // Every matching action runs, in the order the plugin manager returns them,
                    // and the requested key is the receiver of equals, so it must be non-null.
                    if (data.getActionKey().equals(customUserAction.getActionKey())) {
                        customUserAction.performUserAction( userAccount );
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        return executeCustomAction( request, response, (ExecuteCustomActionRequestData)data );
    }

}
