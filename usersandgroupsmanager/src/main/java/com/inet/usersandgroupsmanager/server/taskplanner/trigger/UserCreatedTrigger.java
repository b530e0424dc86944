/*
 * Trigger that runs its task for each newly created account the filter accepts. It passes false to
 * fire, so the ActionCooldown loop check is skipped while the rate limit still applies.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import javax.annotation.Nonnull;

/**
 * Fires after a user account was created.
 */
public class UserCreatedTrigger extends AbstractUserTrigger {

    /**
     * @param definition filter definition
     */
    public UserCreatedTrigger( @Nonnull UserFilter definition )
    {
        super( definition );
    }

    @Override
    public void userAccountCreated( @Nonnull UserAccount userAccount ) {
        fire( userAccount, false );
    }
}
