// Stand-in of the host program's StringUserFieldDefinition (the host is not available; see README.md): a text
// field of the user details for a user field of type String.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

public class StringUserFieldDefinition extends UserFieldDefinition<String> {

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the text, e.g. fieldtype_multiline
     * @param priority the sort priority in the panel
     */
    public StringUserFieldDefinition( UserField<String> userField, String groupKey, String displayType, int priority ) {
        super( userField, groupKey, displayType, priority );
    }

    /**
     * @return the text itself
     */
    @Override
    public String convertFromString( String value ) {
        return value;
    }

    @Override
    public void validate( Object value ) {
        checkType( value, String.class );
    }

    /**
     * @return the text itself: text values are sent as they are
     */
    @Override
    protected String toFieldText( String value ) {
        return value;
    }

    @Override
    public String valueFromDisplayValue( String displayValue ) {
        return displayValue;
    }
}
