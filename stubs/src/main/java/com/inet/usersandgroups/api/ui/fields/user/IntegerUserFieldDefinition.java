// Stand-in of the host program's IntegerUserFieldDefinition (the host is not available; see README.md): an integer
// field of the user details for a user field of type Integer.
package com.inet.usersandgroups.api.ui.fields.user;

import java.text.NumberFormat;
import java.text.ParsePosition;

import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.UserField;

public class IntegerUserFieldDefinition extends UserFieldDefinition<Integer> {

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    public IntegerUserFieldDefinition( UserField<Integer> userField, String groupKey, int priority ) {
        super( userField, groupKey, "fieldtype_integer", priority );
    }

    /**
     * @param value the number in JSON form, null or empty for none
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is no number
     */
    @Override
    public Integer convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return null;
        }
        try {
            return Integer.valueOf( value.trim() );
        } catch( NumberFormatException e ) {
            throw invalidValue();
        }
    }

    @Override
    public void validate( Object value ) {
        checkType( value, Integer.class );
    }

    /**
     * @param displayValue the number as formatted in the locale of the request
     * @return the number, or null if the whole text is no number
     */
    @Override
    public Integer valueFromDisplayValue( String displayValue ) {
        if( displayValue == null ) {
            return null;
        }
        String text = displayValue.trim();
        ParsePosition position = new ParsePosition( 0 );
        Number number = NumberFormat.getIntegerInstance( ClientLocale.getThreadLocale() ).parse( text, position );
        if( number == null || position.getIndex() != text.length() ) {
            return null;
        }
        return number.intValue();
    }
}
