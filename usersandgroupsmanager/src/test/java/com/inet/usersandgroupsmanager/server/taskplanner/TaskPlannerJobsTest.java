/*
 * Tests the plug-in's task planner extensions end to end against a started host. The part and
 * trigger helpers build the JSON for a trigger, series or action, and task posts them to the task
 * planner to create a task. Users are created and changed through the plug-in's save service
 * method, which fires the user triggers. Each test then reads results back from UserManager and
 * from the task's execution list. The host and its users and tasks are shared by all tests, and
 * the distinct last names keep one test's filter from matching users made by another.
 */
package com.inet.usersandgroupsmanager.server.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.TestHost;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

/**
 * The jobs of the plug-in's task planner extensions, run by the stand-in task planner of the started host: tasks are
 * created and run over HTTP, users created and changed through the plug-in's service methods.
 */
public class TaskPlannerJobsTest {

    /**
     * Extension name of the set-user-field action; run errors from this action start with it
     * followed by ": ".
     */
    private static final String SET_FIELD = "result.usersandgroups.set-user-field";

    /** @return a part of a task: extension name and properties (keys and values alternating) */
    private static String part( String extensionName, String... keysAndValues ) {
        JsonObject properties = new JsonObject();
        // Expects an even count of arguments; with an odd count the last read of keysAndValues[i +
        // 1] runs past the array end.
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            properties.addProperty( keysAndValues[i], keysAndValues[i + 1] );
        }
        // Gson serializes the properties object, so its values are escaped, while the extension
        // name is pasted in as it is; part("a", "k", "v") gives
        // {"extensionName":"a","properties":{"k":"v"}}.
        return "{\"extensionName\":\"" + extensionName + "\",\"properties\":" + properties + "}";
    }

    /** @return a user trigger whose filter is: last name equals the value */
    private static String trigger( String kind, String lastName, String... more ) {
        // The filter pairs come first and the extra pairs are appended after them, as the deletion
        // test does with deletionMode.
        String[] filter = { "userFilterType", "lastname", "userFilterTextOperator", "equals", "userFilterTextValue", lastName };
        // The kind is appended to the trigger prefix, so "user-created" becomes
        // "trigger.usersandgroups.user-created".
        return part( "trigger.usersandgroups." + kind, Stream.concat( Stream.of( filter ), Stream.of( more ) ).toArray( String[]::new ) );
    }

    private static TestHost.Response send( String path, String body ) {
        // Every task planner request is sent as the admin user.
        return TestHost.post( "/taskplanner" + path, body, "admin" );
    }

    /** @return the id of the new task */
    private static String task( String trigger, String series, String... actions ) {
        // The series key is left out when series is null, and with no actions the body ends with
        // "actions":[] as in the deletion test.
        TestHost.Response response = send( "/tasks", "{\"trigger\":" + trigger + ( series == null ? "" : ",\"series\":" + series ) + ",\"actions\":["
                                                      + String.join( ",", actions ) + "]}" );
        // The response body is the failure message, so a rejected task shows the server's reason.
        assertEquals( 200, response.status(), response.body() );
        return response.json().getAsJsonObject().get( "id" ).getAsString();
    }

    private static JsonArray executions( String taskId ) {
        // One entry per run of the task; the tests compare only the array's size and the errors of
        // an entry.
        return TestHost.get( "/taskplanner/tasks/" + taskId + "/executions", "admin" ).json().getAsJsonArray();
    }

    private static TestHost.Response service( String method, String json ) {
        // The method name is appended to the service prefix, so "save" posts to
        // /usersandgroups/usersandgroupsmanager_save; any status other than 200 fails the test
        // here.
        TestHost.Response response = TestHost.post( "/usersandgroups/usersandgroupsmanager_" + method, json, "admin" );
        assertEquals( 200, response.status(), response.body() );
        return response;
    }

    /** @return the id of the user created through the save method */
    private static GUID createUser( String lastName ) {
        // A hash of "user\n" with no id after the newline, together with createGrouping, makes
        // save create a Standard user; the id of the new user is read from the hash in the answer.
        JsonObject hash = service( "save", "{\"hash\":\"user\\n\",\"createGrouping\":{\"type\":\"user\",\"key\":\"Standard\"},\"values\":{\"lastname\":\""
                                           + lastName + "\"}}" ).json().getAsJsonObject().getAsJsonObject( "hash" );
        return new GUID( hash.get( "id" ).getAsString() );
    }

    private static void changeUser( GUID id, String field, String value ) {
        // The hash "user\n" followed by the id addresses the existing user, and only the one named
        // field is sent as a value.
        service( "save", "{\"hash\":\"user\\n" + id + "\",\"values\":{\"" + field + "\":\"" + value + "\"}}" );
    }

    private static UserAccount user( GUID id ) {
        // Reads the stored account straight from UserManager rather than over HTTP.
        return UserManager.getInstance().getUserAccount( id );
    }

    private static String msg( String key, Object... args ) {
        return UsersAndGroupsManagerServerPlugin.MSG.getMsg( key, args );
    }

    @Test
    public void userCreatedTriggerRunsForMatchingUsersOnly() {
        // The {user.id} placeholder is filled from the user that fired the trigger, so the action
        // writes "Z" into that user's first name.
        String task = task( trigger( "user-created", "Job1" ), null, part( SET_FIELD, "userId", "{user.id}", "fieldToSet", "firstname", "textValueToSet", "Z" ) );
        GUID matching = createUser( "Job1" );
        GUID other = createUser( "Other1" );
        assertEquals( "Z", user( matching ).getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
        assertNull( user( other ).getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
        // Only the "Job1" user matched, so the task ran once.
        assertEquals( 1, executions( task ).size() );
    }

    @Test
    public void userChangedTriggerRunsOnceThoughItsActionChangesTheUserAgain() {
        // The action copies the first name into the telephone field, and saving it changes the
        // matching user a second time.
        String task = task( trigger( "user-changed", "Job2" ), null, part( SET_FIELD, "userId", "{user.id}", "fieldToSet", "telephone", "textValueToSet", "{user.firstname}" ) );
        GUID matching = createUser( "Job2" );
        GUID other = createUser( "Other2" );
        // Creating a user does not fire the user-changed trigger.
        assertEquals( 0, executions( task ).size() );
        changeUser( matching, "firstname", "Ann" );
        changeUser( other, "firstname", "Bob" );
        assertEquals( "Ann", user( matching ).getValue( UsersAndGroups.FIELD_TELEPHONE ) );
        assertNull( user( other ).getValue( UsersAndGroups.FIELD_TELEPHONE ) );
        JsonArray runs = executions( task );
        // The change made by the action does not start a second run, so only one execution is
        // recorded.
        assertEquals( 1, runs.size(), runs.toString() );
        assertEquals( 0, runs.get( 0 ).getAsJsonObject().getAsJsonArray( "errors" ).size(), runs.toString() );
    }

    @Test
    public void userDeletionTriggerRunsOnTheEventOfItsModeOnly() {
        List<String> modes = List.of( "deactivated", "reactivated", "deleted" );
        // One task per deletion mode, each without actions; a task's index in the list matches the
        // index of its mode.
        List<String> tasks = modes.stream().map( mode -> task( trigger( "user-deletion", "Job3", "deletionMode", mode ), null ) ).toList();
        GUID user = createUser( "Job3" );
        String hash = "{\"hash\":\"user\\n" + user + "\"}";
        service( "deactivate", hash );
        // Deactivating fires only the task with mode "deactivated".
        assertRuns( tasks, 1, 0, 0 );
        UserManager.getInstance().setUserAccountActive( user ); // no service method reactivates
        assertRuns( tasks, 1, 1, 0 );
        // Deleting adds a run only to the "deleted" task; the earlier two keep their single runs.
        service( "delete", hash );
        assertRuns( tasks, 1, 1, 1 );
    }

    private static void assertRuns( List<String> tasks, int... expected ) {
        // Compares expected[i] with the run count of tasks.get(i), so there must be no more
        // expected counts than tasks.
        for( int i = 0; i < expected.length; i++ ) {
            assertEquals( expected[i], executions( tasks.get( i ) ).size(), "task " + i );
        }
    }

    @Test
    public void userSeriesYieldsTheValuesOfEveryMatchingUser() {
        // The two last names differ only in case, and the series filter value "job4" is expected
        // to match both.
        Set<String> expected = Set.of( createUser( "Job4" ).toString(), createUser( "JOB4" ).toString() );
        createUser( "Other4" );
        // No user is named "never", so the trigger does not fire and the task runs only through
        // the explicit run request below.
        String task = task( trigger( "user-created", "never" ), part( "series.usersandgroups.users", "userFilterType", "lastname", "userFilterTextValue", "job4" ) );
        // An empty body posted to /run starts the task at once; the answer lists one entry for
        // each user from the series, keyed like "user.id" and "user.lastname".
        JsonObject run = send( "/tasks/" + task + "/run", "" ).json().getAsJsonObject();
        Set<String> ids = new HashSet<>();
        for( JsonElement entry : run.getAsJsonArray( "entries" ) ) {
            ids.add( entry.getAsJsonObject().get( "user.id" ).getAsString() );
            assertTrue( entry.getAsJsonObject().get( "user.lastname" ).getAsString().equalsIgnoreCase( "job4" ), entry.toString() );
        }
        // Comparing sets checks that both Job4 users appear and that Other4 and every other user
        // are left out.
        assertEquals( expected, ids );
    }

    @Test
    public void setUserFieldActionSetsTheFieldOrFailsWithItsMessage() {
        GUID user = createUser( "Job5" );
        String never = trigger( "user-created", "never" );
        // The user id is given directly instead of through a placeholder, and the note field takes
        // its value from textAreaValueToSet.
        String task = task( never, null, part( SET_FIELD, "userId", user.toString(), "fieldToSet", "note", "textAreaValueToSet", "line 1" ) );
        assertEquals( 0, send( "/tasks/" + task + "/run", "" ).json().getAsJsonObject().getAsJsonArray( "errors" ).size() );
        assertEquals( "line 1", user( user ).getValue( UsersAndGroups.FIELD_NOTE ) );

        // A freshly generated GUID belongs to no user.
        GUID unknown = GUID.generateNew();
        task = task( never, null, part( SET_FIELD, "userId", unknown.toString(), "fieldToSet", "note", "textAreaValueToSet", "x" ) );
        String error = send( "/tasks/" + task + "/run", "" ).json().getAsJsonObject().getAsJsonArray( "errors" ).get( 0 ).getAsString();
        // The run does not fail the request; it reports the extension name, ": " and the
        // user-not-found message, which names the id.
        assertEquals( SET_FIELD + ": " + msg( "taskplanner.action.user.validation.userNotFound", unknown ), error );

        // An unknown field makes task creation fail with status 400 before any run, and the answer
        // carries the field-missing message.
        TestHost.Response response = send( "/tasks", "{\"trigger\":" + never + ",\"actions\":[" + part( SET_FIELD, "userId", user.toString(), "fieldToSet", "nosuchfield" ) + "]}" );
        assertEquals( 400, response.status() );
        assertEquals( msg( "taskplanner.action.setUserField.validation.fieldMissing" ), response.json().getAsJsonObject().getAsJsonArray( "errors" ).get( 0 ).getAsString() );
    }

    @Test
    public void theTaskFormAnswersFromTheRegisteredUserFields() {
        // An anonymous subclass gives a user field with the key "color".
        UserField<String> colorField = new UserField<String>( "color" ) {
        };
        // Registering this select field definition makes the task form offer the color field in
        // filters, placeholders and the set-field action.
        DynamicExtensionManager.getInstance().register( FieldDefinition.class, new SelectUserFieldDefinition<String>( colorField, "user.masterdata", 500, false, false ) {
            @Override
            public String convertFromString( String value ) {
                return value;
            }

            @Override
            protected List<SelectOption> getAllOptions( UserAccount account ) {
                // These two options, in this order, are what the entries request below returns.
                return List.of( new SelectOption( "r", "Red" ), new SelectOption( "g", "Green" ) );
            }
        } );
        JsonObject extensions = TestHost.get( "/taskplanner/extensions", "admin" ).json().getAsJsonObject();
        // Three triggers are offered, and the first of them is the user-created trigger.
        assertEquals( 3, extensions.getAsJsonArray( "triggers" ).size() );
        JsonObject created = extensions.getAsJsonArray( "triggers" ).get( 0 ).getAsJsonObject();
        assertEquals( msg( "taskplanner.trigger.userCreated.name" ), created.get( "name" ).getAsString() );
        // The checks below only look for substrings anywhere in the serialized answer.
        String form = extensions.toString();
        for( String offered : new String[] { "{\"key\":\"lastname\",\"displayName\":\"" + UsersAndGroups.FIELD_LASTNAME.getLabel() + "\"}", "\"user.color\"",
                                             "\"key\":\"userFilterSelectValue.color\"", "\"key\":\"selectValueToSet.color\"", "\"deletionMode\"", "series.usersandgroups.users" } ) {
            assertTrue( form.contains( offered ), offered );
        }

        // The entries request names the action's select key and gets the field's options back,
        // each at level 0.
        JsonArray entries = TestHost.get( "/taskplanner/entries?field=selectValueToSet.color", "admin" ).json().getAsJsonArray();
        assertEquals( "[{\"value\":\"r\",\"label\":\"Red\",\"level\":0},{\"value\":\"g\",\"label\":\"Green\",\"level\":0}]", entries.toString() );

        // The summary request is given a trigger and an action and answers with readable entries
        // for each.
        JsonObject summary = send( "/summary", "{\"trigger\":" + trigger( "user-created", "X" ) + ",\"actions\":["
                                               + part( SET_FIELD, "userId", "{user.id}", "fieldToSet", "color", "selectValueToSet.color", "g" ) + "]}" ).json().getAsJsonObject();
        String lastName = UsersAndGroups.FIELD_LASTNAME.getLabel();
        // The condition text is built from the last name's label, the text of the equals operator
        // and the value "X".
        assertEquals( msg( "taskplanner.user.filter.summary.condition", lastName, msg( "taskplanner.user.filter.operator.equals" ), "X" ),
                      summary.getAsJsonObject( "trigger" ).getAsJsonArray( "entries" ).get( 0 ).getAsJsonObject().get( "value" ).getAsString() );
        // The summary shows the option label "Green" for the key "g" and leaves the {user.id}
        // placeholder unexpanded.
        assertEquals( msg( "taskplanner.action.setUserField.summary", colorField.getLabel(), "Green", "{user.id}" ),
                      summary.getAsJsonArray( "actions" ).get( 0 ).getAsJsonObject().getAsJsonArray( "entries" ).get( 0 ).getAsJsonObject().get( "value" ).getAsString() );
    }
}
