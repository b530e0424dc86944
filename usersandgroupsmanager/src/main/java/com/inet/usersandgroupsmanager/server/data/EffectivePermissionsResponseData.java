package com.inet.usersandgroupsmanager.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * transport for the response
 *
 */
@JsonData
public class EffectivePermissionsResponseData
{

    private java.util.ArrayList<PermissionDescription> permissions;

    /**
     * Starts as an empty map, so the response is never null unless a caller passes null to the
     * setter.
     */
    private HashMap<String, ArrayList<EffectivePermissionSource>> effectivePermissions = new HashMap<>();

    /**
     * Create a new instance
     *
     * @param permissions the permissions found in the system
     */
    public EffectivePermissionsResponseData( ArrayList<PermissionDescription> permissions )
    {
        super();
        this.permissions = permissions;
    }

    /**
     * result of the calculation
     *
     * @param effectivePermissions effectivePermissions
     */
    public void setEffectivePermissions( HashMap<String, ArrayList<EffectivePermissionSource>> effectivePermissions )
    {
        // Maps each permission key to every source that grants it. The map is stored as given,
        // without a copy.
        this.effectivePermissions = effectivePermissions;
    }

    /**
     * @return the list of permissions that exists in the system
     */
    public ArrayList<PermissionDescription> getPermissions()
    {
        return permissions;
    }

    /**
     * @return result of the calculation
     */
    public HashMap<String, ArrayList<EffectivePermissionSource>> getEffectivePermissions()
    {
        return effectivePermissions;
    }

}
