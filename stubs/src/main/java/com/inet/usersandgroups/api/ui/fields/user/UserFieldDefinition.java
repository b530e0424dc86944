// Stand-in of the host program's UserFieldDefinition (the host is not available; see README.md): a field of the
// user details; by default it shows and saves the value of a user field of the account.
package com.inet.usersandgroups.api.ui.fields.user;

import java.net.URL;
import java.util.Objects;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * @param <T> the type of the field's value
 */
public abstract class UserFieldDefinition<T> extends FieldDefinition<T> {

    private final UserField<T> userField;

    /**
     * A definition for the value of a user field.
     * @param userField the user field; its key is the field key
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the field
     * @param priority the sort priority in the panel
     */
    protected UserFieldDefinition( UserField<T> userField, String groupKey, String displayType, int priority ) {
        super( userField.getKey(), groupKey, displayType, priority );
        this.userField = userField;
    }

    /**
     * A definition for the user field registered under the field key, if any.
     * @param fieldKey the key of the field
     * @param groupKey the key of the panel that shows the field
     * @param displayType how the client shows the field
     * @param priority the sort priority in the panel
     */
    protected UserFieldDefinition( String fieldKey, String groupKey, String displayType, int priority ) {
        super( fieldKey, groupKey, displayType, priority );
        this.userField = null;
    }

    @Override
    public Type getGroupingType() {
        return Type.user;
    }

    /**
     * @return the user field that holds the value: the one given, else the one the user manager knows under the
     *         field key; null if none
     */
    @SuppressWarnings( "unchecked" )
    public UserField<T> getUserField() {
        if( userField != null ) {
            return userField;
        }
        return (UserField<T>)UserManager.getInstance().getField( getFieldKey() );
    }

    /**
     * @return the label of the user field, else the label of the field key
     */
    @Override
    public String getLabel() {
        UserField<T> field = getUserField();
        return field != null ? field.getLabel() : super.getLabel();
    }

    /**
     * @param account the account, null while a new account is created
     * @return true if the field is shown and saved for this account
     */
    public boolean isAvailable( UserAccount account ) {
        return true;
    }

    public Editability getEditability() {
        return Editability.Editable;
    }

    /**
     * @param account the account, null while a new account is created
     * @return the value of the user field, its default value for a new account; null if there is no user field
     */
    public FieldValue<T> getFieldValue( UserAccount account ) {
        UserField<T> field = getUserField();
        if( field == null ) {
            return null;
        }
        T value = account == null ? field.getDefaultValue() : account.getValue( field );
        return new FieldValue<>( toFieldText( value ) );
    }

    /**
     * Adds a changed value to the update.
     * @param account the account, null while a new account is created
     * @param update the collected changes
     * @param value the new value, converted and validated
     * @throws IllegalStateException if there is no user field for the value
     */
    @SuppressWarnings( "unchecked" )
    public void save( UserAccount account, UserUpdateData update, Object value ) {
        UserField<T> field = getUserField();
        if( field == null ) {
            throw new IllegalStateException( "No user field for " + getFieldKey() );
        }
        if( account != null && Objects.equals( account.getValue( field ), value ) ) {
            return;
        }
        update.getUserData().put( field, (T)value );
    }

    /**
     * Accepts every value; the definitions of typed values check the type.
     * @param value a value of the field
     * @throws com.inet.usersandgroups.api.FieldValidationException if the value is not valid for the field
     */
    public void validate( Object value ) {
        // no constraint
    }

    /**
     * Converts a value as the user sees it, e.g. a localized number, into the field's value.
     * @param displayValue the shown text
     * @return the value, or null if the text is no such value
     * @throws UnsupportedOperationException if the field has no display values
     */
    public T valueFromDisplayValue( String displayValue ) {
        throw new UnsupportedOperationException( "No display value conversion for " + getDisplayType() );
    }

    /**
     * @param iconKey the key of the icon of a select option
     * @param size the size in pixels
     * @return the URL of the icon, or null: the field has no option icons
     */
    public URL getIconUrlForSelectOption( String iconKey, int size ) {
        return null;
    }
}
