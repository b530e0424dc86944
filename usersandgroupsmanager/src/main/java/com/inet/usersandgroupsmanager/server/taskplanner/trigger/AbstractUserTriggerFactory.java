/*
 * Shared Task Planner factory for triggers that are configured only through a user filter. A
 * subclass passes its extension name, message keys, type ID and icon path, and implements
 * newTrigger. getInformation lists the UserFilter fields and the user field keys the trigger
 * provides. validate, getSummary and createInstanceFrom each build a fresh UserFilter from the
 * TriggerDefinition; createInstanceFrom then hands it to newTrigger.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldUtils;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import java.net.URL;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared logic for triggers that react on user events.
 *
 * @param <T> the concrete trigger type
 */
abstract class AbstractUserTriggerFactory<T extends AbstractUserTrigger> extends TriggerFactory<T> {

    /**
     * Message keys, resolved through localize each time getInformation runs.
     */
    private final String nameKey;

    private final String descriptionKey;

    /**
     * Passed to TriggerInfo as the type ID and kept separate from the extension name given to the
     * superclass.
     */
    private final String typeId;

    private final String iconPath;

    /**
     * @param extensionName the extension name
     * @param nameKey display name key
     * @param descriptionKey description key
     * @param id trigger id
     * @param iconPath the icon path on the classpath
     */
    protected AbstractUserTriggerFactory( @Nonnull String extensionName, @Nonnull String nameKey, @Nonnull String descriptionKey,
            @Nonnull String id, @Nonnull String iconPath )
    {
        super( extensionName );
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.typeId = id;
        this.iconPath = iconPath;
    }

    @Override
    public TriggerInfo getInformation( @Nullable GUID id ) {
        ArrayList fields = new ArrayList( UserFilter.createFilterFields() );
        // getClass() is the concrete subclass, and the absolute path comes from it; the URL is
        // null if the resource is missing.
        URL iconUrl = getClass().getResource( this.iconPath );
        // The last argument lists the user field keys the trigger provides, the same keys the user
        // series factory returns from getKeys.
        return new TriggerInfo( getExtensionName(), localize( this.nameKey ), localize( this.descriptionKey ), iconUrl, this.typeId, fields,
                                UserFieldUtils.getFilterFieldKeys() );
    }

    @Override
    public void validate( @Nonnull TriggerDefinition definition, @Nullable GUID id ) throws ValidationException
    {
        // Any ValidationException from UserFilter goes straight to the caller.
        new UserFilter( definition ).validate();
    }

    @Override
    protected T createInstanceFrom( @Nonnull TriggerDefinition definition, @Nullable GUID guid )
    {
        // The GUID is ignored; each trigger gets its own filter.
        return newTrigger( new UserFilter( definition ) );
    }

    /**
     * Creates the concrete trigger.
     *
     * @param definition the filter definition
     * @return the trigger
     */
    protected abstract @Nonnull T newTrigger( @Nonnull UserFilter definition );

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition definition )
    {
        ArrayList<SummaryEntry> entries = new ArrayList<>();
        // The summary consists only of the filter's entries.
        new UserFilter( definition ).addSummary( entries );
        return new SummaryInfo( entries );
    }

    @Override
    public @Nonnull String getKeywords() {
        return "user,account,users and groups";
    }

    private static String localize( String key, Object... parameters )
    {
        // Resolves key in the plugin's message bundle and fills in any parameters.
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, parameters );
    }
}
