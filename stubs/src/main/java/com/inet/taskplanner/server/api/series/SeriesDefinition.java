// Stand-in of the host program's SeriesDefinition (the host is not available; see README.md): the stored
// settings of a task's series.
package com.inet.taskplanner.server.api.series;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

public class SeriesDefinition extends AbstractDefinition<SeriesDefinition> {

    /**
     * @param extensionName the extension name of the SeriesFactory
     * @param properties the properties; values may hold {key} placeholders filled from the trigger's values
     */
    public SeriesDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    @Override
    public SeriesDefinition withProperties( Map<String, String> newProperties ) {
        return new SeriesDefinition( getExtensionName(), newProperties );
    }
}
