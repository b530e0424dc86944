/*
 * Serves the users and groups web client under "/usersandgroups", the same path the module
 * reports, and registers six request handlers. These handle reactivating, locking and unlocking
 * users, group statistics, effective permissions and custom actions. A GET for an .html file
 * returns that file from the bundled client resources. Any other GET, including one with a null
 * target, returns the main client template filled with the module title, progressive web app
 * support and the client script.
 */
package com.inet.usersandgroupsmanager;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.usersandgroupsmanager.server.handler.EffectivePermissionsHandler;
import com.inet.usersandgroupsmanager.server.handler.ExecuteCustomActionHandler;
import com.inet.usersandgroupsmanager.server.handler.LockUserHandler;
import com.inet.usersandgroupsmanager.server.handler.ReactivateUserHandler;
import com.inet.usersandgroupsmanager.server.handler.UserGroupStatisticsService;
import com.inet.usersandgroupsmanager.server.handler.UnlockUserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet for users and groups UI
 */
public class UsersAndGroupsServlet extends AngularApplicationServlet {

    /**
     * Create a new instance
     */
    public UsersAndGroupsServlet() {
        // The path given to the superclass is what getPath returns below, so resource and template
        // URLs are built relative to it.
        super("/usersandgroups");
        addServiceMethod(new ReactivateUserHandler());
        addServiceMethod(new LockUserHandler());
        addServiceMethod(new UnlockUserService());
        addServiceMethod(new UserGroupStatisticsService());
        addServiceMethod(new EffectivePermissionsHandler());
        addServiceMethod(new ExecuteCustomActionHandler());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String targetFile,
                           HashMap<String, String> replace ) throws IOException
    {
        // The ".html" check trims the name first and treats a null target as not html, so null
        // falls through to the template branch.
        if( targetFile != null && targetFile.trim().endsWith( ".html" ) )
        {
            AngularContentService.serveStaticContent( request, response,
                                                      getClass().getResource( "/com/inet/usersandgroupsmanager/client/" + targetFile ),
                                                      getPath(), false );
        }
        else
        {
            ModuleMetaData data = new ModuleMetaData( getPath(),
                                                      getClass().getResource( "/com/inet/usersandgroupsmanager/client/usersandgroupsmanager.html" ) );
            data.setName( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.title" ) );
            // Only the template branch marks the client as a progressive web app; static html
            // pages are served without it.
            data.setPWAEnabled( true );
            data.addJsPath( "usersandgroupsmanager.js" );
            AngularContentService.serveTemplate( request, response, null, data );
        }
    }

}
