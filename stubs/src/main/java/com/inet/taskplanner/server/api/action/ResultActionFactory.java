// Stand-in of the host program's ResultActionFactory (the host is not available; see README.md): the extension
// that describes a kind of result action and creates actions from their definitions.
package com.inet.taskplanner.server.api.action;

import java.util.List;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * @param <T> the action type
 */
public abstract class ResultActionFactory<T extends ResultAction> implements NamedExtension {

    private final String extensionName;

    /**
     * @param extensionName the name definitions use to name this factory
     */
    protected ResultActionFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @param definition the definition
     * @return the kinds of job results the action takes
     */
    public abstract List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition );

    /**
     * @param taskExecutionId the task id, or null for a new task
     * @return what the editor shows of this kind of action
     */
    public abstract ResultActionInfo getInformation( GUID taskExecutionId );

    /**
     * @param definition the definition
     * @param taskExecutionId the task id, or null
     * @throws ValidationException with the messages for the user if the definition is not valid
     */
    protected abstract void validate( ResultActionDefinition definition, GUID taskExecutionId ) throws ValidationException;

    /**
     * @param definition a valid definition
     * @param taskExecutionId the task id
     * @return the action
     */
    protected abstract T createInstanceFrom( ResultActionDefinition definition, GUID taskExecutionId );

    public abstract SummaryInfo getSummary( ResultActionDefinition definition );

    /**
     * @return comma separated words the editor's search finds this kind of action by
     */
    public abstract String getKeywords();

    /**
     * Validates the definition and creates the action.
     * @param definition the definition, of this factory's extension name
     * @param taskId the task id
     * @return the action
     * @throws ValidationException if the definition is not valid
     */
    public final T createInstance( ResultActionDefinition definition, GUID taskId ) throws ValidationException {
        if( !extensionName.equals( definition.getExtensionName() ) ) {
            throw new IllegalArgumentException( "Definition of " + definition.getExtensionName() + " given to " + extensionName );
        }
        validate( definition, taskId );
        return createInstanceFrom( definition, taskId );
    }
}
