// Stand-in of the host program's SelectUserFieldDefinition (the host is not available; see README.md): a field of
// the user details whose value is chosen from a list of options.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.Collection;
import java.util.List;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * @param <T> the type of the field's value
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition<T> {

    private final boolean allowsCustomValue;

    private final boolean allowsMultipleValues;

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     * @param allowsCustomValue whether a value that is no option is accepted
     * @param allowsMultipleValues whether several options can be chosen
     */
    protected SelectUserFieldDefinition( UserField<T> userField, String groupKey, int priority, boolean allowsCustomValue, boolean allowsMultipleValues ) {
        super( userField, groupKey, "fieldtype_select", priority );
        this.allowsCustomValue = allowsCustomValue;
        this.allowsMultipleValues = allowsMultipleValues;
    }

    /**
     * @param account the account, null if none
     * @return all options for the account
     */
    protected abstract List<SelectOption> getAllOptions( UserAccount account );

    public boolean allowsCustomValue() {
        return allowsCustomValue;
    }

    public boolean allowsMultipleValues() {
        return allowsMultipleValues;
    }

    /**
     * @return the default value of the user field, null if none
     */
    public T getDefaultValue() {
        UserField<T> field = getUserField();
        return field == null ? null : field.getDefaultValue();
    }

    /**
     * @param account the account, null if none
     * @param searchTerm the text the label or value of an option must contain; null or empty for all
     * @param currentSize the number of matching options the client already has
     * @param chunkSize the maximum number of options to return
     * @return the next options and the number of all matching options
     */
    public SelectOptionResult getOptions( UserAccount account, String searchTerm, int currentSize, int chunkSize ) {
        return findOptions( getAllOptions( account ), searchTerm, currentSize, chunkSize );
    }

    /**
     * Without custom values, a value (each value of a collection) must be the value of an option.
     */
    @Override
    public void validate( Object value ) {
        if( value == null || allowsCustomValue ) {
            return;
        }
        List<SelectOption> options = getAllOptions( null );
        for( Object element : value instanceof Collection ? (Collection<?>)value : List.of( value ) ) {
            boolean found = false;
            for( SelectOption option : options ) {
                found |= String.valueOf( element ).equals( option.getValue() );
            }
            if( !found ) {
                throw invalidValue();
            }
        }
    }
}
