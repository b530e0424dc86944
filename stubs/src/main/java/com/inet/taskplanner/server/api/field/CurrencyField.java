// Stand-in of the host program's CurrencyField (the host is not available; see README.md): an input of an
// amount of money.
package com.inet.taskplanner.server.api.field;

import java.util.regex.Pattern;

public class CurrencyField extends Field {

    private static final Pattern AMOUNT = Pattern.compile( "[+-]?(\\d+(\\.\\d*)?|\\.\\d+)" );

    public CurrencyField( String key, String label ) {
        super( key, label );
    }

    /**
     * @param value the text
     * @return true if the text, without surrounding spaces, is a decimal number with a point as separator and no
     *         exponent
     */
    public static boolean isValidValue( String value ) {
        return value != null && AMOUNT.matcher( value.trim() ).matches();
    }
}
