/*
 * Builds and checks the trigger that reacts to deactivated, reactivated or deleted user accounts.
 * The stored property deletionMode selects the event, and every method reads it with deactivated
 * as the default, so a definition without it acts as a deactivation trigger. getInformation places
 * a mode select field ahead of the UserFilter fields. validate gathers mode and filter errors into
 * one ValidationException, and createInstanceFrom passes the filter and the mode to
 * UserDeletionTrigger. getSummary shows the localized mode before the filter entries.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldUtils;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the user-deletion trigger.
 */
public class UserDeletionTriggerFactory extends TriggerFactory<UserDeletionTrigger> {

    /**
     * Creates the factory.
     */
    public UserDeletionTriggerFactory()
    {
        // Extension name under which the Task Planner knows this trigger.
        super( "trigger.usersandgroups.user-deletion" );
    }

    @Override
    public TriggerInfo getInformation( @Nullable GUID id ) {
        List fields = new ArrayList();
        // The field key deletionMode is the property that validate, createInstanceFrom and
        // getSummary read back.
        SelectField modeField = new SelectField( "deletionMode", localize( "taskplanner.trigger.userDeletion.mode" ), modeOptions() );
        // Preselects deactivated, the same value the other methods use when the property is
        // missing.
        modeField.setValue( "deactivated" );
        fields.add( modeField );
        // The filter fields follow the mode field.
        fields.addAll( UserFilter.createFilterFields() );
        URL iconUrl = getClass().getResource( "/com/inet/usersandgroupsmanager/taskplanner/user_deleted_32.svg" );
        return new TriggerInfo( getExtensionName(), localize( "taskplanner.trigger.userDeletion.name" ),
                localize( "taskplanner.trigger.userDeletion.description" ), iconUrl, "taskplanner.trigger.user-deletion", fields,
                UserFieldUtils.getFilterFieldKeys() );
    }

    @Override
    public void validate( @Nonnull TriggerDefinition definition, @Nullable GUID id ) throws ValidationException
    {
        List<String> errors = new ArrayList<>();
        // A missing property counts as deactivated, so only a stored value outside the three modes
        // fails this check.
        String mode = definition.getProperties().getOrDefault( "deletionMode", "deactivated" );
        if( !isValidMode( mode ) )
        {
            errors.add( localize( "taskplanner.trigger.userDeletion.validation.mode" ) );
        }
        // Filter errors are caught and merged, so mode and filter problems are reported together.
        // Example: an invalid mode plus two filter errors produce one exception with three
        // messages.
        try
        {
            new UserFilter( definition ).validate();
        }
        catch( ValidationException e )
        {
            errors.addAll( e.getErrors() );
        }
        // Throws only if at least one error was collected.
        if( !errors.isEmpty() )
        {
            throw new ValidationException( errors );
        }
    }

    @Override
    protected UserDeletionTrigger createInstanceFrom( @Nonnull TriggerDefinition definition, @Nullable GUID guid )
    {
        // The mode string is passed as stored; UserDeletionTrigger compares it with deactivated,
        // reactivated and deleted in its event callbacks.
        return new UserDeletionTrigger( new UserFilter( definition ), definition.getProperties().getOrDefault( "deletionMode", "deactivated" ) );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition definition ) {
        ArrayList<SummaryEntry> entries = new ArrayList<>();
        // modeLabelKey maps the mode to its message key, so a stored value it doesn't recognize is
        // shown with the deactivated label.
        String mode = localize( modeLabelKey( definition.getProperties().getOrDefault( "deletionMode", "deactivated" ) ) );
        entries.add( new SummaryEntry( localize( "taskplanner.trigger.userDeletion.mode" ), mode ) );
        // The filter entries follow the mode entry.
        new UserFilter( definition ).addSummary( entries );
        return new SummaryInfo( entries );
    }

    @Override
    public @Nonnull String getKeywords() {
        return "user,account,deactivate,reactivate,delete";
    }

    /**
     * The option keys are the same three values isValidMode accepts, listed as deactivated,
     * deleted, reactivated.
     */
    private static @Nonnull ArrayList<LocalizedKey> modeOptions()
    {
        ArrayList<LocalizedKey> options = new ArrayList<>();
        options.add( new LocalizedKey( "deactivated", localize( "taskplanner.trigger.userDeletion.mode.deactivated" ) ) );
        options.add( new LocalizedKey( "deleted", localize( "taskplanner.trigger.userDeletion.mode.deleted" ) ) );
        options.add( new LocalizedKey( "reactivated", localize( "taskplanner.trigger.userDeletion.mode.reactivated" ) ) );
        return options;
    }

    private static boolean isValidMode( @Nonnull String mode )
    {
        // Exact, case-sensitive comparison, so Deleted is rejected.
        return "deactivated".equals( mode ) || "deleted".equals( mode ) || "reactivated".equals( mode );
    }

    private static @Nonnull String modeLabelKey( @Nonnull String mode )
    {
        if( "deleted".equals( mode ) )
        {
            return "taskplanner.trigger.userDeletion.mode.deleted";
        }
        if( "reactivated".equals( mode ) )
        {
            return "taskplanner.trigger.userDeletion.mode.reactivated";
        }
        // Any value other than deleted or reactivated, including unknown ones, gets the
        // deactivated label.
        return "taskplanner.trigger.userDeletion.mode.deactivated";
    }

    private static String localize( String key, Object... parameters )
    {
        // Resolves key in the plugin's message bundle and fills in any parameters.
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, parameters );
    }
}
