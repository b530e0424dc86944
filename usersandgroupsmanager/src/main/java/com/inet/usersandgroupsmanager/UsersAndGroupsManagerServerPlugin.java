/*
 * Registers the users-and-groups manager plugin with the server. It holds the module path, three
 * boolean config keys, the message bundle, a user field and the help page keys that can be seen
 * without the manager permission. registerHelp adds three help providers; one of them filters
 * pages by permission and login state. registerExtension wires up everything else. Web UI parts
 * (module, servlet, configuration structure, combined script, style and template bundles, theme
 * files, service methods) are registered only when the servlet API flag is set. Filters, field
 * panels, field definitions, takeout providers and a value modifier are registered in every case.
 * Web API endpoints and task planner factories are registered last, inside runIfPluginLoaded
 * callbacks. init, reset and restart do nothing, so everything the plugin contributes comes from
 * these registrations.
 */
package com.inet.usersandgroupsmanager;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.takeout.LoginsTakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.DefaultGroupMembersGuestUserFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.DefaultGroupMembersMasterUserFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.DefaultGroupMembersStandardUserFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.GeneralAuthenticationGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.GeneralStandardGroupFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.LoginsFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.MasterDataUserFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.MembersFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.PermissionsFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fieldgroups.SessionsFieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.AuthenticationGroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.MembersGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.PermissionGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.MembershipsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.PermissionUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StayLoggedInSessionsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.server.InactiveFieldValueModifier;
import com.inet.usersandgroupsmanager.server.filter.ActiveGroupOnlyFilter;
import com.inet.usersandgroupsmanager.server.filter.ActiveUserAndGroupsFilter;
import com.inet.usersandgroupsmanager.server.filter.ActiveUserOnlyFilter;
import com.inet.usersandgroupsmanager.server.filter.AdministratorGroupsFilter;
import com.inet.usersandgroupsmanager.server.filter.AdministratorUsersFilter;
import com.inet.usersandgroupsmanager.server.filter.AllGroupsFilter;
import com.inet.usersandgroupsmanager.server.filter.AllUsersFilter;
import com.inet.usersandgroupsmanager.server.filter.AuthenticationGroupsFilter;
import com.inet.usersandgroupsmanager.server.filter.DeactivatedGroupOnlyFilter;
import com.inet.usersandgroupsmanager.server.filter.DeactivatedUserFilter;
import com.inet.usersandgroupsmanager.server.filter.GuestUserFilter;
import com.inet.usersandgroupsmanager.server.filter.LockedUserFilter;
import com.inet.usersandgroupsmanager.server.filter.StandardGroupsFilter;
import com.inet.usersandgroupsmanager.server.filter.StandardUserFilter;
import com.inet.usersandgroupsmanager.server.handler.DeactivateUserHandler;
import com.inet.usersandgroupsmanager.server.handler.DeleteUserHandler;
import com.inet.usersandgroupsmanager.server.handler.GetSelectOptionsHandler;
import com.inet.usersandgroupsmanager.server.handler.GetUserDeletionMessagesHandler;
import com.inet.usersandgroupsmanager.server.handler.GroupUserIconService;
import com.inet.usersandgroupsmanager.server.handler.InitDataHandler;
import com.inet.usersandgroupsmanager.server.handler.PredefineSystemLoginHandler;
import com.inet.usersandgroupsmanager.server.handler.SaveUserOrGroupMethod;
import com.inet.usersandgroupsmanager.server.handler.UserOrGroupDetailsService;
import com.inet.usersandgroupsmanager.server.handler.UsersAndGroupsGetHandler;
import com.inet.usersandgroupsmanager.server.handler.ValueIconService;
import com.inet.usersandgroupsmanager.server.taskplanner.action.SetUserFieldActionFactory;
import com.inet.usersandgroupsmanager.server.taskplanner.series.UserSeriesFactory;
import com.inet.usersandgroupsmanager.server.taskplanner.trigger.UserChangedTriggerFactory;
import com.inet.usersandgroupsmanager.server.taskplanner.trigger.UserCreatedTriggerFactory;
import com.inet.usersandgroupsmanager.server.taskplanner.trigger.UserDeletionTriggerFactory;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldListGenerator;
import com.inet.usersandgroupsmanager.server.ui.fieldgroups.AccountSettingsPanelDefinition;
import com.inet.usersandgroupsmanager.server.ui.fields.user.AccountSettingsUserField;
import com.inet.usersandgroupsmanager.server.ui.takeout.AccountTakeoutDataProvider;
import com.inet.usersandgroupsmanager.server.webapi.annotation.fields.UserFieldSettingsEndpoint;
import com.inet.usersandgroupsmanager.server.webapi.annotation.groups.GroupEndpoint;
import com.inet.usersandgroupsmanager.server.webapi.annotation.groups.GroupMemberEndpoint;
import com.inet.usersandgroupsmanager.server.webapi.annotation.users.UserEndpoint;
import com.inet.usersandgroupsmanager.structure.UsersAndGroupsManagerStructureProvider;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Plugin metadata: remotegui is a hard dependency, and the module and bundles that target it are
 * registered without any loaded-plugin check. Of the optional dependencies, theme, webapi.core,
 * fieldsettings and taskplanner are each checked below before their parts are registered, while
 * setupwizard is not checked anywhere in this class.
 */
@PluginInfo( id = "usersandgroupsmanager", //
        packages = "com.inet.usersandgroupsmanager.api", //
        flags = "", //
        dependencies = "remotegui", optionalDependencies = "setupwizard;theme;webapi.core;taskplanner;fieldsettings", //
        group = "administration", //
        icon = "com/inet/usersandgroupsmanager/structure/usersandgroupsmanager_48.png" //
)
public class UsersAndGroupsManagerServerPlugin implements ServerPlugin
{

    /**
     * The path from within the application to the users and groups module
     */
    public static final String MODULE_PATH = "/usersandgroups";

    /**
     * True, if users can be deleted in the user manager.
     */
    public final static ConfigKey CONFIGKEY_DELETE_USERS_IN_MANAGER =
        new ConfigKey( "usersandgroups.deleteusersinmanager", Boolean.TRUE.toString(), Boolean.class );

    /**
     * True, if standard user can deactivate themself.
     */
    public final static ConfigKey CONFIGKEY_USER_CAN_DEACTIVATE_THEMSELF =
        new ConfigKey( "usersandgroups.usercandeactivatethemself", Boolean.TRUE.toString(), Boolean.class );

    /**
     * True, if standard user can delete themself.
     */
    public final static ConfigKey CONFIGKEY_USER_CAN_DELETE_THEMSELF =
        new ConfigKey( "usersandgroups.usercandeletethemself", Boolean.TRUE.toString(), Boolean.class );

    /**
     * The message keys
     */
    public final static I18nMessages MSG =
        new I18nMessages( "com.inet.usersandgroupsmanager.i18n.LanguageResources", UsersAndGroupsManagerServerPlugin.class );

    /**
     * the user field with the last filter of the users and groups manager
     */
    public static final UserField<String> USERFIELD_USERANDGROUPSLASTFILTER = new UserField<String>( "userandgroupslastfilter" )
    {
    };

    /**
     * All user manager help pages that can be seen without rights.
     */
    public static final List<String> PUBLICLY_ALLOWED_USER_MANAGER_PAGES = Arrays.asList( //
                                                                                          "usersandgroups", //
                                                                                          "usersandgroups.user.masterdata", //
                                                                                          "usersandgroups.logins", //
                                                                                          "usersandgroups.sessions", //
                                                                                          "usersandgroups.user.accountsettings" //
    );

    /**
     * Adds three help providers to the container. Each gets an id, a number, the permissions it is
     * tied to and a string array; the array is empty for the first provider and names the
     * provider's own id for the other two.
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Help for the manager itself, tied to the create-users permission; the anonymous subclass
        // changes visibility page by page in isVisible.
        container.add(new HelpProviderImpl("usersandgroupsmanager", //
                                           9200, //
                                           new Permission[]{
                                                            //
                                                            UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS //
                                           }//
        )
        {
            // When the base check fails, a page is shown only if its key exactly matches an entry
            // of PUBLICLY_ALLOWED_USER_MANAGER_PAGES and a user account is logged in. When the
            // base check passes, the members and permissions pages still require the manager admin
            // permission, and every other page is shown. Example: a logged-in user failing the
            // base check sees "usersandgroups.logins" but not "usersandgroups.permissions", which
            // is not in the list. A user passing the base check but lacking admin sees
            // "usersandgroups.logins" but not "usersandgroups.group.members".
            @Override
            public boolean isVisible(@Nonnull HelpPage helpPage)
            {
                // without the permission only the public pages are visible
                if (!super.isVisible(helpPage))
                {
                    // check the public pages
                    return PUBLICLY_ALLOWED_USER_MANAGER_PAGES.contains(helpPage.getKey())
                            && UserManager.getInstance().getCurrentUserAccount() != null;

                }

                // we hide the pages members and permissions
                if (helpPage.getKey().equals("usersandgroups.group.members")
                        || helpPage.getKey().equals("usersandgroups.permissions"))
                {
                    // the user needs Permission Admin
                    return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN);
                }

                // all other pages are visible
                return true;
            }
        }, //
                           new String[0] //
        );
        // Configuration help, tied to the permission that valueOfExistingOrCreate yields for
        // "configuration". The anonymous subclass overrides nothing, so its behaviour is that of
        // ConfigHelpProvider.
        container.add(new ConfigHelpProvider("configuration", //
                                             9990, //
                                             new Permission[]{
                                                              //
                                                              Permission.valueOfExistingOrCreate("configuration") // $NON-NLS-1$
                                             }//
        )
        {
        },//
                      new String[]{
                                    //
                                    "configuration" // $NON-NLS-1$
                      }//
        );
        // Task planner help, tied to two permissions: the manager permission and the one obtained
        // for "taskplanner". Like the configuration provider, its subclass body is empty.
        container.add(new HelpProviderImpl("taskplanner", //
                                           9447, new Permission[]{
                                                                  //
                                                                  UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER, //
                                                                  Permission.valueOfExistingOrCreate("taskplanner")
                                           } //
        )
        {
        }, //
                      new String[]{
                                    //
                                    "taskplanner" // $NON-NLS-1$
                      }//
        );
    }

    /**
     * Registrations run top to bottom in three stages. First come the browser-facing parts, which
     * depend on the servlet flag. Next come the model parts, which are needed in every mode. Last
     * come the callbacks for optional plugins.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The last-filter user field is registered before the servlet check, so it exists whether
        // or not the web UI parts are set up.
        spm.register( UserField.class, USERFIELD_USERANDGROUPSLASTFILTER );

        // Everything in this block faces the browser and is skipped entirely when the static
        // IS_SERVLET_API flag is false. The filters, panels, field definitions and providers after
        // the block are registered in both cases.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            // getClass() returns the runtime class. A subclass of this plugin would therefore
            // change the class passed to the bundle add calls and the package against which the
            // relative getResource paths below are resolved.
            final Class<?> pluginClass = getClass();

            // add the user and groups module to the modules
            spm.register( IModule.class, new UsersAndGroupsModule() );

            // add the user and groups servlet
            spm.register( PluginServlet.class, new UsersAndGroupsServlet() );

            // Contributes this plugin's entries to the configuration structure; like the rest of
            // the block, it is absent without the servlet API.
            spm.register( ConfigStructureProvider.class, new UsersAndGroupsManagerStructureProvider() );

            // add the javascripts for the model
            FileCombiner.CombinedFile scriptFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" ); //$NON-NLS-1$

            // add the main controller
            scriptFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagercontroller.js" );

            // add the details controller
            scriptFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagerdetailscontroller.js" );

            // add the statistics controller
            scriptFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagerstatisticscontroller.js" );
            // Publishes the three controllers as one combined script named
            // "usersandgroupsmanager.js" for remotegui, with 100 as the second argument.
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui",
                                                       100,
                                                       "usersandgroupsmanager.js",
                                                       scriptFile ) );

            // Second script bundle, published as "remotegui.lib.js" for remotegui. It gathers the
            // model, directives, renderer factory, pre-deletion warning, field renderers, the
            // individual renderer directives and two more controllers, and appends the message
            // texts last. The content type string declares JavaScript with UTF-8, the same as the
            // first bundle.
            FileCombiner.CombinedFile libFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" ); //$NON-NLS-1$

            // add the model
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagermodel.js" );

            // add the directives
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagerdirectives.js" );

            // add the renderer factory
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagerfactory.js" );

            // add the predeletion warning
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagerpredeletionwarning.js" );

            // add the field renderers
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagerrenderer.js" );
            // The renderer directives under client/js/renderer follow: nineteen fieldtype files
            // and five for membership entries and lists and for permission checkboxes and radio
            // buttons. A new field type renderer needs its own add call here to become part of
            // this bundle.
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeAccountSettingsRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeBooleanRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeCommaSeparatedRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeCurrencyRenderer.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeDateRenderer.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeDoubleRenderer.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeHintRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeIntegerRenderer.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeLinkRenderer.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeLoginsRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeMembersRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeMultilineRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypePermissionRenderer.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeSelectRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeStayLoggedInSessionsRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeStringListRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeStringRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeTimerangeRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/fieldtypeTimeRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/membershipentry.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/membershiplist.directive.js" );
            libFile.add( pluginClass, "/com/inet/usersandgroupsmanager/client/js/renderer/nonmembershiplist.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/permissionCheckboxRenderer.directive.js" );
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/renderer/permissionRadiobuttonRenderer.directive.js" );

            // add the edit controller
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagerdialogcontroller.js" );

            // add the effective permissions controller
            libFile.add( pluginClass,
                         "/com/inet/usersandgroupsmanager/client/js/usersandgroupsmanagereffectivepermissionscontroller.js" );
            // add messages
            libFile.addMessages( MSG );
            // addMessages(MSG) puts the plugin's language resources into the lib bundle after all
            // its scripts. This bundle is registered with 150, while the other three bundles pass
            // 100.
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui",
                                                       150,
                                                       "remotegui.lib.js", libFile ) );

            // add the css style
            FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" ); //$NON-NLS-1$
            // Unlike the script paths, this path has no leading slash; the HTML template and the
            // theme files use the same relative form.
            cssFile.add( pluginClass, "client/css/usersandgroupsmanager.css" );
            // The stylesheet is contributed to remotegui's "defaulttheme.css" with content type
            // text/css in UTF-8.
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui",
                                                       100,
                                                       "defaulttheme.css", cssFile ) );

            // add the edit template
            FileCombiner.CombinedFile htmlFile = new FileCombiner.CombinedFile( "text/html; charset=utf-8" ); //$NON-NLS-1$
            // Dialog template, added in its own HTML bundle and published under the same file
            // name, "usersandgroupsdialog.html".
            htmlFile.add( pluginClass, "client/usersandgroupsdialog.html" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui",
                                                       100,
                                                       "usersandgroupsdialog.html", htmlFile ) );

            // add the less files when the theme plugin is loaded
            if( spm.isPluginLoaded( "theme" ) )
            {
                // Runs only when spm reports the theme plugin as loaded, so without it no
                // ThemeResource is created. Class.getResource resolves a relative name against the
                // class's package. Here that gives
                // com/inet/usersandgroupsmanager/client/css/usersandgroupsmanager.less, and the
                // call returns null if no such resource exists.
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui", pluginClass.getResource( "client/css/usersandgroupsmanager.less" ) ) );
                // Second theme file, the sprites stylesheet from the same folder, also registered
                // for remotegui.
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui",
                                                 pluginClass.getResource( "client/css/usersandgroupsmanagersprites.less" ) ) );
            }

            // register the service methods
            spm.register( ServiceMethod.class, new UsersAndGroupsGetHandler() );
            // Eleven ServiceMethod handlers are registered in all, counting the one above. They
            // are all inside the servlet-only block, so none of them exists when IS_SERVLET_API is
            // false.
            spm.register( ServiceMethod.class, new UserOrGroupDetailsService() );
            spm.register( ServiceMethod.class, new SaveUserOrGroupMethod() );
            spm.register( ServiceMethod.class, new GroupUserIconService() );
            spm.register( ServiceMethod.class, new InitDataHandler() );
            spm.register( ServiceMethod.class, new DeactivateUserHandler() );
            spm.register( ServiceMethod.class, new DeleteUserHandler() );
            spm.register( ServiceMethod.class, new GetSelectOptionsHandler() );
            spm.register( ServiceMethod.class, new PredefineSystemLoginHandler() );
            spm.register( ServiceMethod.class, new GetUserDeletionMessagesHandler() );
            spm.register( ServiceMethod.class, new ValueIconService() );
        }

        // Register bundled filters
        spm.register( UserOrGroupFilter.class, new AllGroupsFilter() );
        // Six group filters are registered in this run, counting the one above, from all groups
        // through deactivated groups. They are registered as UserOrGroupFilter outside the servlet
        // check.
        spm.register( UserOrGroupFilter.class, new AdministratorGroupsFilter() );
        spm.register( UserOrGroupFilter.class, new AuthenticationGroupsFilter() );
        spm.register( UserOrGroupFilter.class, new StandardGroupsFilter() );
        spm.register( UserOrGroupFilter.class, new ActiveGroupOnlyFilter() );
        spm.register( UserOrGroupFilter.class, new DeactivatedGroupOnlyFilter() );

        // Eight more filters follow. The first is named for active users and groups together; the
        // rest are for all, administrator, standard, guest, active, deactivated and locked users.
        spm.register( UserOrGroupFilter.class, new ActiveUserAndGroupsFilter() );
        spm.register( UserOrGroupFilter.class, new AllUsersFilter() );
        spm.register( UserOrGroupFilter.class, new AdministratorUsersFilter() );
        spm.register( UserOrGroupFilter.class, new StandardUserFilter() );
        spm.register( UserOrGroupFilter.class, new GuestUserFilter() );
        spm.register( UserOrGroupFilter.class, new ActiveUserOnlyFilter() );
        spm.register( UserOrGroupFilter.class, new DeactivatedUserFilter() );
        spm.register( UserOrGroupFilter.class, new LockedUserFilter() );

        // Register bundled field panels
        spm.register( FieldPanelDefinition.class, new MasterDataUserFieldPanelDefinition( UserAccountType.Standard ) );
        // The master data panel exists once per account type, each as its own instance: Standard
        // above, then Administrator, Guest and Temp.
        spm.register( FieldPanelDefinition.class, new MasterDataUserFieldPanelDefinition( UserAccountType.Administrator ) );
        spm.register( FieldPanelDefinition.class, new MasterDataUserFieldPanelDefinition( UserAccountType.Guest ) );
        spm.register( FieldPanelDefinition.class, new MasterDataUserFieldPanelDefinition( UserAccountType.Temp ) );
        // Logins panels: one built with the no-argument constructor and one for Administrator
        // accounts. Session panels follow for Standard and Administrator accounts only.
        spm.register( FieldPanelDefinition.class, new LoginsFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new LoginsFieldPanelDefinition( UserAccountType.Administrator ) );
        spm.register( FieldPanelDefinition.class, new SessionsFieldPanelDefinition( UserAccountType.Standard ) );
        spm.register( FieldPanelDefinition.class, new SessionsFieldPanelDefinition( UserAccountType.Administrator ) );
        // Permission panels take a Type and a type name string. For users the name is the
        // UserAccountType constant's name(), such as "Standard" or "Guest". For groups it is the
        // group type's getName(), for the all-users, standard and authentication groups.
        spm.register( FieldPanelDefinition.class,
                      new PermissionsFieldPanelDefinition( Type.user, UserAccountType.Standard.name() ) );
        spm.register( FieldPanelDefinition.class,
                      new PermissionsFieldPanelDefinition( Type.user, UserAccountType.Guest.name() ) );
        spm.register( FieldPanelDefinition.class,
                      new PermissionsFieldPanelDefinition( Type.group, UsersAndGroups.GROUPTYPE_ALLUSERS.getName() ) );
        spm.register( FieldPanelDefinition.class,
                      new PermissionsFieldPanelDefinition( Type.group, UsersAndGroups.GROUPTYPE_STANDARD.getName() ) );
        spm.register( FieldPanelDefinition.class,
                      new PermissionsFieldPanelDefinition( Type.group, UsersAndGroups.GROUPTYPE_AUTH.getName() ) );
        // Four default panels, all built without arguments: group members for standard, guest and
        // master-data users, plus the general standard-group panel.
        spm.register( FieldPanelDefinition.class, new DefaultGroupMembersStandardUserFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new GeneralStandardGroupFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new DefaultGroupMembersGuestUserFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new DefaultGroupMembersMasterUserFieldPanelDefinition() );
        // Members panels pair a key with a group type and a number: "default.members" with
        // standard and 200, "admin.members" with admin and 100, "auth.members" with auth and 150.
        // The same three keys and group types recur in the MembersGroupFieldDefinition
        // registrations below, so keep both sides in step when editing either.
        spm.register( FieldPanelDefinition.class,
                      new MembersFieldPanelDefinition( "default.members", UsersAndGroups.GROUPTYPE_STANDARD, 200 ) );
        spm.register( FieldPanelDefinition.class,
                      new MembersFieldPanelDefinition( "admin.members", UsersAndGroups.GROUPTYPE_ADMIN, 100 ) );
        spm.register( FieldPanelDefinition.class,
                      new MembersFieldPanelDefinition( "auth.members", UsersAndGroups.GROUPTYPE_AUTH, 150 ) );
        // General panel for authentication groups; there is no admin-group counterpart.
        spm.register( FieldPanelDefinition.class, new GeneralAuthenticationGroupFieldPanelDefinition() );

        // account settings panels for standard and temp users
        spm.register( FieldPanelDefinition.class, new AccountSettingsPanelDefinition( UserAccountType.Standard ) );
        // Account settings panels are registered for Standard and Temp accounts only, so
        // Administrator and Guest accounts get none.
        spm.register( FieldPanelDefinition.class, new AccountSettingsPanelDefinition( UserAccountType.Temp ) );

        // The field definitions below go to the DynamicExtensionManager singleton instead of spm,
        // so they live in that registry rather than in the plugin manager.
        DynamicExtensionManager em = DynamicExtensionManager.getInstance();

        // Register bundled field definitions
        em.register( FieldDefinition.class, new AuthenticationGroupNameFieldDefinition( 100 ) );
        // Group name definitions: one for authentication groups above and one for standard groups
        // keyed "group.standard.general", both with 100.
        em.register( FieldDefinition.class, new GroupNameFieldDefinition( "group.standard.general", 100 ) );

        // Five shared user field definitions held as constants in UsersAndGroups: first name, last
        // name, email, note and telephone.
        em.register( FieldDefinition.class, UsersAndGroups.FIELD_DEF_FIRSTNAME );
        em.register( FieldDefinition.class, UsersAndGroups.FIELD_DEF_LASTNAME );
        em.register( FieldDefinition.class, UsersAndGroups.FIELD_DEF_EMAIL );
        em.register( FieldDefinition.class, UsersAndGroups.FIELD_DEF_NOTE );
        em.register( FieldDefinition.class, UsersAndGroups.FIELD_DEF_TELEPHONE );
        // User definitions for permissions, logins and stay-logged-in sessions. Each takes a key,
        // a field type string and a number; logins uses 110, while the other two use 100.
        em.register( FieldDefinition.class,
                     new PermissionUserFieldDefinition( "permissions", "fieldtype_permission", 100 ) );
        em.register( FieldDefinition.class, new LoginsUserFieldDefinition( "logins", "logins", 110 ) );
        em.register( FieldDefinition.class,
                     new StayLoggedInSessionsUserFieldDefinition( "sessions", "stayloggedinsessions", 100 ) );
        // The group permissions definition uses the same "permissions" key and
        // "fieldtype_permission" type as the user one above, but a different class.
        em.register( FieldDefinition.class,
                     new PermissionGroupFieldDefinition( "permissions", "fieldtype_permission", 100 ) );
        // Account settings field keyed "user.accountsettings", alongside the panels registered for
        // Standard and Temp accounts.
        em.register( FieldDefinition.class, new AccountSettingsUserField( "user.accountsettings" ) );

        // The standard memberships field receives spm itself as its last argument, unlike the
        // guest and master-data variants below.
        em.register( FieldDefinition.class, new MembershipsUserFieldDefinition( "user.defaultgroupmembers",
                                                                                "fieldtype_members", 100, spm ) );

        // The guest and master-data memberships fields take their keys from the FIELD_PANEL_KEY
        // constants of the matching panel classes, so a key changed there carries over here. Both
        // pass null and "allOtherGroups" in the same positions.
        em.register( FieldDefinition.class,
                     new MembershipsUserFieldDefinition( //
                                                         DefaultGroupMembersGuestUserFieldPanelDefinition.FIELD_PANEL_KEY, //
                                                         "fieldtype_members", //
                                                         null, //
                                                         "allOtherGroups", //
                                                         100 ) );
        em.register( FieldDefinition.class,
                     new MembershipsUserFieldDefinition( //
                                                         DefaultGroupMembersMasterUserFieldPanelDefinition.FIELD_PANEL_KEY, //
                                                         "fieldtype_members", //
                                                         null, //
                                                         "allOtherGroups", //
                                                         100 ) );
        // Members fields for the standard, admin and authentication groups, all of type
        // "fieldtype_members" with 100.
        em.register( FieldDefinition.class,
                     new MembersGroupFieldDefinition( "default.members", UsersAndGroups.GROUPTYPE_STANDARD,
                                                      "fieldtype_members", 100 ) );
        em.register( FieldDefinition.class,
                     new MembersGroupFieldDefinition( "admin.members", UsersAndGroups.GROUPTYPE_ADMIN, "fieldtype_members",
                                                      100 ) );
        // Only the authentication group variant passes the extra trailing true.
        em.register( FieldDefinition.class,
                     new MembersGroupFieldDefinition( "auth.members", UsersAndGroups.GROUPTYPE_AUTH, "fieldtype_members",
                                                      100, true ) );

        // register the takeout data providers
        spm.register( TakeoutDataProvider.class, new AccountTakeoutDataProvider() );
        // Two takeout data providers in total: the account provider above and the logins provider
        // from the shared API package.
        spm.register( TakeoutDataProvider.class, new LoginsTakeoutDataProvider() );

        // Adds the inactive field value modifier as a FieldValueModifier, outside any plugin
        // check.
        spm.register( FieldValueModifier.class, new InactiveFieldValueModifier() );

        // Register web api endpoints if web api is active
        spm.runIfPluginLoaded( "webapi.core", new Executable() {
            // The anonymous callbacks capture the spm parameter, which Java allows only because it
            // is never reassigned; assigning to spm anywhere in this method would stop the class
            // from compiling.
            @Override
            public void execute()
            {
                // The users, groups and group members endpoints are all registered with the
                // manager permission.
                spm.register( ApiEndpointRegistration.class,
                              new ApiEndpointRegistration( UserEndpoint.class,
                                                           UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );
                spm.register( ApiEndpointRegistration.class,
                              new ApiEndpointRegistration( GroupEndpoint.class,
                                                           UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );
                spm.register( ApiEndpointRegistration.class,
                              new ApiEndpointRegistration( GroupMemberEndpoint.class,
                                                           UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );

                // This is nested inside the webapi.core callback, so the field settings endpoint
                // can be registered only after the outer callback runs and runIfPluginLoaded for
                // "fieldsettings" then executes the inner one.
                spm.runIfPluginLoaded( "fieldsettings", new Executable() {
                    @Override
                    public void execute()
                    {
                        // The field settings endpoint requires Permission.CONFIGURATION instead of
                        // the manager permission used by the three endpoints above.
                        spm.register( ApiEndpointRegistration.class,
                                      new ApiEndpointRegistration( UserFieldSettingsEndpoint.class,
                                                                   Permission.CONFIGURATION ) );
                    }
                } );
            }
        } );

        // Task planner parts: three trigger factories, one series factory, one result action
        // factory and one field list generator. They are registered only when this callback is
        // executed for "taskplanner".
        spm.runIfPluginLoaded( "taskplanner", new Executable() {
            @Override
            public void execute()
            {
                spm.register( TriggerFactory.class, new UserCreatedTriggerFactory() );
                spm.register( TriggerFactory.class, new UserChangedTriggerFactory() );
                spm.register( TriggerFactory.class, new UserDeletionTriggerFactory() );
                spm.register( SeriesFactory.class, new UserSeriesFactory() );
                spm.register( ResultActionFactory.class, new SetUserFieldActionFactory() );
                spm.register( TaskFieldListGenerator.class, new UserFieldListGenerator() );
            }
        } );

    }

    /**
     * Nothing to initialise: all contributions are made in registerExtension.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // empty
    }

    /**
     * Empty; the plugin keeps no state of its own to clear.
     */
    @Override
    public void reset()
    {
        // empty
    }

    /**
     * Empty as well; a restart causes no re-registration here.
     */
    @Override
    public void restart()
    {
        // empty
    }
}
