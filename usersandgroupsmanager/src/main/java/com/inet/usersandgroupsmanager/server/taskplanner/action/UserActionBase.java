/*
 * Base for user account actions: it keeps the optional task execution id and derives from it the
 * account scope the action runs under. It also parses user ids and looks up messages. Subclasses
 * open getOwnerScope in try-with-resources and then work through getUserManager.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.action;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import javax.annotation.Nullable;

/**
 * Shared user-account helpers for task planner actions.
 */
abstract class UserActionBase extends ResultAction {

    private final GUID taskExecutionId;

    protected UserActionBase( @Nullable GUID taskExecutionId ) {
        this.taskExecutionId = taskExecutionId;
    }

    protected @Nullable GUID getTaskExecutionId() {
        return taskExecutionId;
    }

    protected UserManager getUserManager() {
        return UserManager.getInstance();
    }

    /**
     * Returns null, meaning no scope switch, when the owner is null, is the privileged account, or
     * already is the current user. Without an execution the owner is the current user, so the
     * result is null.
     */
    protected @Nullable UserAccountScope getOwnerScope() {
        TaskExecution taskExecution = findTaskExecution();
        GUID ownerId = taskExecution != null ? taskExecution.getOwnerId() : getUserManager().getCurrentUserAccountID();
        GUID currentUserId = getUserManager().getCurrentUserAccountID();
        if( ownerId == null || UserManager.PRIVILEGED_ACCOUNT_ID.equals( ownerId ) || ownerId.equals( currentUserId ) ) {
            return null;
        }
        return UserAccountScope.create( ownerId );
    }

    protected @Nullable TaskExecution findTaskExecution() {
        // A null id skips the task planner lookup entirely.
        return taskExecutionId == null ? null : TaskPlanner.getInstance().getTaskExecution( taskExecutionId );
    }

    /**
     * Trims first, so " id " and "id" give the same GUID; null or blank text fails with the userId
     * validation message.
     */
    protected static GUID parseUserId( String userId ) {
        if( userId == null || userId.isBlank() ) {
            throw new IllegalArgumentException( UserActionBase.message( "taskplanner.action.user.validation.userId" ) );
        }
        return GUID.valueOf( userId.trim() );
    }

    static String message( String key, Object... args ) {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, args );
    }
}
