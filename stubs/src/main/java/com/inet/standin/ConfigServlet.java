// Stand-in of the host program's configuration (the host is not available; see README.md): reads the property groups
// and settings of a category from every registered ConfigStructureProvider, with labels and current values, and sets
// the values of the category's settings.
package com.inet.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParseException;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * For a signed-in account with the permission "configuration": GET {@value #PATH}/CATEGORY answers the category's
 * property groups in the order of their priority, {"key", "displayName", "properties": [{"key", "displayName",
 * "value"}]}; POST {@value #PATH}/CATEGORY with {"KEY": "VALUE", ...} sets settings of the category (a check box takes
 * "true" or "false") and answers as GET. 400 if a key is no setting of the category or a value does not fit.
 */
public class ConfigServlet extends HttpServlet {

    /** the path the launcher mounts this servlet at */
    public static final String PATH = "/config";

    private static final Json JSON = new Json();

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        if( UserManager.getInstance().getCurrentUserAccount() == null ) {
            SignInFilter.challenge( response );
            return;
        }
        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
            SignInFilter.answer( response, HttpServletResponse.SC_FORBIDDEN, Map.of( "message", "The permission \"configuration\" is needed." ) );
            return;
        }
        String category = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll( "^/+|/+$", "" );
        ConfigStructureSettings settings = new ConfigStructureSettings( request.getLocale() );
        Map<ConfigPropertyGroup, List<ConfigProperty>> structure = structure( category, settings );
        if( structure.isEmpty() ) {
            SignInFilter.answer( response, HttpServletResponse.SC_NOT_FOUND, Map.of( "message", "No category " + category ) );
            return;
        }
        if( "POST".equals( request.getMethod() ) ) {
            Map<String, String> values;
            try {
                values = JSON.fromJson( new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ), Map.class, String.class, String.class );
            } catch( JsonParseException e ) {
                values = null;
            }
            String error = values == null ? "A JSON object of keys and values is expected." : check( structure, values );
            if( error != null ) {
                SignInFilter.answer( response, HttpServletResponse.SC_BAD_REQUEST, Map.of( "message", error ) );
                return;
            }
            values.forEach( ( key, value ) -> ConfigKey.get( key ).setValue( value ) );
            structure = structure( category, settings );
        } else if( !"GET".equals( request.getMethod() ) ) {
            response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        structure.forEach( ( group, properties ) -> {
            List<Map<String, String>> items = new ArrayList<>();
            for( ConfigProperty property : properties ) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put( "key", property.getKey() );
                item.put( "displayName", property.getDisplayName() );
                item.put( "value", property.getValue() );
                items.add( item );
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put( "key", group.getKey() );
            entry.put( "displayName", group.getDisplayName() );
            entry.put( "properties", items );
            groups.add( entry );
        } );
        SignInFilter.answer( response, HttpServletResponse.SC_OK, groups );
    }

    /**
     * @return the property groups of the category from all providers, each with the settings all providers add to it,
     *         both in the order of their priority
     */
    private static Map<ConfigPropertyGroup, List<ConfigProperty>> structure( String category, ConfigStructureSettings settings ) {
        List<ConfigStructureProvider> providers = ServerPluginManager.getInstance().get( ConfigStructureProvider.class );
        Set<ConfigPropertyGroup> groups = new LinkedHashSet<>();
        for( ConfigStructureProvider provider : providers ) {
            provider.addPropertyGroupsTo( groups, category, true, settings );
        }
        List<ConfigPropertyGroup> sorted = new ArrayList<>( groups );
        sorted.sort( Comparator.comparingInt( ConfigPropertyGroup::getPriority ) );
        Map<ConfigPropertyGroup, List<ConfigProperty>> structure = new LinkedHashMap<>();
        for( ConfigPropertyGroup group : sorted ) {
            Set<ConfigProperty> properties = new LinkedHashSet<>();
            for( ConfigStructureProvider provider : providers ) {
                provider.addPropertiesTo( properties, group.getKey(), true, settings );
            }
            List<ConfigProperty> list = new ArrayList<>( properties );
            list.sort( Comparator.comparingInt( ConfigProperty::getPriority ) );
            structure.put( group, list );
        }
        return structure;
    }

    /**
     * @return why the values cannot be set, or null if they can
     */
    private static String check( Map<ConfigPropertyGroup, List<ConfigProperty>> structure, Map<String, String> values ) {
        for( Map.Entry<String, String> value : values.entrySet() ) {
            ConfigProperty property = structure.values().stream().flatMap( List::stream ).filter( p -> p.getKey().equals( value.getKey() ) ).findFirst().orElse( null );
            if( property == null || ConfigKey.get( property.getKey() ) == null ) {
                return "No setting " + value.getKey() + " in this category.";
            }
            if( property instanceof BooleanConfigProperty && !"true".equals( value.getValue() ) && !"false".equals( value.getValue() ) ) {
                return "The setting " + value.getKey() + " takes true or false.";
            }
        }
        return null;
    }
}
