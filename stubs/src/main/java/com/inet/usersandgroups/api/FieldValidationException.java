// Stand-in of the host program's FieldValidationException (the host is not available; see README.md): a value is
// not valid for a user or group field.
package com.inet.usersandgroups.api;

public class FieldValidationException extends RuntimeException {

    public FieldValidationException( String message ) {
        super( message );
    }
}
