// Stand-in of the host program's TaskExecutionException (the host is not available; see README.md): running a
// part of a task failed.
package com.inet.taskplanner.server.api.error;

public class TaskExecutionException extends Exception {

    /**
     * @param cause the failure
     * @param code the error code
     */
    public TaskExecutionException( Exception cause, TaskPlannerCodes code ) {
        super( cause == null ? String.valueOf( code ) : cause.getMessage(), cause );
    }
}
