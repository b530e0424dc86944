/*
 * Registers the user series with the Task Planner and turns a stored SeriesDefinition into
 * UserFilter-based work. getInformation describes the series and its filter fields for the editor.
 * validate and getSummary each build a UserFilter from the definition to check or describe it, and
 * createInstanceFrom wraps a fresh UserFilter in a UserSeries. validate and getSummary skip the
 * filter when the definition still holds trigger placeholders.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.series;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldUtils;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for user series.
 */
public class UserSeriesFactory extends SeriesFactory<UserSeries> {

    /**
     * Creates the series factory.
     */
    public UserSeriesFactory()
    {
        // Extension name under which the Task Planner knows this series.
        super( "series.usersandgroups.users" );
    }

    @Override
    public SeriesInfo getInformation( @Nullable GUID seriesID ) {
        ArrayList fields = new ArrayList( UserFilter.createFilterFields() );
        // Resolved from the classpath; getResource returns null if the icon is not packaged.
        URL iconUrl = getClass().getResource( "/com/inet/usersandgroupsmanager/taskplanner/user_series_32.svg" );
        return new SeriesInfo( getExtensionName(), localize( "taskplanner.series.users.name" ),
                               localize( "taskplanner.series.users.description" ), iconUrl, "taskplanner.series.users", fields );
    }

    @Override
    public void validate( @Nonnull SeriesDefinition definition, @Nullable GUID seriesID ) throws ValidationException
    {
        // When the definition holds trigger placeholders, the filter is not checked here and
        // validation passes.
        if( hasTriggerPlaceholders( definition ) )
        {
            return;
        }
        new UserFilter( definition ).validate();
    }

    @Override
    protected UserSeries createInstanceFrom( @Nonnull SeriesDefinition definition, @Nullable GUID guid )
    {
        // Each series gets its own UserFilter built from the definition; the GUID is not used.
        return new UserSeries( new UserFilter( definition ) );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull SeriesDefinition definition )
    {
        if( hasTriggerPlaceholders( definition ) )
        {
            // The base class builds the placeholder summary, so no filter entries are added in
            // this case.
            return getTriggerPlaceholderSummary( definition );
        }
        ArrayList<SummaryEntry> entries = new ArrayList<>();
        new UserFilter( definition ).addSummary( entries );
        return new SummaryInfo( entries );
    }

    @Override
    public @Nonnull Set<String> getKeys( @Nonnull SeriesDefinition definition ) {
        // A case-insensitive TreeSet returns the keys sorted and keeps only one of two keys that
        // differ only in case, for example Name and name.
        Set<String> keys = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        keys.addAll( UserFieldUtils.getFilterFieldKeys() );
        return keys;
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
