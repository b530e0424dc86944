/*
 * Builds a user's takeout export from the user field panels and user field definitions registered
 * with the plugin managers. It first checks that the caller may see the target account, then
 * reloads the account. It keeps only panels matching the account type and groups fields under the
 * panel whose key equals their group key. Each field value is turned into text by a renderer
 * chosen by the field's display type. One TakeoutData entry is emitted per non-empty panel, in
 * panel priority order, and the export is written to the event log.
 */
package com.inet.usersandgroupsmanager.server.ui.takeout;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides takeout data of the user field definitions.
 */
public class UserTakeoutDataProvider implements TakeoutDataProvider {

    @Override
    public List<TakeoutData> getTakeoutData( UserAccount account )
    {
        GUID userId = account.getID();
        ServerPluginManager pm = ServerPluginManager.getInstance();

        // The recovery-enabled manager loads the account below, while the current caller's ID
        // comes from the regular instance.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        // Since && binds tighter than ||, access is denied when nobody is logged in, or when the
        // caller lacks the manager permission and asks for another user's data; a user without the
        // permission may still export their own data.
        if (currentUserId == null
            || !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
                && !currentUserId.equals( userId ))
        {
            final String message = UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" );
            throw new ClientMessageException( message );
        }
        // The account is fetched again by ID, so an account that no longer exists ends with a
        // not-found message rather than an empty export.
        UserAccount userAccount = userManager.getUserAccount( userId );
        if (userAccount == null)
        {
            final String message = UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" );
            throw new ClientMessageException( message );
        }

        List<FieldPanelDefinition> definitionList = pm.get( FieldPanelDefinition.class );
        Map<String, ArrayList<FieldDefinition>> fieldDefinitions = new HashMap<>();
        List<TakeoutData> userData = new ArrayList<>();

        // Filter field panel definitions and sort them by their priority
        final String type = userAccount.getAccountType().name();
        // Only user panels whose type key equals the account type's enum name remain, so accounts
        // of different types get different panel sets.
        definitionList.removeIf( panelDef -> panelDef.getPanelType() != Type.user || !panelDef.getTypeKey().equals( type ) );
        // Ascending by priority: for priorities 10 and 30 the comparator returns -20, so the panel
        // with 10 comes first.
        Collections.sort( definitionList, ( panelDef1, panelDef2 ) -> {
            return panelDef1.getPriority() - panelDef2.getPriority();
        } );

        // Get field definitions and group them by their group key
        List<FieldDefinition> fieldList = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        // Only user-grouped fields are kept; the grouping loop below then collects them into lists
        // per group key.
        fieldList.removeIf( fieldDef -> fieldDef.getGroupingType() != Type.user );
        for (FieldDefinition fieldDef : fieldList )
        {
            String groupKey = fieldDef.getGroupKey();
            // A field's group key must equal a panel key for the field to appear under that panel;
            // fields with keys matching no kept panel are never exported.
            ArrayList<FieldDefinition> definitions = fieldDefinitions.get( groupKey );
            if (definitions == null)
            {
                definitions = new ArrayList<>();
                fieldDefinitions.put( groupKey, definitions );
            }
            definitions.add( fieldDef );
        }

        // Loop through field panel definitions which are sorted by their priority
        for (FieldPanelDefinition panelDef : definitionList )
        {
            // Skip unavailable panels and panels which are not of type user
            if (!panelDef.isAvailable() || Type.user != panelDef.getPanelType())
            {
                continue;
            }

            //Create new panel
            List<TakeoutDataEntry> panelTakeoutDataList = new ArrayList<>();

            // Get field definitions by panel key and sort them by its priority
            ArrayList<FieldDefinition> fieldDefs;
            // A panel with no matching fields gets an empty list.
            fieldDefs = fieldDefinitions.getOrDefault( panelDef.getPanelKey(), new ArrayList<>() );
            // The list is sorted in place, so a field list stored in the map stays sorted for
            // later lookups.
            Collections.sort( fieldDefs, ( fieldDef1, fieldDef2 ) -> {
                return fieldDef1.getPriority() - fieldDef2.getPriority();
            } );

            // Fill the panel with labels and values
            for (FieldDefinition fieldDef : fieldDefs )
            {
                // Field definition user
                if (!(fieldDef instanceof UserFieldDefinition))
                {
                    continue;
                }
                UserFieldDefinition userFieldDef = (UserFieldDefinition)fieldDef;

                // Filter availability
                if (!userFieldDef.isAvailable( userAccount ))
                {
                    continue;
                }

                // Create new takeout data entry
                String label = userFieldDef.getLabel();
                if (label == null)
                {
                    String fieldKey = userFieldDef.getFieldKey();
                    if (fieldKey != null)
                    {
                        // When no label is set, it is derived from the field key, e.g.
                        // "emailAddress" becomes "Emailaddress"; if the key is also null, the
                        // label stays null.
                        label = fieldKey.substring( 0, 1 ).toUpperCase() + fieldKey.substring( 1 ).toLowerCase();
                    }
                }
                FieldValue fieldValue = userFieldDef.getFieldValue( userAccount );
                String valueString = renderValue( userFieldDef.getDisplayType(), fieldValue );
                // A null result (no renderer found) or a whitespace-only text drops the field, so
                // only visible content is exported.
                if (valueString == null || valueString.trim().length() == 0)
                {
                    continue;
                }
                TextTakeoutDataEntry textEntry = new TextTakeoutDataEntry( label, valueString );
                textEntry.setPriority( userFieldDef.getPriority() );
                panelTakeoutDataList.add( textEntry );
            }
            // Panels in which every field was skipped are left out of the export entirely.
            if (panelTakeoutDataList.size() == 0)
            {
                continue;
            }
            String displayName = panelDef.getDisplayName();
            if (displayName == null)
            {
                // Without a display name, the panel is titled with its type key, which here equals
                // the account type name.
                displayName = panelDef.getTypeKey();
            }
            userData.add( new TakeoutData( displayName, "", panelTakeoutDataList, panelDef.getPriority() ) );
        }
        // The log entry is written only after every panel has been built; denied or not-found
        // requests throw earlier and are not logged.
        UsersAndGroupsEventLog.UserDataTakeOut.log( userId, userAccount.getDisplayName() );
        return userData;
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    /**
     * Looks up the renderer registered under the display type name and returns its text. It
     * returns null when the lookup throws IllegalStateException (which is logged) or finds no
     * renderer, and the caller treats null as "skip this field".
     */
    private static String renderValue( String displayType, FieldValue value )
    {
        TakeoutDataRenderer takeoutDataRenderer = null;
        try
        {
            takeoutDataRenderer =
                ServerPluginManager.getInstance().getSingleInstanceByName( TakeoutDataRenderer.class, displayType, true );
        }
        catch( IllegalStateException e )
        {
            UsersAndGroups.LOGGER.error( e );
            return null;
        }
        if( takeoutDataRenderer == null )
        {
            return null;
        }
        return takeoutDataRenderer.render( value );
    }
}
