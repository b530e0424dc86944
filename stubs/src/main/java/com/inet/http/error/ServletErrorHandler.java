// Stand-in of the host program's ServletErrorHandler (the host is not available; see README.md).
package com.inet.http.error;

import java.io.EOFException;
import java.io.IOException;

public class ServletErrorHandler {

    /**
     * @param e an error of writing a response
     * @return true if the client closed the connection
     */
    public static boolean isClientAbort( IOException e ) {
        return e instanceof EOFException || String.valueOf( e.getMessage() ).contains( "Broken pipe" ) || String.valueOf( e.getMessage() ).contains( "reset" );
    }
}
