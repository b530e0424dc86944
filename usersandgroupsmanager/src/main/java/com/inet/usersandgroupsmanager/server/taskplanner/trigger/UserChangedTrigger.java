/*
 * Trigger that runs its task after each user account update and filters and passes on only the
 * account as it is after the change. It calls fire with true, which turns on the ActionCooldown
 * loop check.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import javax.annotation.Nonnull;

/**
 * Fires after a user account was updated.
 */
public class UserChangedTrigger extends AbstractUserTrigger {

    /**
     * @param definition filter definition
     */
    public UserChangedTrigger( @Nonnull UserFilter definition )
    {
        super( definition );
    }

    @Override
    public void userAccountUpdated( @Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter ) {
        fire( userAccountAfter, true );
    }
}
