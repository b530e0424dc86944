// Stand-in of the host program's ClientMessageException (the host is not available; see README.md): an error
// whose message is shown to the user.
package com.inet.http;

public class ClientMessageException extends RuntimeException {

    public ClientMessageException( String message ) {
        super( message );
    }

    public ClientMessageException( String message, Throwable cause ) {
        super( message, cause );
    }
}
