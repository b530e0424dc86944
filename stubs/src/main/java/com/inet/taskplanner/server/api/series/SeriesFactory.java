// Stand-in of the host program's SeriesFactory (the host is not available; see README.md): the extension that
// describes a kind of series and creates series from their definitions.
package com.inet.taskplanner.server.api.series;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * @param <T> the series type
 */
public abstract class SeriesFactory<T extends Series> implements NamedExtension {

    /** a {key} placeholder, filled from the trigger's values when the task runs */
    private static final Pattern PLACEHOLDER = Pattern.compile( "\\{[^{}]+\\}" );

    private final String extensionName;

    /**
     * @param extensionName the name definitions use to name this factory
     */
    protected SeriesFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @param seriesID the task id, or null for a new task
     * @return what the editor shows of this kind of series
     */
    public abstract SeriesInfo getInformation( GUID seriesID );

    /**
     * @param definition the definition
     * @param seriesID the task id, or null
     * @throws ValidationException with the messages for the user if the definition is not valid
     */
    public abstract void validate( SeriesDefinition definition, GUID seriesID ) throws ValidationException;

    /**
     * @param definition a valid definition
     * @param guid the task id
     * @return the series
     */
    protected abstract T createInstanceFrom( SeriesDefinition definition, GUID guid );

    public abstract SummaryInfo getSummary( SeriesDefinition definition );

    /**
     * @param definition the definition
     * @return the placeholder keys each entry of the series gives
     */
    public abstract Set<String> getKeys( SeriesDefinition definition );

    /**
     * @return comma separated words the editor's search finds this kind of series by
     */
    public abstract String getKeywords();

    /**
     * @param definition the definition
     * @return true if a property value holds a {key} placeholder that the trigger's values fill at run time
     */
    protected boolean hasTriggerPlaceholders( SeriesDefinition definition ) {
        for( String value : definition.getProperties().values() ) {
            if( value != null && PLACEHOLDER.matcher( value ).find() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param definition the definition
     * @return a summary with one entry for each property whose value holds a trigger placeholder
     */
    protected SummaryInfo getTriggerPlaceholderSummary( SeriesDefinition definition ) {
        List<SummaryEntry> entries = new ArrayList<>();
        for( Map.Entry<String, String> property : definition.getProperties().entrySet() ) {
            if( property.getValue() != null && PLACEHOLDER.matcher( property.getValue() ).find() ) {
                entries.add( new SummaryEntry( property.getKey(), property.getValue() ) );
            }
        }
        return new SummaryInfo( entries );
    }

    /**
     * Validates the definition and creates the series.
     * @param definition the definition, of this factory's extension name
     * @param taskId the task id
     * @return the series
     * @throws ValidationException if the definition is not valid
     */
    public final T createInstance( SeriesDefinition definition, GUID taskId ) throws ValidationException {
        if( !extensionName.equals( definition.getExtensionName() ) ) {
            throw new IllegalArgumentException( "Definition of " + definition.getExtensionName() + " given to " + extensionName );
        }
        validate( definition, taskId );
        return createInstanceFrom( definition, taskId );
    }
}
