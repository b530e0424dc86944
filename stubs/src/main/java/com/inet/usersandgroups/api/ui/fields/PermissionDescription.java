// Stand-in of the host program's PermissionDescription (the host is not available; see README.md): a system
// permission as sent to the client, with whether it is granted.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

@JsonData
public class PermissionDescription {

    private String key;

    private String parentKey;

    private boolean granted;

    /**
     * @param key the key of the permission
     * @param parentKey the key of its parent permission, or null
     * @param granted whether the user or group holds it
     */
    public PermissionDescription( String key, String parentKey, boolean granted ) {
        this.key = key;
        this.parentKey = parentKey;
        this.granted = granted;
    }
}
