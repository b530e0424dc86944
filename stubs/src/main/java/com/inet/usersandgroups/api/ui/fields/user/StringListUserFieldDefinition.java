// Stand-in of the host program's StringListUserFieldDefinition (the host is not available; see README.md): a field
// of the user details whose value is a list of texts.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.List;

public class StringListUserFieldDefinition extends UserFieldDefinition<List<String>> {

    /**
     * @param fieldKey the key of the field and of the user field that holds the list
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the list
     * @param priority the sort priority in the panel
     */
    public StringListUserFieldDefinition( String fieldKey, String groupKey, String displayType, int priority ) {
        super( fieldKey, groupKey, displayType, priority );
    }

    /**
     * @param value a JSON array of texts, null or empty for none
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is no such array
     */
    @Override
    public List<String> convertFromString( String value ) {
        return parseStringList( value );
    }

    @Override
    public void validate( Object value ) {
        checkElements( value, List.class, String.class );
    }

    /**
     * @param displayValue the texts separated by commas
     * @return the trimmed, non-empty texts
     */
    @Override
    public List<String> valueFromDisplayValue( String displayValue ) {
        List<String> result = new ArrayList<>();
        if( displayValue != null ) {
            for( String part : displayValue.split( "," ) ) {
                if( !part.trim().isEmpty() ) {
                    result.add( part.trim() );
                }
            }
        }
        return result;
    }
}
