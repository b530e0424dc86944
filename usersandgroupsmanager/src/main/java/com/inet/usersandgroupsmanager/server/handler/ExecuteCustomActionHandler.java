/*
 * Runs a custom action, chosen by its key, on one user account. executeCustomAction resolves the
 * user from the request hash, then runs every CustomUserAction registered with the plugin manager
 * whose key equals the requested one. Hashes of other types and unknown user ids are passed over
 * without error, and nothing is returned to the client.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.server.data.ExecuteCustomActionRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handler to execute the custom action for an user
 */
public class ExecuteCustomActionHandler extends ServiceMethod<ExecuteCustomActionRequestData, Void>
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
     * @param request  the request
     * @param response the response
     * @param requestData  the request data 
     * @return always null
     */
    public Void executeCustomAction( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                     ExecuteCustomActionRequestData requestData) throws ClientMessageException
    {
        Hash hash = requestData.getHash();
        // Non-user hashes skip straight to the null return with no action run.
        if (hash.getType() == Type.user )
        {
            UserManager um = UserManager.getRecoveryEnabledInstance();
            UserAccount user = um.getUserAccount( hash.getId() );
            if(user != null)
            {
                // The action list is fetched on each call, so it reflects whatever extensions are
                // registered at that moment.
                List<CustomUserAction> actions = ServerPluginManager.getInstance().get( CustomUserAction.class );
                for( CustomUserAction action : actions )
                {
                    // There is no break, so if several registered actions share the key, each runs
                    // in list order.
                    if(requestData.getActionKey().equals( action.getActionKey() ))
                    {
                        action.performUserAction( user );
                    }
                }
            }
        }

        return null;
    }
    
    

    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data ) throws IOException
    {
        // Delegates after the cast, so the client always receives a null result.
        return executeCustomAction( request, response, (ExecuteCustomActionRequestData) data );
    }
}
