/*
 * Serves the manager's browser client under the module path and exposes its server-side service
 * methods. The constructor binds the servlet to the plugin's module path and registers one handler
 * object per operation. GET requests ending in ".html" get the matching static file from the
 * client resource folder. Every other GET gets the module's main page rendered as a template, with
 * metadata that sets the localized title and the main script.
 */
package com.inet.usersandgroupsmanager;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.usersandgroupsmanager.server.handler.EffectivePermissionsMethod;
import com.inet.usersandgroupsmanager.server.handler.ExecuteCustomActionMethod;
import com.inet.usersandgroupsmanager.server.handler.LockUserMethod;
import com.inet.usersandgroupsmanager.server.handler.ReactivateUserMethod;
import com.inet.usersandgroupsmanager.server.handler.StatisticalDataMethod;
import com.inet.usersandgroupsmanager.server.handler.UnlockUserMethod;

import java.io.IOException;
import java.util.HashMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The main servlet of the module.
 */
public class UsersAndGroupsManagerPageServlet extends AngularApplicationServlet
{
    /**
     * constructor
     */
    public UsersAndGroupsManagerPageServlet()
    {
        // Uses the same path constant as the module's getPath, so the module and its servlet stay
        // on one path.
        super(UsersAndGroupsManagerServerPlugin.MODULE_PATH);

        // Each handler is created once when the servlet is constructed and then shared by all
        // requests to it.
        addServiceMethod(new ReactivateUserMethod());
        addServiceMethod(new LockUserMethod());
        addServiceMethod(new UnlockUserMethod());
        addServiceMethod(new StatisticalDataMethod());
        addServiceMethod(new EffectivePermissionsMethod());
        addServiceMethod(new ExecuteCustomActionMethod());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse,
                           String path,
                           HashMap<String, String> replace ) throws IOException
    {
        // A null path, or one that does not end in ".html" after trimming (e.g. "" or "users"),
        // falls through to the main page; "help.html " is trimmed to "help.html".
        if( path != null && path.trim().endsWith( ".html" ) ) {
            // The trimmed path is taken as relative to the client folder; if no such file
            // exists, getResource returns null.
            AngularContentService.serveStaticContent(servletRequest, servletResponse, getClass().getResource("/com/inet/usersandgroupsmanager/client/" + path.trim()), getPath(), false);
        } else {
            // A new metadata object is built on every request from the main HTML resource and the
            // servlet's path.
            ModuleMetaData mmd = new ModuleMetaData(getPath(), getClass().getResource("/com/inet/usersandgroupsmanager/client/usersandgroupsmanager.html"));
            mmd.setName( UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.title") );
            // The script is given as a relative name, not a full resource path like the HTML
            // above.
            mmd.addJsPath( "usersandgroupsmanager.js" );
            AngularContentService.serveTemplate( servletRequest, servletResponse, null, mmd );
        }
    }

}
