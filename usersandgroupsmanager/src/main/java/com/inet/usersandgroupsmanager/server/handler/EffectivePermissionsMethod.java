package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.user.PermissionDefinitionHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.EffectivePermissionSource;
import com.inet.usersandgroupsmanager.server.data.EffectivePermissionsRequestData;
import com.inet.usersandgroupsmanager.server.data.EffectivePermissionsResponseData;
import com.inet.usersandgroups.api.Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Implementation of POST usersandgroupsmanager_effectivepermissions
 *
 */
public class EffectivePermissionsMethod extends ServiceMethod<EffectivePermissionsRequestData, EffectivePermissionsResponseData>
{

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_effectivepermissions";
    }


    @Override
    public short getMethodType()
    {
        return 1;
    }


    /**
     * Get effective permissions of the specified user.
     * @param request not used
     * @param response not used
     * @param data contains the hash of the user
     * @return {@link EffectivePermissionsResponseData} with all data, or null if the user was not found
     * @throws IOException if the hash denotes a group or the caller lacks the admin permission
     */
    public EffectivePermissionsResponseData getEffectivePermissions( HttpServletRequest request, HttpServletResponse response, EffectivePermissionsRequestData data ) throws IOException
    {

        Hash hash = data.getHash();

        // A group hash is refused with the access-denied message before the permission check. A
        // caller without the admin permission gets the user-not-found message instead.
        if (hash.getType() == Type.group)
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
        }
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
        }

        UserAccount account;

        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        account = userManager.getUserAccount(hash.getId());
        if (account == null)
        {
            return null;
        }

        // This starts as inactive. Active accounts replace it with their account type name, and
        // inactive accounts whose blocking notice field has a value replace it with locked.
        String status = "inactive";
        if(account.isActive()) {
            status = account.getAccountType().name();
        } else if(account.getValue(userManager.getField("blockingnotice")) != null) {
            status = "locked";
        }

        Set<Permission> effectivePermissions = account.getPermissions();
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        Set<UserGroupInfo> userGroupInfos = groupManager.getGroupsForUser( hash.getId() );

        List groupKeys = new ArrayList<>();
        ArrayList permissions = new ArrayList<>();
         // This fills permissions and groupKeys as out-parameters from the account's own
         // permission set and status. groupKeys is not read afterwards.
         PermissionDefinitionHelper.createPermissionDefinition(effectivePermissions, status, permissions, groupKeys);

        HashMap<String, ArrayList<EffectivePermissionSource>> permissionSources = new HashMap<>();

        // The account's own source is added first, so it leads each key's list.
        addPermissionSources(hash, account.getDisplayName(), effectivePermissions, permissionSources);

        // The all-users group is a source for every user and is added before the other groups. It
        // goes to addPermissionSources directly, so the admin-type expansion is never applied to
        // it.
        UserGroupInfo info = groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        Hash allUsersHash = new Hash( Type.group, info.getID() );
        addPermissionSources( allUsersHash, info.getDisplayName(), info.getPermissions(), permissionSources );

        for (UserGroupInfo userGroupInfo: userGroupInfos)
        {
            Hash infoHash = new Hash( Type.group, userGroupInfo.getID() );
            Set<MembershipType> membershipTypes = userGroupInfo.getAllMembershipTypes();
            // addGroupPermissions runs once for each membership type that lists the user. A user
            // listed under two types gets two sources from this group under each key.
            for ( MembershipType membershipType : membershipTypes) {
                if(userGroupInfo.getMemberIDs(membershipType).contains( hash.getId() )) {
                    addGroupPermissions( infoHash, userGroupInfo, permissionSources );
                }
            }
            // Only groups without membership types fall back to the plain member list. A returned
            // group that lists the user nowhere adds no source.
            if(membershipTypes.isEmpty() && userGroupInfo.getMemberIDs().contains( hash.getId() )) {
                addGroupPermissions( infoHash, userGroupInfo, permissionSources );
            }
        }

        EffectivePermissionsResponseData effectivePermissionsData = new EffectivePermissionsResponseData(permissions);
        // This runs after every source is added, so each parent lookup sees the complete map.
        deactivateUnreachableSources( permissionSources );
        effectivePermissionsData.setEffectivePermissions( permissionSources );

        return effectivePermissionsData;
    }

    /**
     * Deactivate {@link EffectivePermissionSource}s that are not backed by an active source of their parent permission.
     * @param permissionSources is a map of the permission keys and it's sources
     */
    private void deactivateUnreachableSources( HashMap<String, ArrayList<EffectivePermissionSource>> permissionSources )
    {
        Iterator<String> iterator = permissionSources.keySet().iterator();
        while( iterator.hasNext() )
        {
            ArrayList<EffectivePermissionSource> sources = permissionSources.get( iterator.next() );
            for( EffectivePermissionSource source : sources )
            {
                String parentKey = source.getParentKey();
                if( parentKey == null )
                {
                    // The first source without a parent key ends the scan of this key's list. Any
                    // later sources in that list keep their active state.
                    break;
                }
                else
                {
                    ArrayList<EffectivePermissionSource> parentSources = permissionSources.get( parentKey );
                    if( parentSources != null && !parentSources.isEmpty() )
                    {
                        // contains and indexOf use EffectivePermissionSource.equals. The child
                        // stays active only if the parent key's list holds an equal source that is
                        // active.
                        if( parentSources.contains( source ) )
                        {
                            if( !parentSources.get( parentSources.indexOf( source ) ).isActive() )
                            {
                                source.setActive( false );
                            }
                        }
                        else
                        {
                            source.setActive( false );
                        }
                    }
                    else
                    {
                        // No source grants the parent key, so this source is deactivated.
                        source.setActive( false );
                    }
                }
            }
        }
    }

    /**
     * Add group permissions to the map of the permissionSources. If this group is of the admin group type, all present permissions will be added to this group.
     *
     * @param sourceHash is the hash of the group, where permissions will be granted.
     * @param info is the user group add permissions to sources
     * @param permissionSources is a map of the permission keys and it's sources
     */
    private void addGroupPermissions( Hash sourceHash, UserGroupInfo info, HashMap<String, ArrayList<EffectivePermissionSource>> permissionSources )
    {
        Set<Permission> groupPermission = info.getPermissions();

        if ( info.getType() != null && info.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ))
        {
            // The admin type replaces the group's own set with every Permission value.
            groupPermission = new HashSet<>(Arrays.asList(Permission.values()));
        }
        addPermissionSources( sourceHash, info.getDisplayName(), groupPermission, permissionSources );
    }

    /**
     * Add permission keys and it's sources to the map of permissions.
     *
     * @param sourceHash is the hash of the group, where permissions will be granted.
     * @param sourceName is the name of the group, where permissions will be granted.
     * @param permissions are the permissions to add to the sources
     * @param permissionSources is a map of the permission keys and it's sources
     */
    private void addPermissionSources( Hash sourceHash, String sourceName, Set<Permission> permissions, HashMap<String, ArrayList<EffectivePermissionSource>> permissionSources )
    {
        for( Permission permission : permissions )
        {
            EffectivePermissionSource source = new EffectivePermissionSource(sourceHash, sourceName);
            // An empty parent key is treated as none, so the deactivation pass never checks such a
            // source against a parent.
            if( permission.getParentKey() != null && permission.getParentKey().length() >0  ) {
                source.setParentKey(permission.getParentKey());
            }
            ArrayList<EffectivePermissionSource> sources = permissionSources.get( permission.getKey() );
            if (sources == null)
            {
                sources = new ArrayList<>();
                permissionSources.put( permission.getKey() , sources );
            }
            sources.add( source );
        }
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        return getEffectivePermissions( request, response, (EffectivePermissionsRequestData)data );
    }
}
