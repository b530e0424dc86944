// Stand-in of the host program's DoubleUserFieldDefinition (the host is not available; see README.md): a number
// field of the user details for a user field of type Double.
// The stand-in host makes no such field; the plug-in only tests for the type.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

public abstract class DoubleUserFieldDefinition extends UserFieldDefinition<Double> {

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    protected DoubleUserFieldDefinition( UserField<Double> userField, String groupKey, int priority ) {
        super( userField, groupKey, "fieldtype_double", priority );
    }
}
