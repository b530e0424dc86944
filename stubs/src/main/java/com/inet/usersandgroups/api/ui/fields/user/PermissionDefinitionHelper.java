// Stand-in of the host program's PermissionDefinitionHelper (the host is not available; see README.md): lists the
// system permissions for the client, marked with whether a user or group holds them.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.List;
import java.util.Set;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.user.UserAccountType;

public class PermissionDefinitionHelper {

    /**
     * Describes every system permission.
     * @param permissions the permissions the user or group holds
     * @param typeKey the account type name, group type name, "locked" or "inactive"; administrators hold all
     *            permissions
     * @param descriptions receives one description per permission, in the order of their creation
     * @param groupKeys receives the keys of the top-level permissions, under which the others are grouped
     */
    public static void createPermissionDefinition( Set<Permission> permissions, String typeKey, List<PermissionDescription> descriptions, List<String> groupKeys ) {
        boolean all = UserAccountType.Administrator.name().equals( typeKey );
        for( Permission permission : Permission.values() ) {
            descriptions.add( new PermissionDescription( permission.getKey(), permission.getParentKey(), all || permissions.contains( permission ) ) );
            if( permission.getParentKey() == null ) {
                groupKeys.add( permission.getKey() );
            }
        }
    }
}
