// Stand-in of the host program's JobResultContainer (the host is not available; see README.md): the results of
// one job, handed to the result actions. The stand-in planner runs no jobs, so none is ever made.
package com.inet.taskplanner.server.api.job;

public class JobResultContainer {
}
