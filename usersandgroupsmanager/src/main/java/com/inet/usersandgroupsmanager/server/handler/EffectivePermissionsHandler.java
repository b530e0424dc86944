/*
 * Builds, for one user account, a map from each permission key to the list of sources that grant
 * it: the user's own permission set and each group the user belongs to. getEffectivePermissions
 * first rejects group hashes and callers without the users-and-groups admin permission. It then
 * labels the account as locked, inactive or its account type, for the permission definition list.
 * addGroupPermissions widens admin groups to every permission, then hands off to
 * addPermissionSources, which appends every source into the same shared map.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/** Get the effective permissions for an user
 */
public class EffectivePermissionsHandler extends ServiceMethod<EffectivePermissionsRequestData, EffectivePermissionsResponseData>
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
     * Get all permissions for a specific user
     * @param request  the request
     * @param response the response
     * @param requestData  the request data 
     * @return the permission data
     * @throws ClientMessageException if the hash references a group or the current user lacks the administration permission
     */
    public EffectivePermissionsResponseData getEffectivePermissions( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                                     EffectivePermissionsRequestData requestData) throws IOException
    {
        // The hash names the subject, and only user hashes get past the next check.
        Hash hash = requestData.getHash();
        if (hash.getType() == Type.group )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
        }
        if(!SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ))
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
        }
        
        UserManager um = UserManager.getRecoveryEnabledInstance();
        UserAccount user = um.getUserAccount( hash.getId() );
        if(user == null)
        {
            // An unknown user id yields a null result rather than an exception.
            return null;
        }
        String accountTypeName;
        // An inactive account is labelled "locked" when its blockingnotice field holds a value and
        // "inactive" otherwise, while an active one uses the name of its account type.
        if (!user.isActive())
        {

            if (user.getValue( um.getField( "blockingnotice" ) ) != null)
            {
                accountTypeName = "locked";
            }
            else
            {
                accountTypeName = "inactive";
            } 
        }
        else
        {
            accountTypeName = user.getAccountType().name();
        }
        // The user's own permissions serve both as input for the definition list and as the first
        // source entered into the map.
        Set<Permission> defaultPermissions = user.getPermissions();
        Set<UserGroupInfo> groups = UserGroupManager.getRecoveryEnabledInstance().getGroupsForUser( requestData.getHash().getId() );
        ArrayList groupKeys = new ArrayList<>();
        ArrayList allPermissions = new ArrayList<>();
        // This fills allPermissions and groupKeys as out-parameters from the user's own
        // permission set and account label.
        PermissionDefinitionHelper.createPermissionDefinition( defaultPermissions, accountTypeName, allPermissions, groupKeys);
        // Keyed by permission key; each list grows in call order, so the user's own entry comes
        // before any group entry for the same key.
        HashMap<String, ArrayList<EffectivePermissionSource>> effectivePermissions = new HashMap<>();
        addPermissionSources( requestData.getHash(), user.getDisplayName(), defaultPermissions, effectivePermissions );
        for( UserGroupInfo group: groups)
        {
            // Each group gets its own group-typed hash, so the client can tell group sources apart
            // from the user source.
            addGroupPermissions( new Hash(Type.group, group.getID()), group, effectivePermissions );
        }
        // allPermissions is the list filled by createPermissionDefinition above.
        EffectivePermissionsResponseData responseData = new EffectivePermissionsResponseData(allPermissions);
        responseData.setEffectivePermissions( effectivePermissions );
        return responseData;
    }
    
    /**
     * A group whose type equals the admin group type counts as granting every Permission value,
     * and its stored permission set is then ignored.
     */
    private void addGroupPermissions( Hash hash, UserGroupInfo group, HashMap<String, ArrayList<EffectivePermissionSource>> effectivePermissions)
    {
        Set<Permission> permissions = group.getPermissions();
        if(group.getType() != null && group.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ))
        {
            addPermissionSources( hash, group.getDisplayName(), new HashSet<>(Arrays.asList( Permission.values())), effectivePermissions );
        }
        else
        {
            addPermissionSources( hash, group.getDisplayName(), permissions, effectivePermissions );
        }
    }
    
    /**
     * Appends one source entry per kept permission, creating the list for a key the first time
     * that key is seen.
     */
    private void addPermissionSources( Hash hash, String displayName, Set<Permission> permissions ,
                                       HashMap<String, ArrayList<EffectivePermissionSource>> effectivePermissions )
    {
        Set<String> permissionKeys = permissions.stream().map( p -> p.getKey()).collect( Collectors.toSet() );
        // A child permission is kept only if its parent key is granted by the same source, e.g.
        // for {A, B with parent A, C with parent X} this keeps A and B and drops C, even when
        // another source grants X.
        Set<Permission> keptPermissions = permissions.stream()
                .filter( p -> p.getParentKey() == null || (p.getParentKey() != null && permissionKeys.contains( p.getParentKey()))).collect( Collectors.toSet() );
        for( Permission permission: keptPermissions )
        {
            // A fresh source object per permission, so setting the parent key on one entry leaves
            // the others untouched.
            EffectivePermissionSource source  = new EffectivePermissionSource( hash, displayName );
            // The parent key is recorded only when it is non-null and non-empty.
            if(permission.getParentKey() != null && permission.getParentKey().length() > 0)
            {
                source.setParentKey(permission.getParentKey());
            }
            ArrayList<EffectivePermissionSource> sources = effectivePermissions.get( permission.getKey() );
            if(sources == null)
            {
                sources = new ArrayList<>();
                effectivePermissions.put( permission.getKey(), sources );
            }
            sources.add( source );
        }
    }


    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data ) throws IOException
    {
        // The cast expects an EffectivePermissionsRequestData payload, and any other type throws
        // ClassCastException.
        return getEffectivePermissions( request, response, (EffectivePermissionsRequestData) data );
    }
}
