/*
 * Connects the user-changed trigger to the shared user trigger factory. It supplies the extension
 * name, name and description keys, type ID and icon path, and wraps each filter in a
 * UserChangedTrigger.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import javax.annotation.Nonnull;

/**
 * Factory for the user-changed trigger.
 */
public class UserChangedTriggerFactory extends AbstractUserTriggerFactory<UserChangedTrigger> {

    /**
     * Creates the factory.
     */
    public UserChangedTriggerFactory()
    {
        // Argument order: extension name, name key, description key, type ID, then the classpath
        // icon path.
        super( "trigger.usersandgroups.user-changed", "taskplanner.trigger.userChanged.name", "taskplanner.trigger.userChanged.description",
                "taskplanner.trigger.user-changed", "/com/inet/usersandgroupsmanager/taskplanner/user_changed_32.svg" );
    }

    @Override
    protected @Nonnull UserChangedTrigger newTrigger( @Nonnull UserFilter definition )
    {
        return new UserChangedTrigger( definition );
    }
}
