// Stand-in of the host program's ApiEndpointRegistration (the host is not available; see README.md): registers a
// class annotated with @ApiEndpoint with the web API, together with the permission its requests need.
package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;

public class ApiEndpointRegistration {

    private final Class<?> endpointClass;

    private final Permission permission;

    /**
     * @param endpointClass the class annotated with @ApiEndpoint
     * @param permission the permission a request to the endpoint needs
     */
    public ApiEndpointRegistration( Class<?> endpointClass, Permission permission ) {
        this.endpointClass = endpointClass;
        this.permission = permission;
    }

    public Class<?> getEndpointClass() {
        return endpointClass;
    }

    public Permission getPermission() {
        return permission;
    }
}
