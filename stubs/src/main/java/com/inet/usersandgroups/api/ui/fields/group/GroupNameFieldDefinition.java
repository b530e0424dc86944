// Stand-in of the host program's GroupNameFieldDefinition (the host is not available; see README.md): the name of
// a group; saving renames it.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.Set;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

public class GroupNameFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    public GroupNameFieldDefinition( String groupKey, int priority ) {
        super( "name", groupKey, "fieldtype_string", priority );
    }

    /**
     * @return none: the name is no group field
     */
    @Override
    public Set<String> getAssociatedFieldKeys() {
        return Set.of();
    }

    /**
     * @return the name of the group; no value for a new group
     */
    @Override
    public FieldValue<String> getFieldValue( UserGroupInfo group ) {
        return new FieldValue<>( group == null ? null : group.getName() );
    }

    /**
     * @return the name without surrounding blanks
     */
    @Override
    public String convertFromString( String value ) {
        return value == null ? null : value.trim();
    }

    /**
     * The name must be a valid group name.
     */
    @Override
    public void validate( Object value ) {
        checkType( value, String.class );
        try {
            UserGroupKey.throwIfGroupNameIsInvalid( (String)value );
        } catch( RuntimeException e ) {
            throw invalidValue();
        }
    }

    /**
     * Sets the new name if it differs.
     */
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData update, Object value ) {
        if( group == null || !value.equals( group.getName() ) ) {
            update.setName( (String)value );
        }
    }
}
