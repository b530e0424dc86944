// Stand-in of the host program's ResultAction (the host is not available; see README.md): what a task does
// with the results of a run, once for each run.
package com.inet.taskplanner.server.api.action;

import java.util.List;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

public abstract class ResultAction {

    /**
     * Does the action.
     * @param resultValues the results of the task's jobs
     * @throws TaskExecutionException if the action failed
     */
    protected abstract void handle( List<JobResultContainer> resultValues ) throws TaskExecutionException;

    /**
     * @param progress the progress of handle, 0 to 100; the stand-in planner shows no progress, so it keeps none
     */
    protected void setProgress( int progress ) {
    }

    /**
     * Runs the action; the task planner calls it.
     * @param resultValues the results of the task's jobs
     * @throws TaskExecutionException if the action failed
     */
    public final void execute( List<JobResultContainer> resultValues ) throws TaskExecutionException {
        handle( resultValues );
    }
}
