// Stand-in of the host program's DateField (the host is not available; see README.md): a date input.
package com.inet.taskplanner.server.api.field;

public class DateField extends Field {

    public DateField( String key, String label ) {
        super( key, label );
    }
}
