// Stand-in of the host program's ResultFlavor (the host is not available; see README.md): the kinds of job
// results a result action takes.
package com.inet.taskplanner.server.api.result;

public enum ResultFlavor {
    /** the action takes no job results */
    NONE
}
