// Stand-in of the host program's BooleanUserFieldDefinition (the host is not available; see README.md): a check
// box of the user details for a user field of type Boolean.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.Field;
import com.inet.usersandgroups.api.UserField;

public class BooleanUserFieldDefinition extends UserFieldDefinition<Boolean> {

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    public BooleanUserFieldDefinition( UserField<Boolean> userField, String groupKey, int priority ) {
        super( userField, groupKey, "fieldtype_boolean", priority );
    }

    /**
     * @param value "true" or "false", null or empty for none
     * @throws com.inet.usersandgroups.api.FieldValidationException for another text
     */
    @Override
    public Boolean convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return null;
        }
        Boolean result = parse( value.trim(), "true", "false" );
        if( result == null ) {
            throw invalidValue();
        }
        return result;
    }

    @Override
    public void validate( Object value ) {
        checkType( value, Boolean.class );
    }

    /**
     * @param displayValue "true", "false" or the shown labels of both
     * @return the value, or null for another text
     */
    @Override
    public Boolean valueFromDisplayValue( String displayValue ) {
        if( displayValue == null ) {
            return null;
        }
        String text = displayValue.trim();
        Boolean result = parse( text, "true", "false" );
        return result != null ? result : parse( text, Field.MSG.getMsg( "true" ), Field.MSG.getMsg( "false" ) );
    }

    private static Boolean parse( String text, String trueText, String falseText ) {
        if( text.equalsIgnoreCase( trueText ) ) {
            return Boolean.TRUE;
        }
        if( text.equalsIgnoreCase( falseText ) ) {
            return Boolean.FALSE;
        }
        return null;
    }
}
