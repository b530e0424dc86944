// Stand-in of the host program's start (the host is not available; see README.md): loads one plug-in the way the
// host does and serves it on 127.0.0.1 with Jetty. Settings (system properties): standin.port (default 8080) and
// standin.admin (the login name of the administrator created in an empty store, default "admin").
package com.inet.standin;

import java.net.URL;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.inet.http.PluginServlet;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.DataURLStreamHandlerProvider;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataRenderer;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.DispatcherType;

public class Launcher {

    private final Server server;

    private final ServerConnector connector;

    private Launcher( Server server, ServerConnector connector ) {
        this.server = server;
        this.connector = connector;
    }

    /**
     * Starts the plug-in named by args[0] and serves it until the process ends.
     * @param args the class name of the plug-in
     * @throws Exception if the plug-in or the server cannot be started
     */
    public static void main( String[] args ) throws Exception {
        if( args.length != 1 ) {
            System.err.println( "usage: java com.inet.standin.Launcher <plug-in class>  (-Dstandin.port=8080 -Dstandin.admin=admin)" );
            System.exit( 2 );
        }
        Launcher launcher = start( args[0], Integer.getInteger( "standin.port", 8080 ) );
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) ) {
            System.out.println( "Serving http://127.0.0.1:" + launcher.getPort() + servlet.getPath() + "/ (sign in as " + adminLogin() + ", no password)" );
        }
        launcher.server.join();
    }

    /**
     * Loads the plug-in, starts it and serves it on 127.0.0.1; once per process, as the registries are static.
     * @param pluginClassName the class name of the plug-in
     * @param port the port; 0 for a free one
     * @return the running host
     * @throws Exception if the plug-in or the server cannot be started
     */
    public static Launcher start( String pluginClassName, int port ) throws Exception {
        Class<?> pluginClass = Class.forName( pluginClassName );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        PluginInfo info = pluginClass.getAnnotation( PluginInfo.class );
        if( info != null ) {
            for( String id : ( info.dependencies() + ";" + info.optionalDependencies() ).split( ";" ) ) {
                if( !id.isBlank() ) {
                    spm.setPluginLoaded( id.trim() );
                }
            }
        }
        ServerPluginManager.IS_SERVLET_API = true;
        URL.setURLStreamHandlerFactory( new DataURLStreamHandlerProvider() );
        UsersAndGroups.init( spm );
        for( String displayType : TextTakeoutDataRenderer.DISPLAY_TYPES ) {
            spm.register( TakeoutDataRenderer.class, new TextTakeoutDataRenderer( displayType ) );
        }
        spm.register( ApplicationDescription.class, new ApplicationDescription( "Stand-in host" ) );

        ServerPlugin plugin = (ServerPlugin)pluginClass.getDeclaredConstructor().newInstance();
        plugin.registerExtension( spm );
        plugin.registerHelp( HelpServlet.CONTAINER );
        if( info != null ) {
            spm.setPluginLoaded( info.id() );
        }
        plugin.init( spm );
        createAdministrator();

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.addFilter( new FilterHolder( new SignInFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        mountServlets( context, spm );
        server.setHandler( context );
        server.start();
        return new Launcher( server, connector );
    }

    /**
     * The host's servlets and the plug-ins' servlets, each at its path.
     */
    private static void mountServlets( ServletContextHandler context, ServerPluginManager spm ) {
        context.addServlet( new ServletHolder( new RemoteGuiServlet() ), RemoteGuiServlet.PATH + "/*" );
        context.addServlet( new ServletHolder( new TaskPlannerServlet() ), TaskPlannerServlet.PATH + "/*" );
        context.addServlet( new ServletHolder( new WebApiServlet() ), "/api/*" );
        context.addServlet( new ServletHolder( new TakeoutServlet() ), TakeoutServlet.PATH + "/*" );
        context.addServlet( new ServletHolder( new ConfigServlet() ), ConfigServlet.PATH + "/*" );
        context.addServlet( new ServletHolder( new HelpServlet() ), HelpServlet.PATH + "/*" );
        for( PluginServlet servlet : spm.get( PluginServlet.class ) ) {
            context.addServlet( new ServletHolder( new ModuleServlet( servlet ) ), servlet.getPath() + "/*" );
        }
    }

    /**
     * Creates the administrator with a system login when the store holds no account.
     */
    private static void createAdministrator() {
        UserManager users = UserManager.getInstance();
        if( !users.getIteratorOverUserAccountIDs().hasNext() ) {
            UserAccount admin = users.createUserAccount( UserAccountType.Administrator, new MutableUserData() );
            users.updateLoginSettings( admin.getID(), List.of( new LoginSettings( SignInFilter.LOGIN_SOURCE, adminLogin(), null ) ), List.of() );
        }
    }

    private static String adminLogin() {
        return System.getProperty( "standin.admin", "admin" );
    }

    /**
     * @return the port the host serves on
     */
    public int getPort() {
        return connector.getLocalPort();
    }
}
