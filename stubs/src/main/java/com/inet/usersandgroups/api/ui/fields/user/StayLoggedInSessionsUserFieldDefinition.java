// Stand-in of the host program's StayLoggedInSessionsUserFieldDefinition (the host is not available; see
// README.md): the "stay logged in" sessions of a user account. The stand-in host signs in every request anew
// (README.md) and keeps no such sessions, so the list is always empty and saving ends none.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.List;

import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

public class StayLoggedInSessionsUserFieldDefinition extends UserFieldDefinition<List<String>> {

    /**
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param displayType how the client shows the sessions
     * @param priority the sort priority in the panel
     */
    public StayLoggedInSessionsUserFieldDefinition( String groupKey, String displayType, int priority ) {
        super( groupKey, groupKey, displayType, priority );
    }

    /**
     * @return the IDs of the account's sessions: none, see the top of the file
     */
    @Override
    public FieldValue<List<String>> getFieldValue( UserAccount account ) {
        return new FieldValue<>( toFieldText( new ArrayList<>() ) );
    }

    /**
     * @param value a JSON array of the IDs of the sessions to keep; null or empty for none
     */
    @Override
    public List<String> convertFromString( String value ) {
        return parseStringList( value );
    }

    @Override
    public void validate( Object value ) {
        checkType( value, List.class );
    }

    /**
     * Ends the sessions missing in the value: there are none, see the top of the file.
     */
    @Override
    public void save( UserAccount account, UserUpdateData update, Object value ) {
        // no sessions to end
    }
}
