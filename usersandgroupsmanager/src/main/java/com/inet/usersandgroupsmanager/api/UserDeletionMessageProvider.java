package com.inet.usersandgroupsmanager.api;

import com.inet.annotations.PublicApi;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface to display a message in the delete dialog and show a message why a
 * user cannot be deleted.
 */
@PublicApi
public interface UserDeletionMessageProvider
{

    /**
     * A null return value will allow the deletion of the user
     * 
     * @param userAccount to check
     * @return null if the user can be deleted or a text message why the user can
     *         not be deleted
     */
    public @Nullable String getUserDeletionMessage( @Nonnull UserAccount userAccount );

}
