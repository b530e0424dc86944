/*
 * Builds one text of extra notices shown before a user account is deleted, gathered from every
 * registered UserDeletionMessageProvider. The service method reads the hash from the request,
 * answers with an empty text when the hash is missing or names anything but a user, and otherwise
 * asks each provider for a message about that account. Null messages are dropped and the rest are
 * prefixed with " - " and joined by newlines. invoke casts the untyped request data and forwards
 * it to getDeletionMessages.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.annotations.JsonData;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Return a String which describes some additional restrictions (see
 * {@link UserDeletionMessageProvider#getUserDeletionMessage(UserAccount)})
 *
 */
public class GetUserDeletionMessagesHandler extends ServiceMethod<GetUserDeletionMessagesHandler.GetUserDeletionMessagesRequestData, GetUserDeletionMessagesHandler.GetUserDeletionMessagesResponseData>
{

    /**
     * Loads the message, if required.
     */
    public GetUserDeletionMessagesResponseData getDeletionMessages(@Nonnull HttpServletRequest request,
                                                            @Nonnull HttpServletResponse response,
                                                            GetUserDeletionMessagesRequestData data)
            throws IOException
    {
        Hash hash = data.hash;
        // Groups and absent hashes get no messages; the response keeps its initial empty string.
        if (hash == null || hash.getType() != Type.user)
        {
            return new GetUserDeletionMessagesResponseData();
        }
        UserAccount acc = UserManager.getRecoveryEnabledInstance().getUserAccount(hash.getId());

        GetUserDeletionMessagesResponseData rv = new GetUserDeletionMessagesResponseData();
        // Example: providers returning "A", null and "B" give " - A\n - B"; if no provider returns
        // a message, joining the empty list yields "".
        rv.response = String.join("\n", 
                DynamicExtensionManager.getInstance().get(UserDeletionMessageProvider.class).stream()
                .map(x -> x.getUserDeletionMessage(acc))
                .filter(Objects::nonNull)
                .map(x -> " - " + x)
                .collect(Collectors.toList()));
        return rv;
    }

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_getuserdeletionmessages";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data) throws IOException
    {
        return getDeletionMessages(request, response, (GetUserDeletionMessagesRequestData)data);
    }
    
    @JsonData
    public static class GetUserDeletionMessagesRequestData 
    {
        /**
         * Filled from the request JSON and may be null, which the handler checks before use.
         */
        Hash hash;
    }

    @JsonData
    public static class GetUserDeletionMessagesResponseData 
    {
        /**
         * Starts empty so the early return for non-user hashes still sends a text, not null.
         */
        String response = "";
    }
}
