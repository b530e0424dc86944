/*
 * Runs a task planner step that writes one field of one user account. It turns the stored user id
 * into a GUID, looks up the field definition by key, parses the stored text value for that
 * definition and lets the definition save it into an update record. Only a non-empty update record
 * is sent to the user manager. The work runs inside the task owner's account scope when
 * getOwnerScope supplies one, and the execution and user pair is recorded in ActionCooldown.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.action;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroupsmanager.server.taskplanner.ActionCooldown;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldUtils;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Task planner action that changes a field value on a user account.
 */
public class SetUserFieldAction extends UserActionBase {

    /**
     * Raw text from the action definition; parseUserId turns it into a GUID only when handle runs,
     * and blank text fails there.
     */
    private final String userId;

    private final String fieldKey;

    /**
     * Null when the factory could not resolve the field definition; handle then stops earlier
     * because the field definition is missing.
     */
    private final String value;

    /**
     * @param userId the user account id or placeholder
     * @param fieldKey the field key to set
     * @param value the value to apply
     */
    public SetUserFieldAction( @Nonnull String userId, @Nonnull String fieldKey, @Nullable String value,
                               @Nullable GUID taskExecutionId ) {
        super( taskExecutionId );
        this.userId = userId;
        this.fieldKey = fieldKey;
        this.value = value;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected void handle( List<JobResultContainer> resultValues ) throws TaskExecutionException {
        setProgress( 0 );

        // getOwnerScope may return null; try-with-resources then has nothing to close, and the
        // body runs under the current account.
        try( UserAccountScope ignored = getOwnerScope() ) {
            GUID targetUserId = parseUserId( userId );
            UserFieldDefinition<?> fieldDefinition = UserFieldUtils.findUserFieldDefinition( fieldKey );
            if( fieldDefinition == null ) {
                throw new IllegalArgumentException( UserActionBase.message( "taskplanner.action.setUserField.validation.fieldMissing" ) );
            }
            UserAccount userAccount = getUserManager().getUserAccount( targetUserId );
            if( userAccount == null ) {
                throw new IllegalArgumentException( UserActionBase.message( "taskplanner.action.user.validation.userNotFound", targetUserId ) );
            }

            Object parsedValue = UserFieldUtils.parseFieldValue( fieldDefinition, value );
            UserUpdateData updateData = new UserUpdateData();
            ((UserFieldDefinition<Object>)fieldDefinition).save( userAccount, updateData, parsedValue );

            GUID currentTaskExecutionId = getTaskExecutionId();
            if( currentTaskExecutionId != null ) {
                // Recorded before the update is applied, and even when updateData turns out empty,
                // so ActionCooldown.isRecent reports this execution and user as recent for the
                // next two minutes.
                ActionCooldown.recordAction( currentTaskExecutionId, targetUserId );
            }
            if( !updateData.getUserData().isEmpty() ) {
                getUserManager().updateUserData( targetUserId, updateData.getUserData() );
            }

            setProgress( 100 );
        } catch( Exception e ) {
            // Every failure, including the IllegalArgumentExceptions above, surfaces as a generic
            // execution error with the cause attached.
            throw new TaskExecutionException( e, TaskPlannerCodes.GenericExecutionError );
        }
    }

}
