// Stand-in of the host program's TaskPlannerCodes (the host is not available; see README.md): the error codes
// of the task planner.
package com.inet.taskplanner.server.api.error;

public enum TaskPlannerCodes {
    GenericExecutionError
}
