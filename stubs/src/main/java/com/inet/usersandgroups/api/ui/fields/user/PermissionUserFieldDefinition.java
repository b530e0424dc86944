// Stand-in of the host program's PermissionUserFieldDefinition (the host is not available; see README.md): the
// system permissions given to a user account directly; saving grants and revokes them.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

public class PermissionUserFieldDefinition extends UserFieldDefinition<Set<Permission>> {

    /**
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param displayType how the client shows the permissions
     * @param priority the sort priority in the panel
     */
    public PermissionUserFieldDefinition( String groupKey, String displayType, int priority ) {
        super( groupKey, groupKey, displayType, priority );
    }

    /**
     * @return every system permission as a PermissionDescription, granted if the account holds it directly
     */
    @Override
    public FieldValue<Set<Permission>> getFieldValue( UserAccount account ) {
        List<PermissionDescription> descriptions = new ArrayList<>();
        Set<Permission> held = account == null ? Set.of() : account.getPermissions();
        String typeKey = account == null ? UserAccountType.Standard.name() : account.getAccountType().name();
        PermissionDefinitionHelper.createPermissionDefinition( held, typeKey, descriptions, new ArrayList<>() );
        return new FieldValue<>( new Json().toJson( descriptions ) );
    }

    /**
     * @param value a JSON array of permission keys, or of objects with "key" and "granted"
     */
    @Override
    public Set<Permission> convertFromString( String value ) {
        return parsePermissions( value );
    }

    @Override
    public void validate( Object value ) {
        checkElements( value, Set.class, Permission.class );
    }

    /**
     * Grants the permissions of the value that the account lacks and revokes those it holds beyond them.
     */
    @Override
    public void save( UserAccount account, UserUpdateData update, Object value ) {
        Set<Permission> current = account == null ? Set.of() : account.getPermissions();
        diffPermissions( current, (Set<?>)value, update.getAddedPermissions(), update.getRemovedPermissions() );
    }
}
