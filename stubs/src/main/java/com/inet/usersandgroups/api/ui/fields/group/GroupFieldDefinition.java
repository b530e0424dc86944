// Stand-in of the host program's GroupFieldDefinition (the host is not available; see README.md): a field of the
// group details; by default it shows and saves the value of a group field of the group.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.Objects;
import java.util.Set;

import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * @param <T> the type of the field's value
 */
public abstract class GroupFieldDefinition<T> extends FieldDefinition<T> {

    private final UserGroupField<T> groupField;

    /**
     * A definition for the value of a group field.
     * @param groupField the group field; its key is the field key
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the field
     * @param priority the sort priority in the panel
     */
    protected GroupFieldDefinition( UserGroupField<T> groupField, String groupKey, String displayType, int priority ) {
        super( groupField.getKey(), groupKey, displayType, priority );
        this.groupField = groupField;
    }

    /**
     * A definition for the group field registered under the field key, if any.
     * @param fieldKey the key of the field
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the field
     * @param priority the sort priority in the panel
     */
    protected GroupFieldDefinition( String fieldKey, String groupKey, String displayType, int priority ) {
        super( fieldKey, groupKey, displayType, priority );
        this.groupField = null;
    }

    @Override
    public Type getGroupingType() {
        return Type.group;
    }

    /**
     * @return the group field that holds the value: the one given, else the one the group manager knows under the
     *         field key; null if none
     */
    @SuppressWarnings( "unchecked" )
    protected UserGroupField<T> getGroupField() {
        if( groupField != null ) {
            return groupField;
        }
        return (UserGroupField<T>)UserGroupManager.getInstance().getField( getFieldKey() );
    }

    /**
     * @return the keys of the group fields this definition shows: the key of its group field, none if it has none
     */
    public Set<String> getAssociatedFieldKeys() {
        UserGroupField<T> field = getGroupField();
        return field == null ? Set.of() : Set.of( field.getKey() );
    }

    /**
     * @param group the group, null while a new group is created
     * @return true if the field is shown for this group
     */
    public boolean isAvailable( UserGroupInfo group ) {
        return true;
    }

    /**
     * @param group the group, null while a new group is created
     * @return the value of the group field, no value for a new group; null if there is no group field
     */
    public FieldValue<T> getFieldValue( UserGroupInfo group ) {
        UserGroupField<T> field = getGroupField();
        if( field == null ) {
            return null;
        }
        return new FieldValue<>( toFieldText( group == null ? null : group.getValue( field ) ) );
    }

    /**
     * Adds a changed value to the update.
     * @param group the group, null while a new group is created
     * @param update the collected changes
     * @param value the new value, converted and validated
     * @throws IllegalStateException if there is no group field for the value
     */
    public void save( UserGroupInfo group, UserGroupUpdateData update, Object value ) {
        UserGroupField<T> field = getGroupField();
        if( field == null ) {
            throw new IllegalStateException( "No group field for " + getFieldKey() );
        }
        if( group != null && Objects.equals( group.getValue( field ), value ) ) {
            return;
        }
        update.getUserGroupData().put( field, value );
    }

    /**
     * The value must have the value type of the group field, if there is one.
     * @param value a value of the field
     * @throws com.inet.usersandgroups.api.FieldValidationException if the value is not valid for the field
     */
    public void validate( Object value ) {
        UserGroupField<T> field = getGroupField();
        if( field != null ) {
            checkType( value, field.getValueType() );
        }
    }
}
