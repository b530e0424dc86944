// Stand-in of the host program's ResultActionDefinition (the host is not available; see README.md): the stored
// settings of one result action of a task.
package com.inet.taskplanner.server.api.action;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

public class ResultActionDefinition extends AbstractDefinition<ResultActionDefinition> {

    /**
     * @param extensionName the extension name of the ResultActionFactory
     * @param properties the properties; values may hold {key} placeholders filled from each entry's values
     */
    public ResultActionDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    @Override
    public ResultActionDefinition withProperties( Map<String, String> newProperties ) {
        return new ResultActionDefinition( getExtensionName(), newProperties );
    }
}
