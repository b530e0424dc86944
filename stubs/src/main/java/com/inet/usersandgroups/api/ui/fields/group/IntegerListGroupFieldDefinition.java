// Stand-in of the host program's IntegerListGroupFieldDefinition (the host is not available; see README.md): a
// field of the group details for a group field whose value is a list of integers.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.List;

import com.inet.usersandgroups.api.UserGroupField;

public class IntegerListGroupFieldDefinition extends GroupFieldDefinition<List<Integer>> {

    /**
     * @param groupField the group field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    public IntegerListGroupFieldDefinition( UserGroupField<List<Integer>> groupField, String groupKey, int priority ) {
        super( groupField, groupKey, "fieldtype_integer_list", priority );
    }

    /**
     * @param value a JSON array of integers, or the integers separated by semicolons; null or empty for none
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is no such list
     */
    @Override
    public List<Integer> convertFromString( String value ) {
        List<Integer> result = new ArrayList<>();
        if( value == null || value.trim().isEmpty() ) {
            return result;
        }
        try {
            if( !value.trim().startsWith( "[" ) ) {
                for( String part : value.split( ";" ) ) {
                    if( !part.trim().isEmpty() ) {
                        result.add( Integer.valueOf( part.trim() ) );
                    }
                }
                return result;
            }
            for( Object element : parseArray( value ) ) {
                Number number = (Number)element;
                if( number.doubleValue() != number.intValue() ) {
                    throw new NumberFormatException( String.valueOf( number ) );
                }
                result.add( number.intValue() );
            }
        } catch( RuntimeException e ) {
            throw invalidValue();
        }
        return result;
    }

    @Override
    public void validate( Object value ) {
        checkType( value, List.class );
        if( value != null ) {
            for( Object element : (List<?>)value ) {
                checkType( element, Integer.class );
            }
        }
    }
}
