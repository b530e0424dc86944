// Stand-in of the host program's WebAPIExtension (the host is not available; see README.md): a plug-in's part of
// the web API, reached under its extension name, made of request handlers.
package com.inet.plugin.webapi.api;

import java.net.URL;
import java.util.List;

import javax.annotation.Nullable;

import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;

public abstract class WebAPIExtension implements NamedExtension {

    /**
     * @return the path segment the extension is reached under
     */
    @Override
    public abstract String getExtensionName();

    /**
     * @param request the request
     * @param pathTokens the path segments below the extension's name
     * @return the permission the request needs, null for none
     */
    @Nullable
    public abstract Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens );

    /**
     * @return the name shown in the web API's description
     */
    public abstract String extensionDisplayName();

    /**
     * @return the description shown in the web API's description
     */
    public abstract String extensionDescription();

    /**
     * @return the icon shown in the web API's description
     */
    public abstract URL getIconURL();

    /**
     * @return the key of the extension's help page, null for none
     */
    @Nullable
    public String getHelpPageKey() {
        return null;
    }

    /**
     * Adds a handler, reached by the first path segment below the extension's name. The stand-in host serves the web
     * API from the endpoint annotations (see README.md), not from request handlers, so it keeps none.
     * @param handler the handler; it answers the segments that are its names
     */
    protected void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
    }
}
