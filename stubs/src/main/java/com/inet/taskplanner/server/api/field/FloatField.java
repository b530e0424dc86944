// Stand-in of the host program's FloatField (the host is not available; see README.md): an input of a decimal
// number.
package com.inet.taskplanner.server.api.field;

import java.util.regex.Pattern;

public class FloatField extends Field {

    private static final Pattern DECIMAL = Pattern.compile( "[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?" );

    public FloatField( String key, String label ) {
        super( key, label );
    }

    /**
     * @param value the text
     * @return true if the text, without surrounding spaces, is a decimal number with a point as separator and an
     *         optional exponent
     */
    public static boolean isValidValue( String value ) {
        return value != null && DECIMAL.matcher( value.trim() ).matches();
    }
}
