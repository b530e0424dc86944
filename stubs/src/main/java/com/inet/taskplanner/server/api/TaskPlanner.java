// Stand-in of the host program's TaskPlanner (the host is not available; see README.md): a small task planner
// engine. It holds tasks (a trigger, an optional series and result actions), builds their parts with the
// registered factories, runs a task when its trigger fires or on demand, and keeps the runs.
package com.inet.taskplanner.server.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

public class TaskPlanner {

    private static final TaskPlanner INSTANCE = new TaskPlanner();

    /** how many runs are kept for each task; older ones are dropped */
    private static final int KEPT_EXECUTIONS = 50;

    /** a {key} placeholder in a property value */
    private static final Pattern PLACEHOLDER = Pattern.compile( "\\{([^{}]+)\\}" );

    private final Map<GUID, PlannedTask> tasks = new LinkedHashMap<>();

    private final Map<GUID, Deque<TaskExecution>> executions = new HashMap<>();

    public static TaskPlanner getInstance() {
        return INSTANCE;
    }

    /**
     * Validates the parts of a new task with their factories, creates its trigger and activates it.
     * @param ownerId the user account the task belongs to, or null
     * @param trigger the trigger definition
     * @param series the series definition, or null to run once for each firing of the trigger
     * @param actions the result action definitions
     * @return the new task
     * @throws ValidationException with the messages of all parts that are not valid; nothing is created then
     */
    public PlannedTask addTask( GUID ownerId, TriggerDefinition trigger, SeriesDefinition series, List<ResultActionDefinition> actions )
                    throws ValidationException {
        GUID taskId = GUID.generateNew();
        List<String> errors = new ArrayList<>();
        Trigger activeTrigger = null;
        TriggerFactory<?> triggerFactory = findFactory( TriggerFactory.class, trigger, errors );
        if( triggerFactory != null ) {
            try {
                activeTrigger = triggerFactory.createInstance( trigger, taskId );
            } catch( ValidationException e ) {
                errors.addAll( e.getErrors() );
            }
        }
        if( series != null ) {
            SeriesFactory<?> seriesFactory = findFactory( SeriesFactory.class, series, errors );
            if( seriesFactory != null ) {
                try {
                    seriesFactory.validate( series, taskId );
                } catch( ValidationException e ) {
                    errors.addAll( e.getErrors() );
                }
            }
        }
        for( ResultActionDefinition action : actions ) {
            ResultActionFactory<?> actionFactory = findFactory( ResultActionFactory.class, action, errors );
            if( actionFactory != null ) {
                try {
                    // an action does nothing until it is executed, so creating one only validates its definition
                    actionFactory.createInstance( action, taskId );
                } catch( ValidationException e ) {
                    errors.addAll( e.getErrors() );
                }
            }
        }
        if( !errors.isEmpty() ) {
            throw new ValidationException( errors );
        }
        PlannedTask task = new PlannedTask( taskId, ownerId, trigger, series, actions, activeTrigger );
        synchronized( this ) {
            tasks.put( taskId, task );
            executions.put( taskId, new ArrayDeque<>() );
        }
        activeTrigger.activate( taskId, values -> {
            if( getTask( taskId ) != null ) {
                run( task, values );
            }
        } );
        return task;
    }

    /**
     * Deletes a task, deactivates its trigger and drops its runs.
     * @param taskId the task id
     * @return true if the task existed
     */
    public boolean deleteTask( GUID taskId ) {
        PlannedTask task;
        synchronized( this ) {
            task = tasks.remove( taskId );
            executions.remove( taskId );
        }
        if( task == null ) {
            return false;
        }
        task.getActiveTrigger().deactivate();
        return true;
    }

    /**
     * @param taskId the task id
     * @return the task or null
     */
    public synchronized PlannedTask getTask( GUID taskId ) {
        return tasks.get( taskId );
    }

    /**
     * @return all tasks in the order they were added
     */
    public synchronized List<PlannedTask> getTasks() {
        return new ArrayList<>( tasks.values() );
    }

    /**
     * Runs a task now, in the calling thread, without trigger values.
     * @param taskId the task id
     * @return the run, finished
     * @throws IllegalArgumentException if there is no such task
     */
    public TaskExecution runTask( GUID taskId ) {
        PlannedTask task = getTask( taskId );
        if( task == null ) {
            throw new IllegalArgumentException( "No task " + taskId );
        }
        return run( task, Map.of() );
    }

    /**
     * @param taskId the task id, as the task's parts get it
     * @return the latest run of the task (the running one while it runs), or null if none
     */
    public synchronized TaskExecution getTaskExecution( GUID taskId ) {
        Deque<TaskExecution> list = executions.get( taskId );
        return list == null ? null : list.peekLast();
    }

    /**
     * @param taskId the task id
     * @return the kept runs of the task, oldest first
     */
    public synchronized List<TaskExecution> getTaskExecutions( GUID taskId ) {
        Deque<TaskExecution> list = executions.get( taskId );
        return list == null ? new ArrayList<>() : new ArrayList<>( list );
    }

    /**
     * Runs a task: with a series once for each entry (the trigger's values with the entry's values over them),
     * else once for the trigger's values.
     */
    private TaskExecution run( PlannedTask task, Map<String, String> triggerValues ) {
        TaskExecution execution = new TaskExecution( task.getId(), task.getOwnerId(), triggerValues );
        synchronized( this ) {
            Deque<TaskExecution> list = executions.get( task.getId() );
            if( list != null ) {
                list.addLast( execution );
                while( list.size() > KEPT_EXECUTIONS ) {
                    list.removeFirst();
                }
            }
        }
        try {
            if( task.getSeries() == null ) {
                runActions( task, execution, triggerValues );
            } else {
                SeriesDefinition definition = fillPlaceholders( task.getSeries(), triggerValues );
                Series series = getFactory( SeriesFactory.class, definition ).createInstance( definition, task.getId() );
                try {
                    for( Map<String, String> entry : series ) {
                        Map<String, String> values = new HashMap<>( triggerValues );
                        values.putAll( entry );
                        runActions( task, execution, values );
                    }
                } finally {
                    series.cleanUp( false );
                }
            }
        } catch( ValidationException | RuntimeException e ) {
            SeriesDefinition series = task.getSeries();
            execution.addError( (series != null ? series : task.getTrigger()).getExtensionName() + ": " + e.getMessage() );
        } finally {
            execution.finish();
        }
        return execution;
    }

    /**
     * Creates and executes each action of the task, its placeholders filled from the values. A failing action is
     * recorded and the next one runs.
     */
    private void runActions( PlannedTask task, TaskExecution execution, Map<String, String> values ) {
        execution.addEntry( values );
        for( ResultActionDefinition action : task.getActions() ) {
            ResultActionDefinition definition = fillPlaceholders( action, values );
            try {
                ResultAction instance = getFactory( ResultActionFactory.class, definition ).createInstance( definition, task.getId() );
                instance.execute( new ArrayList<>() ); // the stand-in planner runs no jobs, so there are no job results
            } catch( ValidationException | TaskExecutionException | RuntimeException e ) {
                execution.addError( definition.getExtensionName() + ": " + e.getMessage() );
            }
        }
    }

    /**
     * @return a copy of the definition whose {key} placeholders are replaced by the values of those keys (keys
     *         compared ignoring case); placeholders of unknown keys stay
     */
    static <D extends AbstractDefinition<D>> D fillPlaceholders( D definition, Map<String, String> values ) {
        Map<String, String> lookup = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        values.forEach( ( key, value ) -> {
            if( key != null && value != null ) {
                lookup.put( key, value );
            }
        } );
        Map<String, String> filled = new LinkedHashMap<>();
        for( Map.Entry<String, String> property : definition.getProperties().entrySet() ) {
            String value = property.getValue();
            if( value != null ) {
                Matcher matcher = PLACEHOLDER.matcher( value );
                StringBuilder result = new StringBuilder();
                while( matcher.find() ) {
                    String replacement = lookup.get( matcher.group( 1 ) );
                    matcher.appendReplacement( result, Matcher.quoteReplacement( replacement != null ? replacement : matcher.group() ) );
                }
                matcher.appendTail( result );
                value = result.toString();
            }
            filled.put( property.getKey(), value );
        }
        return definition.withProperties( filled );
    }

    /**
     * @return the registered factory of the definition's extension name, or null after adding a message to errors
     */
    private static <F> F findFactory( Class<F> type, AbstractDefinition<?> definition, List<String> errors ) {
        F factory = ServerPluginManager.getInstance().getSingleInstanceByName( type, definition.getExtensionName(), false );
        if( factory == null ) {
            errors.add( "There is no " + type.getSimpleName() + " named \"" + definition.getExtensionName() + "\"." );
        }
        return factory;
    }

    /**
     * @return the registered factory of the definition's extension name
     * @throws IllegalStateException if there is none
     */
    private static <F> F getFactory( Class<F> type, AbstractDefinition<?> definition ) {
        return ServerPluginManager.getInstance().getSingleInstanceByName( type, definition.getExtensionName(), true );
    }
}
