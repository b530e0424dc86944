// Stand-in of the host program's LoginsUserFieldDefinition (the host is not available; see README.md): the logins
// of a user account; saving adds and removes logins.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

public class LoginsUserFieldDefinition extends UserFieldDefinition<List<LoginDescription>> {

    /**
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param displayType how the client shows the logins
     * @param priority the sort priority in the panel
     */
    public LoginsUserFieldDefinition( String groupKey, String displayType, int priority ) {
        super( groupKey, groupKey, displayType, priority );
    }

    /**
     * @return the logins of the account as {"logins":[...]}; none for a new account
     */
    @Override
    public FieldValue<List<LoginDescription>> getFieldValue( UserAccount account ) {
        List<LoginDescription> logins = new ArrayList<>();
        if( account != null ) {
            for( LoginSettings settings : account.getLoginSettings() ) {
                logins.add( new LoginDescription( settings.getLoginSource(), settings.getLoginID(), settings.getDisplayName() ) );
            }
        }
        return new FieldValue<>( toFieldText( logins ) );
    }

    @Override
    protected String toFieldText( List<LoginDescription> value ) {
        return new Json().toJson( Map.of( "logins", value ) );
    }

    /**
     * @param value {"logins":[...]} or the array alone; null or empty for none
     * @throws com.inet.usersandgroups.api.FieldValidationException if the text has no such array
     */
    @Override
    public List<LoginDescription> convertFromString( String value ) {
        List<LoginDescription> result = new ArrayList<>();
        if( value == null || value.trim().isEmpty() ) {
            return result;
        }
        try {
            Json json = new Json();
            for( Object element : parseArray( value ) ) {
                result.add( json.fromJson( json.toJson( element ), LoginDescription.class ) );
            }
        } catch( RuntimeException e ) {
            throw invalidValue();
        }
        return result;
    }

    /**
     * Each login needs a login source and a login ID.
     */
    @Override
    public void validate( Object value ) {
        checkType( value, List.class );
        if( value != null ) {
            for( Object element : (List<?>)value ) {
                checkType( element, LoginDescription.class );
                LoginDescription login = (LoginDescription)element;
                if( login == null || isEmpty( login.getProvider() ) || isEmpty( login.getLoginID() ) ) {
                    throw invalidValue();
                }
            }
        }
    }

    /**
     * Removes the logins of the account that are missing in the value and adds those that are new.
     */
    @Override
    public void save( UserAccount account, UserUpdateData update, Object value ) {
        List<LoginSettings> current = account == null ? List.of() : account.getLoginSettings();
        List<?> desired = value == null ? List.of() : (List<?>)value;
        for( LoginSettings settings : current ) {
            if( desired.stream().noneMatch( login -> matches( (LoginDescription)login, settings ) ) ) {
                update.getRemovedLoginSettings().add( settings );
            }
        }
        for( Object element : desired ) {
            LoginDescription login = (LoginDescription)element;
            if( current.stream().noneMatch( settings -> matches( login, settings ) ) ) {
                update.getAddedLoginSettings().add( new LoginSettings( login.getProvider(), login.getLoginID(), login.getLoginDisplayName() ) );
            }
        }
    }

    private static boolean matches( LoginDescription login, LoginSettings settings ) {
        return Objects.equals( login.getProvider(), settings.getLoginSource() ) && Objects.equals( login.getLoginID(), settings.getLoginID() );
    }

    private static boolean isEmpty( String text ) {
        return text == null || text.trim().isEmpty();
    }
}
