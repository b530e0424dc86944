// Stand-in of the host program's BooleanField (the host is not available; see README.md): a yes/no input.
package com.inet.taskplanner.server.api.field;

public class BooleanField extends Field {

    public BooleanField( String key, String label ) {
        super( key, label );
    }
}
