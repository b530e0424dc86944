// Stand-in of the host program's FieldValueModifier (the host is not available; see README.md): an extension
// that may change the field values of a user or group before they are shown.
package com.inet.usersandgroups.api;

import java.util.Map;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

public interface FieldValueModifier {

    /**
     * @param receiver the account the values belong to
     * @param fieldValues the values by field key, to be changed in place
     */
    @SuppressWarnings( "rawtypes" )
    void modifyUserFieldValues( UserAccount receiver, Map<String, FieldValue> fieldValues );

    /**
     * @param receiver the group the values belong to
     * @param fieldValues the values by field key, to be changed in place
     */
    @SuppressWarnings( "rawtypes" )
    void modifyGroupFieldValues( UserGroupInfo receiver, Map<String, FieldValue> fieldValues );
}
