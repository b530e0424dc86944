// Stand-in of the host program's IntegerUserFieldDefinition (the host is not available; see README.md): an integer
// field of the user details for a user field of type Integer.
// The stand-in host makes no such field; the plug-in only tests for the type.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

public abstract class IntegerUserFieldDefinition extends UserFieldDefinition<Integer> {

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    protected IntegerUserFieldDefinition( UserField<Integer> userField, String groupKey, int priority ) {
        super( userField, groupKey, "fieldtype_integer", priority );
    }
}
