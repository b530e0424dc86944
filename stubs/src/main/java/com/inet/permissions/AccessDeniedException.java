// Stand-in of the host program's AccessDeniedException (the host is not available; see README.md).
package com.inet.permissions;

public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException( Permission permission ) {
        super( "Access denied. The permission \"" + permission.getKey() + "\" is required." );
    }
}
