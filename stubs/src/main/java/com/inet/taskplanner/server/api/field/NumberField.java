// Stand-in of the host program's NumberField (the host is not available; see README.md): an input of a whole
// number.
package com.inet.taskplanner.server.api.field;

public class NumberField extends Field {

    public NumberField( String key, String label ) {
        super( key, label );
    }

    /**
     * @param value the text
     * @return true if the text, without surrounding spaces, is a whole number that fits a long
     */
    public static boolean isValidValue( String value ) {
        if( value == null ) {
            return false;
        }
        try {
            Long.parseLong( value.trim() );
            return true;
        } catch( NumberFormatException e ) {
            return false;
        }
    }
}
