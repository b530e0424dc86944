// Stand-in of the host program's TimeUserFieldDefinition (the host is not available; see README.md): a time of day
// field of the user details for a user field that holds milliseconds since 1970.
package com.inet.usersandgroups.api.ui.fields.user;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.usersandgroups.api.UserField;

public class TimeUserFieldDefinition extends UserFieldDefinition<Long> {

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    public TimeUserFieldDefinition( UserField<Long> userField, String groupKey, int priority ) {
        super( userField, groupKey, "fieldtype_time", priority );
    }

    /**
     * @param value the milliseconds, null or empty for none
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is no number
     */
    @Override
    public Long convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return null;
        }
        try {
            return Long.valueOf( value.trim() );
        } catch( NumberFormatException e ) {
            throw invalidValue();
        }
    }

    @Override
    public void validate( Object value ) {
        checkType( value, Long.class );
    }

    /**
     * @param displayValue the value as formatted in the locale and time zone of the request
     * @return the milliseconds, or null if the whole text is no such value
     */
    @Override
    public Long valueFromDisplayValue( String displayValue ) {
        if( displayValue == null ) {
            return null;
        }
        String text = displayValue.trim();
        DateFormat format = DateFormat.getTimeInstance( DateFormat.SHORT, ClientLocale.getThreadLocale() );
        format.setTimeZone( ClientTimezone.getTimeZone() );
        ParsePosition position = new ParsePosition( 0 );
        Date date = format.parse( text, position );
        if( date == null || position.getIndex() != text.length() ) {
            return null;
        }
        return date.getTime();
    }
}
