// Stand-in of the logger type of the host program's UsersAndGroups.LOGGER (the host is not available; see
// README.md): writes to java.util.logging.
package com.inet.usersandgroups;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UsersAndGroupsLogger {

    private final Logger logger;

    /**
     * @param name the name of the logger
     */
    public UsersAndGroupsLogger( String name ) {
        logger = Logger.getLogger( name );
    }

    /**
     * @param error an error to log with its stack trace
     */
    public void error( Throwable error ) {
        logger.log( Level.SEVERE, String.valueOf( error ), error );
    }

    public void warn( String message ) {
        logger.warning( message );
    }

    public void info( String message ) {
        logger.info( message );
    }
}
