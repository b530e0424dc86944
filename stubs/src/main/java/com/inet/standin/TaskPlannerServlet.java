// Stand-in of the host program's task planner servlet (the host is not available; see README.md): lets a person use
// the stand-in TaskPlanner with HTTP calls and JSON: the task form (what the registered factories and field list
// generators offer, summaries), and tasks (create, list, run, delete, read their runs).
package com.inet.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParseException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.PlannedTask;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Below its path ("/taskplanner"), for a signed-in account that holds the permission "taskplanner":
 * <ul>
 * <li>GET /extensions: the information of each registered trigger, series and result action factory (fields with
 * their values, options and conditions)</li>
 * <li>POST /summary with a task (see below): the summaries of its parts by their factories</li>
 * <li>GET /fields: the filterable fields of the registered TaskFieldListGenerators; GET /entries?field=..
 * (&amp;filter=..&amp;filterId=..): the options of a select input from the first generator that serves it</li>
 * <li>POST /tasks with {"trigger":{"extensionName":..,"properties":{..}},"series":{..} (optional),"actions":[{..}]}:
 * creates the task (400 with "errors" if a part is not valid); GET /tasks, GET /tasks/{id}, DELETE /tasks/{id}</li>
 * <li>POST /tasks/{id}/run: runs the task now and answers the run; GET /tasks/{id}/executions: the kept runs</li>
 * </ul>
 */
public class TaskPlannerServlet extends HttpServlet {

    /** the path the launcher mounts this servlet at */
    public static final String PATH = "/taskplanner";

    private static final Json JSON = new Json();

    /** a task or its parts as the caller sends them */
    private static class TaskData {
        PartData trigger;

        PartData series;

        List<PartData> actions;
    }

    private static class PartData {
        String extensionName;

        Map<String, String> properties;
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        if( UserManager.getInstance().getCurrentUserAccount() == null ) {
            SignInFilter.challenge( response );
            return;
        }
        if( !SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "taskplanner" ) ) ) {
            SignInFilter.answer( response, HttpServletResponse.SC_FORBIDDEN, Map.of( "message", "The permission \"taskplanner\" is needed." ) );
            return;
        }
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        String[] parts = path.replaceAll( "^/+|/+$", "" ).split( "/" );
        String method = request.getMethod();
        try {
            Object result = handle( method, parts, request );
            if( result == null ) {
                SignInFilter.answer( response, HttpServletResponse.SC_NOT_FOUND, Map.of( "message", "Not found: " + method + " " + path ) );
            } else {
                SignInFilter.answer( response, HttpServletResponse.SC_OK, result );
            }
        } catch( ValidationException e ) {
            SignInFilter.answer( response, HttpServletResponse.SC_BAD_REQUEST, Map.of( "errors", e.getErrors() ) );
        } catch( JsonParseException | IllegalArgumentException | IllegalStateException e ) {
            SignInFilter.answer( response, HttpServletResponse.SC_BAD_REQUEST, Map.of( "message", String.valueOf( e.getMessage() ) ) );
        }
    }

    /**
     * @return the answer, or null for an unknown request or task
     */
    private Object handle( String method, String[] parts, HttpServletRequest request ) throws IOException, ValidationException {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        TaskPlanner planner = TaskPlanner.getInstance();
        String first = parts[0];
        if( parts.length == 1 && "GET".equals( method ) ) {
            switch( first ) {
                case "extensions":
                    Map<String, Object> extensions = new LinkedHashMap<>();
                    extensions.put( "triggers", spm.get( TriggerFactory.class ).stream().map( f -> describe( f.getInformation( null ) ) ).toList() );
                    extensions.put( "series", spm.get( SeriesFactory.class ).stream().map( f -> describe( f.getInformation( null ) ) ).toList() );
                    extensions.put( "actions", spm.get( ResultActionFactory.class ).stream().map( f -> describe( f.getInformation( null ) ) ).toList() );
                    return extensions;
                case "fields":
                    List<Object> fields = new ArrayList<>();
                    for( TaskFieldListGenerator generator : spm.get( TaskFieldListGenerator.class ) ) {
                        generator.generateFilterableFieldList().forEach( field -> fields.add( describe( field ) ) );
                    }
                    return fields;
                case "entries":
                    String fieldID = request.getParameter( "field" );
                    String filter = request.getParameter( "filter" );
                    for( TaskFieldListGenerator generator : spm.get( TaskFieldListGenerator.class ) ) {
                        List<DataEntry> entries = filter == null ? generator.getEntriesFor( fieldID )
                                        : generator.getEntriesFor( fieldID, filter, request.getParameter( "filterId" ) );
                        if( entries != null ) {
                            return entries;
                        }
                    }
                    return null;
                case "tasks":
                    return planner.getTasks().stream().map( TaskPlannerServlet::describe ).toList();
                default:
                    return null;
            }
        }
        if( parts.length == 1 && "POST".equals( method ) && ( "summary".equals( first ) || "tasks".equals( first ) ) ) {
            TaskData data = JSON.fromJson( new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ), TaskData.class );
            if( data == null || data.trigger == null || data.trigger.extensionName == null || ( data.series != null && data.series.extensionName == null )
                || ( data.actions != null && data.actions.stream().anyMatch( action -> action == null || action.extensionName == null ) ) ) {
                throw new IllegalArgumentException( "A task needs a trigger, and each part an extensionName." );
            }
            TriggerDefinition trigger = new TriggerDefinition( data.trigger.extensionName, data.trigger.properties );
            SeriesDefinition series = data.series == null ? null : new SeriesDefinition( data.series.extensionName, data.series.properties );
            List<ResultActionDefinition> actions = new ArrayList<>();
            for( PartData action : data.actions == null ? List.<PartData> of() : data.actions ) {
                actions.add( new ResultActionDefinition( action.extensionName, action.properties ) );
            }
            if( "summary".equals( first ) ) {
                return summaries( trigger, series, actions );
            }
            return describe( planner.addTask( UserManager.getInstance().getCurrentUserAccountID(), trigger, series, actions ) );
        }
        if( parts.length < 2 || !"tasks".equals( first ) ) {
            return null;
        }
        GUID taskId;
        try {
            taskId = new GUID( parts[1] );
        } catch( IllegalArgumentException e ) {
            return null;
        }
        PlannedTask task = planner.getTask( taskId );
        if( task == null ) {
            return null;
        }
        String action = parts.length == 3 ? parts[2] : "";
        switch( method + " " + action ) {
            case "GET ":
                return describe( task );
            case "DELETE ":
                planner.deleteTask( taskId );
                return Map.of( "deleted", taskId );
            case "POST run":
                return describe( planner.runTask( taskId ) );
            case "GET executions":
                return planner.getTaskExecutions( taskId ).stream().map( TaskPlannerServlet::describe ).toList();
            default:
                return null;
        }
    }

    /**
     * @return the summaries of the parts of a task by their factories
     * @throws IllegalStateException if a factory is not registered
     */
    private static Map<String, Object> summaries( TriggerDefinition trigger, SeriesDefinition series, List<ResultActionDefinition> actions ) {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "trigger", spm.getSingleInstanceByName( TriggerFactory.class, trigger.getExtensionName(), true ).getSummary( trigger ) );
        if( series != null ) {
            result.put( "series", spm.getSingleInstanceByName( SeriesFactory.class, series.getExtensionName(), true ).getSummary( series ) );
        }
        List<SummaryInfo> actionSummaries = new ArrayList<>();
        for( ResultActionDefinition action : actions ) {
            actionSummaries.add( spm.getSingleInstanceByName( ResultActionFactory.class, action.getExtensionName(), true ).getSummary( action ) );
        }
        result.put( "actions", actionSummaries );
        return result;
    }

    private static Map<String, Object> describe( PlannedTask task ) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "id", task.getId() );
        result.put( "ownerId", task.getOwnerId() );
        result.put( "trigger", task.getTrigger() );
        result.put( "series", task.getSeries() );
        result.put( "actions", task.getActions() );
        result.put( "summary", summaries( task.getTrigger(), task.getSeries(), task.getActions() ) );
        return result;
    }

    private static Map<String, Object> describe( TaskExecution execution ) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "taskId", execution.getTaskId() );
        result.put( "startTime", execution.getStartTime() );
        result.put( "endTime", execution.getEndTime() );
        result.put( "triggerValues", execution.getTriggerValues() );
        result.put( "entries", execution.getEntries() );
        result.put( "errors", execution.getErrors() );
        return result;
    }

    private static Map<String, Object> describe( TriggerInfo info ) {
        Map<String, Object> result = describe( info.getExtensionName(), info.getDisplayName(), info.getDescription(), info.getId(), info.getFields() );
        result.put( "placeholderKeys", info.getPlaceholderKeys() );
        return result;
    }

    private static Map<String, Object> describe( SeriesInfo info ) {
        return describe( info.getExtensionName(), info.getDisplayName(), info.getDescription(), info.getId(), info.getFields() );
    }

    private static Map<String, Object> describe( ResultActionInfo info ) {
        return describe( info.getExtensionName(), info.getDisplayName(), info.getDescription(), info.getId(), info.getFields() );
    }

    private static Map<String, Object> describe( String extensionName, String displayName, String description, String id, List<Field> fields ) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "extensionName", extensionName );
        result.put( "name", displayName );
        result.put( "description", description );
        result.put( "id", id );
        result.put( "fields", fields.stream().map( TaskPlannerServlet::describe ).toList() );
        return result;
    }

    /**
     * @return an input of the form: its kind (the simple class name), key, label, value, options and the conditions
     *         under which it is shown
     */
    private static Map<String, Object> describe( Field field ) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put( "type", field.getClass().getSimpleName() );
        result.put( "key", field.getKey() );
        result.put( "label", field.getLabel() );
        result.put( "value", field.getValue() );
        if( field instanceof SelectField select ) {
            result.put( "options", select.getOptions() );
        }
        if( field instanceof SelectInputField input ) {
            result.put( "allowCustomValues", input.isAllowCustomValues() );
            result.put( "display", input.getDisplay() );
        }
        List<String> conditions = new ArrayList<>();
        for( FieldCondition condition : field.getConditions() ) {
            conditions.add( condition.getFieldKey() + " " + condition.getOp() + " " + condition.getValue() );
        }
        result.put( "conditions", conditions );
        return result;
    }
}
