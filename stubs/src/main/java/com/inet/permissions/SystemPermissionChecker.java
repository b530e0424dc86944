// Stand-in of the host program's SystemPermissionChecker (the host is not available; see README.md): answers
// which permissions an account holds.
package com.inet.permissions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * An administrator account holds all; any other active account holds its own permissions and those of its active
 * groups (including the groups it belongs to by inheritance and the All Users group), where a group of the
 * administrator type gives all. A permission only counts if its parent permission counts too. Inactive or unknown
 * accounts hold none.
 */
public class SystemPermissionChecker {

    /**
     * @param permission a permission
     * @return whether the current account holds it; false if nobody is signed in. The host's own work
     *         (UserManager.PRIVILEGED_ACCOUNT_ID) holds all.
     */
    public static boolean checkAccess( Permission permission ) {
        UserManager manager = UserManager.getInstance();
        if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( manager.getCurrentUserAccountID() ) ) {
            return true;
        }
        return hasAnyPermission( manager.getCurrentUserAccount(), permission );
    }

    /**
     * @param account an account, may be null
     * @param permissions permissions
     * @return whether the account holds one of them
     */
    public static boolean hasAnyPermission( UserAccount account, Permission... permissions ) {
        Set<Permission> held = effectivePermissions( account );
        for( Permission permission : permissions ) {
            if( held.contains( permission ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param accountID an account id, may be null
     * @param permissions permissions
     * @return whether the account holds one of them
     */
    public static boolean hasAnyPermission( GUID accountID, Permission... permissions ) {
        return hasAnyPermission( UserManager.getInstance().getUserAccount( accountID ), permissions );
    }

    /**
     * @return true: the host checks permissions
     */
    public static boolean isSystemPermissionsEnabled() {
        return true;
    }

    private static Set<Permission> effectivePermissions( UserAccount account ) {
        Set<Permission> held = new HashSet<>();
        if( account == null || !account.isActive() ) {
            return held;
        }
        if( account.getAccountType() == UserAccountType.Administrator ) {
            held.addAll( Arrays.asList( Permission.values() ) );
            return held;
        }
        held.addAll( account.getPermissions() );
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) ) {
            if( !group.isActive() ) {
                continue;
            }
            if( group.getType() == UsersAndGroups.GROUPTYPE_ADMIN ) {
                held.addAll( Arrays.asList( Permission.values() ) );
            } else {
                held.addAll( group.getPermissions() );
            }
        }
        held.removeIf( permission -> !parentsHeld( permission, held ) );
        return held;
    }

    private static boolean parentsHeld( Permission permission, Set<Permission> held ) {
        String parentKey = permission.getParentKey();
        for( int depth = 0; parentKey != null && depth < 100; depth++ ) {
            Permission parent;
            try {
                parent = Permission.valueOf( parentKey );
            } catch( IllegalArgumentException e ) {
                return false;
            }
            if( !held.contains( parent ) ) {
                return false;
            }
            parentKey = parent.getParentKey();
        }
        return true;
    }
}
