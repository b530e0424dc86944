package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetail;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.FieldDescription;
import com.inet.usersandgroupsmanager.server.data.FieldGroupDescription;
import com.inet.usersandgroupsmanager.server.data.Grouping;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroupsmanager.server.data.UserOrGroupDetailsRequestData;
import com.inet.usersandgroupsmanager.server.data.UserOrGroupDetailsResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Method to build the user or group details. The key of {@link UserOrGroupDetailsRequestData} will also be used to
 * select available {@link FieldDefinition}, {@link FieldPanelDefinition} and {@link UserOrGroupAdditionalDetailProvider}
 *
 */
public class UserOrGroupDetailsMethod extends ServiceMethod<UserOrGroupDetailsRequestData, UserOrGroupDetailsResponseData>
{

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_getuserorgroupdetails";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        return buildUserOrGroupDetails( request, response, (UserOrGroupDetailsRequestData)data );
    }

    /**
     * Builds the details for an UserOrGroup
     *
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param data contains the {@link Hash} and {@link Grouping} data of the requested userOrGroup
     * @return the details of an user or group
     * @throws ClientMessageException if access is denied, the user or group is not found, it can not be created or no fields are visible
     */
    public UserOrGroupDetailsResponseData buildUserOrGroupDetails( HttpServletRequest request,
                                                                   HttpServletResponse response,
                                                                   UserOrGroupDetailsRequestData data )
        throws ClientMessageException
    {
        String displayName = null;
        long lastModified = 0;
        long lastAccess = 0;
        boolean hasFields = true;
        String lockingMessage = null;
        int visibleFields = 0;
        Hash hash = data.getHash();
        Grouping grouping = data.getCreateGrouping();

        // first get the current user account
        UserAccount user = null;
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        UserGroupInfo group = null;
        Map<String, String> customActionsMap = new HashMap<>();
        String type = null;

        // then the user must get the permission to get the data of the specified userOrGroup
        // or it is the current user. Otherwise an exception should be thrown
        boolean hasManagerPermission = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        // A missing current account is always denied. Without the manager permission, a caller may
        // only read the entry whose id equals their own account id. The id is compared whatever
        // type the hash has, groups included.
        if( currentUserAccountID == null || (!hasManagerPermission && !currentUserAccountID.equals( data.getHash().getId() )) )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
        }
        // When a grouping is given, this is a creation request. Neither a user nor a group is
        // loaded, so user and group stay null for the rest of the method.
        if( grouping != null )
        {
            // if the grouping is defined check the creation restrictions for users or groups
            type = grouping.getKey();
            if( hash.getType() == Type.user )
            {
                // In creation mode only the Standard account type may be created as a user. Any
                // other key fails before fields are collected.
                if( !type.equals( UserAccountType.Standard.name() ) )
                {
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.createnotpossible.user" ) );
                }
            }
            else if( hash.getType() == Type.group )
            {
                // This starts as true, so a group type key that matches no registered GroupTypeDef
                // is rejected. The first definition whose name matches decides alone, because the
                // loop breaks there.
                boolean preventCreation = true;
                for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
                {
                    if( type.equals( groupTypeDef.getGroupType().getName() ) )
                    {
                        if( !groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventCreation ) )
                        {
                            preventCreation = false;
                        }
                        break;
                    }
                }
                if( preventCreation )
                {
                    throw new ClientMessageException(
                        UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.createnotpossible.group" ) );
                }
            }
        }
        else
        {
            // otherwise load the requested user or group and determine its type
            if( hash.getType() == Type.user )
            {
                user = userManager.getUserAccount( hash.getId() );
                if( user == null )
                {
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
                }

                // An inactive user's type becomes "locked" or "inactive" instead of the account
                // type. Because the type also selects panels by type key, only panels registered
                // for that key are considered.
                if( !user.isActive() )
                {
                    // no fields will be visible
                    hasFields = false;
                    String blockingReason = (String)user.getValue( userManager.getField( "blockingnotice" ) );
                    if( blockingReason != null )
                    {
                        lockingMessage = blockingReason;
                        type = "locked";
                    }
                    else
                    {
                        type = "inactive";
                    }
                }
                else
                {
                    type = user.getAccountType().name();
                }
            }
            if( hash.getType() == Type.group )
            {
                group = UserGroupManager.getRecoveryEnabledInstance().getGroup( hash.getId() );
                if( group == null )
                {
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.group" ) );
                }
                type = group.getType().getName();
            }
        }
        ServerPluginManager servicePlugin = ServerPluginManager.getInstance();
        // then get the available userOrGroupAdditionalDetailProvider
        // and fieldPanelDefinitions from the servicePluginManager.
        List<UserOrGroupAdditionalDetailProvider> userOrGroupAdditionalDetailProvider = servicePlugin.get(
            UserOrGroupAdditionalDetailProvider.class );
        List<FieldPanelDefinition> fieldPanelDefinitions = servicePlugin.get( FieldPanelDefinition.class );

        LinkedHashMap additionalDetails = new LinkedHashMap<>();
        ArrayList<FieldGroupDescription> panelDescriptions = new ArrayList<>();
        HashMap<String, ArrayList<FieldDescription>> fields = new HashMap<>();

        // first get all available FieldPanelDefinitions for the current userOrGroup
        // After that sort the available FieldPanelDefinitions by priority
        final String typeKey = type;
        // Keep only panels whose panel type and type key both match the requested entry. For
        // example, a user panel with key "Standard" is dropped for an "inactive" user.
        fieldPanelDefinitions.removeIf( fieldPanelDef -> fieldPanelDef.getPanelType() != hash.getType()
            || !fieldPanelDef.getTypeKey().equals( typeKey ) );

        // Panels are ordered by ascending priority, so a panel with priority 10 comes before one
        // with 20. That order is kept in panelDescriptions and in the response.
        Collections.sort( fieldPanelDefinitions, ( o1, o2 ) -> o1.getPriority() - o2.getPriority() );

        HashSet<String> keys = new HashSet<>();
        for( FieldPanelDefinition panelDefinition : fieldPanelDefinitions )
        {
            // Panels that are unavailable, need the manager permission the caller lacks, or are
            // hidden in preview are skipped. Their keys never reach the keys set, so their fields
            // are dropped further down.
            if( (!panelDefinition.isAvailable())
                || (panelDefinition.isUserManagerPermissionRequired() && !hasManagerPermission)
                || hash.getType() != panelDefinition.getPanelType()
                || (data.isPreview() && !panelDefinition.isVisibleInPreview()) )
            {
                continue;
            }
            Grouping panelGrouping = new Grouping( panelDefinition.getPanelType(), panelDefinition.getTypeKey() );
            FieldGroupDescription fieldGroupDescription = new FieldGroupDescription( panelGrouping, panelDefinition.getPanelKey() );
            fieldGroupDescription.setDisplayName( panelDefinition.getDisplayName() );
            fieldGroupDescription.setEmptyHint( panelDefinition.getEmptyHint() );
            // The help key gets a fixed prefix. For example, "general" becomes
            // "usersandgroups.general".
            fieldGroupDescription.setHelpKey( "usersandgroups." + panelDefinition.getHelpKey() );
            panelDescriptions.add( fieldGroupDescription );
            // Every kept panel gets an empty list, so a panel with no visible fields still appears
            // with an empty field list.
            fields.put( panelDefinition.getPanelKey(), new ArrayList<>() );
            keys.add( panelDefinition.getPanelKey() );
        }

        // get the available FieldDefinitions for the current userOrGroup
        List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        // Only field definitions for the requested kind, user or group, remain.
        fieldDefinitions.removeIf( fieldDef -> fieldDef.getGroupingType() != hash.getType() );

        // then sort the FieldDefinitions by priority
        Collections.sort( fieldDefinitions, ( o1, o2 ) -> o1.getPriority() - o2.getPriority() );
        HashMap<String, FieldValue> userFieldValues = new HashMap<>();
        HashMap<String, FieldValue> groupFieldValues = new HashMap<>();
        // get the working userOrGroup modifiers for changing the user or group values
        final List<FieldValueModifier> fieldValueModifiers = servicePlugin.get( FieldValueModifier.class );
        for( FieldDefinition def : fieldDefinitions )
        {
            // Fields whose group key belongs to no kept panel are not shown.
            if( !keys.contains( def.getGroupKey() ) )
            {
                continue;
            }
            // set a display name for all none boolean fields.
            FieldDescription fieldDescription = new FieldDescription( def.getGroupKey(),
                                                                      def.getFieldKey(),
                                                                      def.getDisplayType() == "fieldtype_boolean" ? "" : def.getLabel(),
                                                                      null, def.getDisplayType() );

            // In creation mode user is null, and that null is what isAvailable and getFieldValue
            // receive. The same holds for group in the group branch below.
            if( hash.getType() == Type.user && def instanceof UserFieldDefinition )
            {
                UserFieldDefinition userDef = (UserFieldDefinition)def;
                if( userDef.isAvailable( user ) )
                {
                    // if the FieldDefinition is available for the current userOrGroup
                    // then get the FieldValue out of the userAccount and set it to the FieldDescription
                    FieldValue fieldValue = userDef.getFieldValue( user );
                    // A null value still leaves the field visible and counted. It only keeps the
                    // field out of the value map handed to the modifiers.
                    if( fieldValue != null )
                    {
                        fieldDescription.setFieldValue( fieldValue );
                        userFieldValues.put( userDef.getFieldKey(), fieldValue );
                    }
                }
                else
                {
                    // no need to add invisible fields
                    continue;
                }
                // Only fields that passed isAvailable are counted. This count drives the
                // nothing-to-edit check.
                visibleFields++;
            }
            if( hash.getType() == Type.group && def instanceof GroupFieldDefinition )
            {
                GroupFieldDefinition groupDef = (GroupFieldDefinition)def;
                if( groupDef.isAvailable( group ) )
                {
                    // if the FieldDefinition is available for the current userOrGroup
                    // then get the FieldValue out of the group and set it to the FieldDescription
                    FieldValue fieldValue = groupDef.getFieldValue( group );
                    if( fieldValue != null )
                    {
                        fieldDescription.setFieldValue( fieldValue );
                        groupFieldValues.put( groupDef.getFieldKey(), fieldValue );
                    }
                }
                else
                {
                    // no need to add invisible fields
                    continue;
                }
                visibleFields++;
            }
            // List of fieldDescription objects from this group
            ArrayList<FieldDescription> fieldDescriptions = fields.get( def.getGroupKey() );
            // This is never null here, because the group key was checked against keys, and keys
            // and fields get the same panel keys.
            if( fieldDescriptions != null )
            {
                fieldDescriptions.add( fieldDescription );
            }
        }
        // the modifiers may change all account values and group values.
        for( FieldValueModifier modifier : fieldValueModifiers )
        {
            modifier.modifyUserFieldValues( user, userFieldValues );
            modifier.modifyGroupFieldValues( group, groupFieldValues );
        }
        if( user != null )
        {
            displayName = user.getDisplayName();
            lastModified = user.getLastModified();
            lastAccess = user.getLastAccess();
            // if a user is defined, get the additional detail values
            for( UserOrGroupAdditionalDetailProvider provider : userOrGroupAdditionalDetailProvider )
            {
                List<UserOrGroupAdditionalDetail> additionalUserDetails = provider.getAdditionalUserDetails( user );
                if( additionalUserDetails != null )
                {
                    for( UserOrGroupAdditionalDetail detail : additionalUserDetails )
                    {
                        // A label repeated by a later provider replaces the earlier href. It keeps
                        // the position where the label was first inserted.
                        additionalDetails.put( detail.getLabel(), detail.getHref() );
                    }
                }
            }
        }
        else if( group != null )
        {
            // if a group is defined, get the additional detail values.
            displayName = group.getDisplayName();
            // Groups have no last access time, so lastAccess stays 0 in the group branch.
            lastModified = group.getLastModified();
            for( UserOrGroupAdditionalDetailProvider provider : userOrGroupAdditionalDetailProvider )
            {
                List<UserOrGroupAdditionalDetail> additionalGroupDetails = provider.getAdditionalGroupDetails( group );

                if( additionalGroupDetails != null )
                {
                    for( UserOrGroupAdditionalDetail detail : additionalGroupDetails )
                    {
                        additionalDetails.put( detail.getLabel(), detail.getHref() );
                    }
                }
            }
        }
        // if no fields are visible throw an exception
        if( visibleFields == 0 && !data.isPreview() )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.nothingtoedit" ) );
        }

        // Custom actions are offered only for an existing user, never when creating and never for
        // groups.
        if( grouping == null && user != null )
        {
            for( CustomUserAction customUserAction : servicePlugin.get( CustomUserAction.class ) )
            {
                if( customUserAction.isAvailable( user ) )
                {
                    customActionsMap.put( customUserAction.getActionKey(), customUserAction.getActionLabel() );
                }
            }
        }


        UserOrGroupDetailsResponseData resp = new UserOrGroupDetailsResponseData();
        // the response should contain all necessary data
        resp.setGrouping( new Grouping( hash.getType(), type ) );
        resp.setDisplayName( displayName );
        resp.setLastModified( lastModified );
        resp.setLastAccess( lastAccess );
        resp.setAdditionalDetails( additionalDetails );
        if( hasFields )
        {
            resp.setFieldGroups( panelDescriptions );
            resp.setFields( fields );
        }
        // if fields are not visible then the lockingMessage is the reason why
        if( lockingMessage != null )
        {
            resp.setLockingMessage( lockingMessage );
        }
        // this is a map with all custom action keys and labels
        if( customActionsMap != null && !customActionsMap.isEmpty() )
        {
            resp.setCustomActions( customActionsMap );
        }
        return resp;
    }

}
