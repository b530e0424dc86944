// Stand-in of the host program's HintUserFieldDefinition (the host is not available; see README.md): a fixed hint
// text shown in a panel of the user details; it holds no value of the account.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

public class HintUserFieldDefinition extends UserFieldDefinition<String> {

    private final String hint;

    /**
     * @param fieldKey the key of the field
     * @param groupKey the key of the panel that shows the field
     * @param hint the text shown
     * @param priority the sort priority in the panel
     */
    public HintUserFieldDefinition( String fieldKey, String groupKey, String hint, int priority ) {
        super( fieldKey, groupKey, "fieldtype_hint", priority );
        this.hint = hint;
    }

    /**
     * @return the hint text
     */
    @Override
    public FieldValue<String> getFieldValue( UserAccount account ) {
        return new FieldValue<>( hint );
    }

    @Override
    public Editability getEditability() {
        return Editability.ReadOnly;
    }

    /**
     * Does nothing: a hint holds no value.
     */
    @Override
    public void save( UserAccount account, UserUpdateData update, Object value ) {
        // nothing to save
    }

    @Override
    public String convertFromString( String value ) {
        return value;
    }
}
