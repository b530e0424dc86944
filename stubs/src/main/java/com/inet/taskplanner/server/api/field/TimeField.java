// Stand-in of the host program's TimeField (the host is not available; see README.md): a time input.
package com.inet.taskplanner.server.api.field;

public class TimeField extends Field {

    public TimeField( String key, String label ) {
        super( key, label );
    }
}
