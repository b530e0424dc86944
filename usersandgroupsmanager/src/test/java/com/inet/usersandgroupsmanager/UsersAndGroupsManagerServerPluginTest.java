/*
 * Calls registerExtension directly on the ServerPluginManager singleton, without HTTP. Before that
 * it marks six host plug-ins as loaded and sets the servlet flag, then counts what was registered
 * for each extension type. The counts fix the exact set of service methods and the number of
 * filters, panels, field definitions, endpoints and task planner factories. Any added or removed
 * registration must be matched by the number here. Field definitions are read from
 * DynamicExtensionManager, not from the plug-in manager.
 */
package com.inet.usersandgroupsmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroupsmanager.server.ui.takeout.AccountTakeoutDataProvider;
import com.inet.usersandgroupsmanager.server.webapi.annotation.fields.UserFieldSettingsEndpoint;

/**
 * The start of the plug-in: registerExtension with every host plug-in it names loaded.
 */
public class UsersAndGroupsManagerServerPluginTest {

    @Test
    public void registerExtensionRegistersAllExtensions() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Each id is marked loaded before registerExtension runs, and the counts below hold for a
        // run in which all six are present.
        for( String id : List.of( "remotegui", "setupwizard", "theme", "webapi.core", "taskplanner", "fieldsettings" ) ) {
            spm.setPluginLoaded( id );
        }
        // This static flag is set before registration and is never reset in this class, so it
        // stays true for the rest of the JVM.
        ServerPluginManager.IS_SERVLET_API = true;

        new UsersAndGroupsManagerServerPlugin().registerExtension( spm );

        Set<String> methods = spm.get( ServiceMethod.class ).stream().map( ServiceMethod::getMethodName ).collect( Collectors.toSet() );
        // The names are compared as a set, so order does not matter. There are eleven names, and
        // the last one has no usersandgroupsmanager_ prefix.
        assertEquals( Set.of( "usersandgroupsmanager_getusersandgroups", "usersandgroupsmanager_getuserorgroupdetails", "usersandgroupsmanager_save",
                              "usersandgroupsmanager_geticon", "usersandgroupsmanager_initdata", "usersandgroupsmanager_deactivate",
                              "usersandgroupsmanager_delete", "usersandgroupsmanager_getselectoptions", "usersandgroupsmanager_predefinesystemlogin",
                              "usersandgroupsmanager_getuserdeletionmessages", "userandgroups.valueicon" ), methods );
        // The 14 matches the fourteen filter ids that ServiceMethodRulesTest.filters checks one by
        // one, from allusers to activeuserandgroups.
        assertEquals( 14, spm.get( UserOrGroupFilter.class ).size() );
        assertEquals( 23, spm.get( FieldPanelDefinition.class ).size() );
        // This count is taken from DynamicExtensionManager, unlike the other counts, which are
        // taken from the plug-in manager.
        assertEquals( 18, DynamicExtensionManager.getInstance().get( FieldDefinition.class ).size() );
        assertTrue( spm.get( TakeoutDataProvider.class ).stream().anyMatch( AccountTakeoutDataProvider.class::isInstance ) );
        List<ApiEndpointRegistration> endpoints = spm.get( ApiEndpointRegistration.class );
        // There must be exactly four endpoints, and the next line requires one of them to be the
        // user field settings endpoint.
        assertEquals( 4, endpoints.size() );
        assertTrue( endpoints.stream().anyMatch( e -> e.getEndpointClass() == UserFieldSettingsEndpoint.class ) );
        // There are three trigger factories but only one series factory, one result action factory
        // and one field list generator.
        assertEquals( 3, spm.get( TriggerFactory.class ).size() );
        assertEquals( 1, spm.get( SeriesFactory.class ).size() );
        assertEquals( 1, spm.get( ResultActionFactory.class ).size() );
        assertEquals( 1, spm.get( TaskFieldListGenerator.class ).size() );
    }
}
