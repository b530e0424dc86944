// Stand-in of the host program's FieldEmail (the host is not available; see README.md): the user field that holds
// the e-mail address.
package com.inet.usersandgroups.api.user.fields;

import com.inet.usersandgroups.api.UserField;

public class FieldEmail extends UserField<String> {

    /**
     * @param key the field key
     */
    public FieldEmail( String key ) {
        super( key, null, true, false );
    }
}
