/*
 * Connects the user-created trigger to the shared user trigger factory. It supplies the extension
 * name, name and description keys, type ID and icon path, and wraps each filter in a
 * UserCreatedTrigger.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import javax.annotation.Nonnull;

/**
 * Factory for the user-created trigger.
 */
public class UserCreatedTriggerFactory extends AbstractUserTriggerFactory<UserCreatedTrigger> {

    /**
     * Creates the factory.
     */
    public UserCreatedTriggerFactory()
    {
        // Argument order: extension name, name key, description key, type ID, then the classpath
        // icon path.
        super( "trigger.usersandgroups.user-created", "taskplanner.trigger.userCreated.name", "taskplanner.trigger.userCreated.description",
                "taskplanner.trigger.user-created", "/com/inet/usersandgroupsmanager/taskplanner/user_created_32.svg" );
    }

    @Override
    protected @Nonnull UserCreatedTrigger newTrigger( @Nonnull UserFilter definition )
    {
        return new UserCreatedTrigger( definition );
    }
}
