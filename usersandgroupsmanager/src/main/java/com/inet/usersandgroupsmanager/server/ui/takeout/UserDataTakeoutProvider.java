/*
 * Builds a user's data takeout for the current user or for a holder of the users-and-groups
 * manager permission. It collects each user panel matching the account's type and fills it with
 * the rendered values of the available user fields registered under the panel key. It returns one
 * TakeoutData per non-empty panel. Panels and fields are both sorted by ascending priority, and
 * each value goes through a TakeoutDataRenderer chosen by the field's display type. The takeout is
 * logged only after all data has been built, and any other caller gets a ClientMessageException.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the implementation of the TakeoutDataProvider for the UserManager plugin.
 */
public class UserDataTakeoutProvider implements TakeoutDataProvider
{

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    @Nullable
    public List<TakeoutData> getTakeoutData( @Nonnull UserAccount account )
    {
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        UserManager userManager = UserManager.getInstance();
        // This is null when nobody is logged in, and the check below then denies access even when
        // the manager permission is present.
        GUID currentUserGUID = userManager.getCurrentUserAccountID();
        GUID accountGUID = account.getID();

        // the current user ID may be null
        if( currentUserGUID != null
            && (SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
                || currentUserGUID.equals( accountGUID )) )
        {
            List<FieldPanelDefinition> fieldPanelDefinitions = dem.get( FieldPanelDefinition.class );
            Map<String, ArrayList<FieldDefinition>> fieldDefinitionsMap = new HashMap<>();
            List<TakeoutData> takeoutDataList = new ArrayList<>();
            final String userAccountType = account.getAccountType().name();

            // Keeps only user panels whose type key equals the account type name, so a panel
            // declared for another account type is dropped.
            fieldPanelDefinitions.removeIf( (t) -> (t.getPanelType() != Type.user) || (!t.getTypeKey().equals( userAccountType )) );

            // Ascending priority, so a panel with priority 100 comes before one with 1000.
            Collections.sort( fieldPanelDefinitions, ( defA, defB ) -> defA.getPriority() - defB.getPriority() );

            List<FieldDefinition> typedDefinitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );

            typedDefinitions.removeIf( (t) -> t.getGroupingType() != Type.user );

            // Groups the field definitions by group key so that each panel finds its fields with
            // one lookup by its panel key.
            for( FieldDefinition fieldDefinition : typedDefinitions )
            {
                String groupkey = fieldDefinition.getGroupKey();
                ArrayList<FieldDefinition> defsOfGroupkey = fieldDefinitionsMap.get( groupkey );

                if( defsOfGroupkey == null )
                {
                    defsOfGroupkey = new ArrayList<>();
                    fieldDefinitionsMap.put( groupkey, defsOfGroupkey );
                }

                defsOfGroupkey.add( fieldDefinition );
            }

            for( FieldPanelDefinition panelDefinition : fieldPanelDefinitions )
            {
                // Panels this account cannot see are skipped entirely; the panel type test repeats
                // the filter above.
                if( !panelDefinition.isAvailable( account ) || Type.user != panelDefinition.getPanelType() )
                {
                    continue;
                }

                List dataEntries = new ArrayList<>();
                // A panel without fields registered under its key gets an empty list.
                ArrayList<FieldDefinition> defsOfGroupkey = fieldDefinitionsMap.getOrDefault( panelDefinition.getPanelKey(), new ArrayList<>() );

                // Sorts the list held in the map in place; each entry also keeps its field
                // priority.
                Collections.sort( defsOfGroupkey, ( defA, defB ) -> defA.getPriority() - defB.getPriority() );
                for( FieldDefinition fieldDefinition : defsOfGroupkey )
                {

                    if( fieldDefinition instanceof UserFieldDefinition )
                    {
                        UserFieldDefinition userFieldDefinition = (UserFieldDefinition)fieldDefinition;

                        if( userFieldDefinition.isAvailable( account ) )
                        {
                            String label = userFieldDefinition.getLabel();
                            // Without a label the field key is used, with the first letter
                            // upper-cased and the rest lower-cased; for example "firstName"
                            // becomes "Firstname".
                            if( label == null )
                            {
                                label = userFieldDefinition.getFieldKey();
                                if( label != null )
                                {
                                    String firstLetter = label.substring( 0, 1 );
                                    String restLetter = label.substring( 1 ).toLowerCase();
                                    label = firstLetter.toUpperCase() + restLetter;
                                }

                            }
                            FieldValue userFieldValue = userFieldDefinition.getFieldValue( account );
                            String value = renderFieldValue( userFieldDefinition.getDisplayType(), userFieldValue );
                            // A null or blank rendering, including the null returned when no
                            // renderer is found, adds no entry.
                            if( value != null && value.trim().length() != 0 )
                            {
                                TextTakeoutDataEntry takeoutDataEntry = new TextTakeoutDataEntry( label, value );
                                takeoutDataEntry.setPriority( userFieldDefinition.getPriority() );
                                dataEntries.add( takeoutDataEntry );
                            }
                        }
                    }
                }

                // The master data panel always gets the account ID entry, with the largest int
                // priority, so that panel is never dropped as empty below.
                if( "user.masterdata".equals( panelDefinition.getPanelKey() ) )
                {
                    TextTakeoutDataEntry takeoutDataEntry =
                        new TextTakeoutDataEntry( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "takeout.user.id" ), accountGUID.toString() );
                    takeoutDataEntry.setPriority( Integer.MAX_VALUE );
                    dataEntries.add( takeoutDataEntry );
                }

                // Panels with no entries produce no TakeoutData.
                if( dataEntries.size() == 0 )
                {
                    continue;
                }

                String panelLabel = panelDefinition.getDisplayName();
                // Falls back to the type key, which is the account type name, when the panel has
                // no display name.
                if( panelLabel == null )
                {
                    panelLabel = panelDefinition.getTypeKey();
                }
                takeoutDataList.add( new TakeoutData( panelLabel, "", dataEntries, panelDefinition.getPriority() ) );
            }
            // log the user data takeout event after the generation of the takeout data
            UsersAndGroupsEventLog.UserDataTakeOut.log( accountGUID, account.getDisplayName() );
            return takeoutDataList;
        }
        throw new ClientMessageException(
                                          UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
    }

    /**
     * Looks up the renderer registered under the display type; if that lookup throws
     * IllegalStateException, the error is logged and null is returned, which makes the caller skip
     * the field.
     */
    private static String renderFieldValue( String displayType, FieldValue userFieldValue )
    {
        TakeoutDataRenderer dataRenderer = null;
        try
        {
            dataRenderer = ServerPluginManager.getInstance().getSingleInstanceByName(
                                                                                      TakeoutDataRenderer.class,
                                                                                      displayType, true );
        }
        catch( IllegalStateException ex )
        {
            UsersAndGroups.LOGGER.error( ex );
            return null;
        }

        return dataRenderer.render( userFieldValue );
    }

}
