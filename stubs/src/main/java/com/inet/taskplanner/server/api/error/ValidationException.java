// Stand-in of the host program's ValidationException (the host is not available; see README.md): a task part's
// settings are not valid; holds the messages for the user.
package com.inet.taskplanner.server.api.error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidationException extends Exception {

    private final List<String> errors;

    /**
     * @param errors the messages for the user; copied
     */
    public ValidationException( List<String> errors ) {
        super( String.join( "\n", errors ) );
        this.errors = Collections.unmodifiableList( new ArrayList<>( errors ) );
    }

    public List<String> getErrors() {
        return errors;
    }
}
