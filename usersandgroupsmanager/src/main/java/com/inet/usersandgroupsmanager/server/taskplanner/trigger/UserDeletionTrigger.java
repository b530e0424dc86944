package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import javax.annotation.Nonnull;

/**
 * Fires when a user account is deactivated, reactivated or deleted, depending on the configured mode.
 */
public class UserDeletionTrigger extends AbstractUserTrigger {

    /**
     * Compared exactly; any other value means none of the three events ever fires this trigger.
     */
    private final String mode;

    /**
     * @param definition filter definition
     * @param mode one of {@code deactivated}, {@code reactivated} or {@code deleted}
     */
    public UserDeletionTrigger( @Nonnull UserFilter definition, @Nonnull String mode )
    {
        super( definition );
        this.mode = mode;
    }

    @Override
    public void userAccountDeactivated( @Nonnull UserAccount userAccount ) {
        // Each listener fires only for its configured mode, so one instance reacts to one kind of
        // event.
        if( "deactivated".equals( this.mode ) )
        {
            fire( userAccount, false );
        }
    }

    @Override
    public void userAccountReactivated( @Nonnull UserAccount userAccount ) {
        if( "reactivated".equals( this.mode ) )
        {
            fire( userAccount, false );
        }
    }

    @Override
    public void userAccountDeleted( @Nonnull UserAccount userAccount ) {
        // The loop guard is not applied, so deletions fire without the update check.
        if( "deleted".equals( this.mode ) )
        {
            fire( userAccount, false );
        }
    }
}
