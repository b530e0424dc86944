// Stand-in of the host program's TriggerFactory (the host is not available; see README.md): the extension that
// describes a kind of trigger and creates triggers from their definitions.
package com.inet.taskplanner.server.api.trigger;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * @param <T> the trigger type
 */
public abstract class TriggerFactory<T extends Trigger> implements NamedExtension {

    private final String extensionName;

    /**
     * @param extensionName the name definitions use to name this factory
     */
    protected TriggerFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @param id the task id, or null for a new task
     * @return what the editor shows of this kind of trigger
     */
    public abstract TriggerInfo getInformation( GUID id );

    /**
     * @param definition the definition
     * @param id the task id, or null
     * @throws ValidationException with the messages for the user if the definition is not valid
     */
    public abstract void validate( TriggerDefinition definition, GUID id ) throws ValidationException;

    /**
     * @param definition a valid definition
     * @param guid the task id
     * @return the trigger
     */
    protected abstract T createInstanceFrom( TriggerDefinition definition, GUID guid );

    public abstract SummaryInfo getSummary( TriggerDefinition definition );

    /**
     * @return comma separated words the editor's search finds this kind of trigger by
     */
    public abstract String getKeywords();

    /**
     * Validates the definition and creates the trigger.
     * @param definition the definition, of this factory's extension name
     * @param taskId the task id
     * @return the trigger
     * @throws ValidationException if the definition is not valid
     */
    public final T createInstance( TriggerDefinition definition, GUID taskId ) throws ValidationException {
        if( !extensionName.equals( definition.getExtensionName() ) ) {
            throw new IllegalArgumentException( "Definition of " + definition.getExtensionName() + " given to " + extensionName );
        }
        validate( definition, taskId );
        return createInstanceFrom( definition, taskId );
    }
}
