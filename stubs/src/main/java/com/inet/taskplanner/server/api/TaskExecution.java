// Stand-in of the host program's TaskExecution (the host is not available; see README.md): one run of a task,
// with the entries its actions ran for and the errors that occurred.
package com.inet.taskplanner.server.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;

public class TaskExecution {

    private final GUID taskId;

    private final GUID ownerId;

    private final Map<String, String> triggerValues;

    private final long startTime = System.currentTimeMillis();

    private volatile long endTime;

    private final List<Map<String, String>> entries = new ArrayList<>();

    private final List<String> errors = new ArrayList<>();

    /**
     * @param taskId the id of the task
     * @param ownerId the owner of the task, or null
     * @param triggerValues the values the trigger gave; empty when run on demand
     */
    TaskExecution( GUID taskId, GUID ownerId, Map<String, String> triggerValues ) {
        this.taskId = taskId;
        this.ownerId = ownerId;
        this.triggerValues = Collections.unmodifiableMap( new LinkedHashMap<>( triggerValues ) );
    }

    public GUID getTaskId() {
        return taskId;
    }

    /**
     * @return the user account the task belongs to, or null
     */
    public GUID getOwnerId() {
        return ownerId;
    }

    public Map<String, String> getTriggerValues() {
        return triggerValues;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the time the run ended, 0 while it runs
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return the values of each entry the actions ran for, in order
     */
    public synchronized List<Map<String, String>> getEntries() {
        return new ArrayList<>( entries );
    }

    /**
     * @return the messages of the failures, empty if the run succeeded
     */
    public synchronized List<String> getErrors() {
        return new ArrayList<>( errors );
    }

    synchronized void addEntry( Map<String, String> values ) {
        entries.add( Collections.unmodifiableMap( new LinkedHashMap<>( values ) ) );
    }

    synchronized void addError( String message ) {
        errors.add( message );
    }

    void finish() {
        endTime = Math.max( System.currentTimeMillis(), startTime + 1 );
    }
}
