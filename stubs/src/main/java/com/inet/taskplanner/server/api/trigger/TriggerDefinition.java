// Stand-in of the host program's TriggerDefinition (the host is not available; see README.md): the stored
// settings of a task's trigger.
package com.inet.taskplanner.server.api.trigger;

import java.util.Map;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

public class TriggerDefinition extends AbstractDefinition<TriggerDefinition> {

    /**
     * @param extensionName the extension name of the TriggerFactory
     * @param properties the properties
     */
    public TriggerDefinition( String extensionName, Map<String, String> properties ) {
        super( extensionName, properties );
    }

    @Override
    public TriggerDefinition withProperties( Map<String, String> newProperties ) {
        return new TriggerDefinition( getExtensionName(), newProperties );
    }
}
