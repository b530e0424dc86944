// Stand-in of the host program's StringListGroupFieldDefinition (the host is not available; see README.md): a
// field of the group details for a group field whose value is a list of texts.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.List;

import com.inet.usersandgroups.api.UserGroupField;

public class StringListGroupFieldDefinition extends GroupFieldDefinition<List<String>> {

    /**
     * @param groupField the group field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    public StringListGroupFieldDefinition( UserGroupField<List<String>> groupField, String groupKey, int priority ) {
        super( groupField, groupKey, "fieldtype_string_list", priority );
    }

    /**
     * @param value a JSON array of texts; null or empty for none
     * @throws com.inet.usersandgroups.api.FieldValidationException if it is no such list
     */
    @Override
    public List<String> convertFromString( String value ) {
        return parseStringList( value );
    }

    @Override
    public void validate( Object value ) {
        checkElements( value, List.class, String.class );
    }
}
