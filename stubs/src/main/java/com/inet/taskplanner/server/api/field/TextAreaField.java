// Stand-in of the host program's TextAreaField (the host is not available; see README.md): a text input of several lines.
package com.inet.taskplanner.server.api.field;

public class TextAreaField extends Field {

    public TextAreaField( String key, String label ) {
        super( key, label );
    }
}
