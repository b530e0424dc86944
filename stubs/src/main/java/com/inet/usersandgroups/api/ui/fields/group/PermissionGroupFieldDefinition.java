// Stand-in of the host program's PermissionGroupFieldDefinition (the host is not available; see README.md): the
// system permissions given to a group; saving grants and revokes them.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.PermissionDefinitionHelper;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

public class PermissionGroupFieldDefinition extends GroupFieldDefinition<Set<Permission>> {

    /**
     * @param groupKey the key of the panel that shows the field, also the field key
     * @param displayType how the client shows the permissions
     * @param priority the sort priority in the panel
     */
    public PermissionGroupFieldDefinition( String groupKey, String displayType, int priority ) {
        super( groupKey, groupKey, displayType, priority );
    }

    /**
     * @return none: the permissions are no group field
     */
    @Override
    public Set<String> getAssociatedFieldKeys() {
        return Set.of();
    }

    /**
     * @return every system permission as a PermissionDescription, granted if the group holds it; an administrators
     *         group holds all
     */
    @Override
    public FieldValue<Set<Permission>> getFieldValue( UserGroupInfo group ) {
        Set<Permission> held = group == null ? Set.of() : group.getPermissions();
        if( group != null && UsersAndGroups.GROUPTYPE_ADMIN.equals( group.getType() ) ) {
            held = Set.of( Permission.values() );
        }
        List<PermissionDescription> descriptions = new ArrayList<>();
        PermissionDefinitionHelper.createPermissionDefinition( held, group == null ? null : group.getType().getName(), descriptions, new ArrayList<>() );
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
     * Grants the permissions of the value that the group lacks and revokes those it holds beyond them.
     */
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData update, Object value ) {
        Set<Permission> current = group == null ? Set.of() : group.getPermissions();
        diffPermissions( current, (Set<?>)value, update.getAddedPermissions(), update.getRemovedPermissions() );
    }
}
