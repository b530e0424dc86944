// Stand-in of the host program's TimeUserFieldDefinition (the host is not available; see README.md): a time of day
// field of the user details for a user field that holds milliseconds since 1970.
// The stand-in host makes no such field; the plug-in only tests for the type.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;

public abstract class TimeUserFieldDefinition extends UserFieldDefinition<Long> {

    /**
     * @param userField the user field
     * @param groupKey the key of the panel that shows the field
     * @param priority the sort priority in the panel
     */
    protected TimeUserFieldDefinition( UserField<Long> userField, String groupKey, int priority ) {
        super( userField, groupKey, "fieldtype_time", priority );
    }
}
