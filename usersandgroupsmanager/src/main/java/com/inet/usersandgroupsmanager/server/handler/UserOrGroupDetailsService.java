/*
 * Answers a client request for the detail view of one user or group, or for the empty form used to
 * create one. buildDetailsResponse first checks the caller's permissions. It then either validates
 * the requested creation grouping, or loads the existing account or group and derives a grouping
 * key from its state. Panel and field definitions from the extension managers are filtered by
 * entry type, type key, availability, permission and preview mode, and sorted by priority. Fields
 * are then joined to panels by panel key. Plugin modifiers, additional detail providers and custom
 * actions run before empty panels are dropped and the response is filled.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.field.ConfigurableField;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.GroupAvatar;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.Hash;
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
import com.inet.usersandgroupsmanager.server.data.UserOrGroupDetailsRequestData;
import com.inet.usersandgroupsmanager.server.data.UserOrGroupDetailsResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides details for an entry
 */
public class UserOrGroupDetailsService extends ServiceMethod<UserOrGroupDetailsRequestData, UserOrGroupDetailsResponseData>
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

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( @Nonnull HttpServletRequest request,
                          @Nonnull HttpServletResponse response,
                          Object requestData ) throws IOException
    {
        // The untyped request data is cast to the request type and handed to buildDetailsResponse.
        return buildDetailsResponse( request, response, (UserOrGroupDetailsRequestData)requestData );
    }

    /**
     * Create the details
     *
     * @param request the servlet request
     * @param response the servlet response
     * @param data the request data
     * @return the details
     * @throws ClientMessageException if the user account has not enough rights or the details can not be provided
     */
    public UserOrGroupDetailsResponseData buildDetailsResponse( @Nonnull HttpServletRequest request,
                                                                @Nonnull HttpServletResponse response,
                                                                UserOrGroupDetailsRequestData data ) throws ClientMessageException
    {
        // These defaults stay in the response for a creation request, where neither an account nor
        // a group is loaded: no display name, zero timestamps and an active state.
        String displayName = null;
        long lastModified = 0;
        long lastAccess = 0;
        boolean isActive = true;
        String blockingnoticeValue = null;
        // Counts fields that had a matching, available user or group definition. A count of zero
        // ends a non-preview request with an error.
        int visibleFields = 0;

        Hash hash = data.getHash();
        Grouping grouping = data.getCreateGrouping();

        UserAccount userAccount = null;
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        UserGroupInfo group = null;

        Map<String, String> customUserActions = new HashMap<>();

        String groupingKey = null;
        String typeKey = null;

        // Two permission levels drive all checks below. Create-users gates viewing other entries
        // and panels of level 2; admin gates panels of level 3.
        boolean hasCreateUsersPermission = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
        boolean hasModifyPermission = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
        // Without the create-users permission a caller may only load the entry whose id matches their
        // own account, so a user can still view themselves; a missing current user is always
        // refused.
        if( currentUser == null || (!hasCreateUsersPermission && !currentUser.getID().equals( data.getHash().getId() )) )
        {
            throw new ClientMessageException(
                                             UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
        }
        else if( !hasCreateUsersPermission && UserAccountType.Guest.equals( currentUser.getAccountType() ) )
        {
            // A guest account may not view even itself unless it holds the create-users
            // permission.
            throw new ClientMessageException(
                                             UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.accessdenied" ) );
        }

        // A grouping in the request means a new entry is to be created. Both keys then come from
        // the grouping and no existing entry is loaded, so userAccount and group stay null for the
        // rest of the method.
        if( grouping != null )
        {
            groupingKey = grouping.getKey();
            typeKey = grouping.getKey();
            if( hash.getType() == Type.user )
            {
                // Only standard accounts can be created; any grouping key other than the Standard
                // account type name is refused.
                if( !groupingKey.equals( UserAccountType.Standard.name() ) )
                {
                    throw new ClientMessageException(
                                                     UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.createnotpossible.user" ) );
                }
            }
            else if( hash.getType() == Type.group )
            {
                boolean creationPossible = false;
                // The first group type definition with the same name decides. No matching
                // definition leaves creationPossible false, and so does the PreventCreation
                // restriction.
                for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
                {
                    if( groupingKey.equals( groupTypeDef.getGroupType().getName() ) )
                    {
                        creationPossible = !groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventCreation );
                        break;
                    }
                }
                if( !creationPossible )
                {
                    throw new ClientMessageException(
                                                     UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.createnotpossible.group" ) );
                }
            }
        }
        else
        {
            // For an existing entry, the grouping key reflects its state (locked, inactive or the
            // type name). The type key is always the type name, and it selects the panels below.
            if( hash.getType() == Type.user )
            {
                userAccount = userManager.getUserAccountAsUser( hash.getId() );
                if( userAccount == null )
                {
                    throw new ClientMessageException(
                                                     UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
                }
                if( !userAccount.isActive() )
                {
                    isActive = false;
                    // A stored blocking notice marks the account as locked, and the notice is
                    // returned as the locking message. An inactive account without one is reported
                    // as inactive.
                    String blockingnotice = (String)userAccount.getValue( userManager.getField( "blockingnotice" ) );
                    if( blockingnotice != null )
                    {
                        blockingnoticeValue = blockingnotice;
                        groupingKey = "locked";
                    }
                    else
                    {
                        groupingKey = "inactive";
                    }
                }
                else
                {
                    groupingKey = userAccount.getAccountType().name();
                }
                typeKey = userAccount.getAccountType().name();
            }
            if( hash.getType() == Type.group )
            {
                group = UserGroupManager.getRecoveryEnabledInstance().getGroup( hash.getId() );
                if( group == null )
                {
                    throw new ClientMessageException(
                                                     UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.group" ) );
                }
                // Groups have no locked state: the key is either inactive or the group type name.
                if( !group.isActive() )
                {
                    isActive = false;
                    groupingKey = "inactive";
                }
                else
                {
                    groupingKey = group.getType().getName();
                }
                typeKey = group.getType().getName();
            }
        }

        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        DynamicExtensionManager beanManager = DynamicExtensionManager.getInstance();

        List<UserOrGroupAdditionalDetailProvider> additionalDetailProviders = serverPluginManager.get( UserOrGroupAdditionalDetailProvider.class );
        List<FieldPanelDefinition> panelDefinitions = beanManager.get( FieldPanelDefinition.class );
        final LinkedHashMap<String, String> additionalDetails = new LinkedHashMap<>();
        final List<FieldGroupDescription> panelDescriptions = new ArrayList<>();
        final Map<String, ArrayList<FieldDescription>> panels = new HashMap<>();
        final String finalTypeKey = typeKey;
        // Keeps only panels for this entry type and type key. The type key is the grouping key
        // when creating, and the account or group type name otherwise.
        panelDefinitions.removeIf(
                                   item -> item.getPanelType() != hash.getType()
                                           || !item.getTypeKey().equals( finalTypeKey ) );
        // Lower priority values come first. Field definitions are sorted the same way below, so
        // fields appear in ascending priority within each panel.
        Collections.sort( panelDefinitions, ( FieldPanelDefinition o1, FieldPanelDefinition o2 ) -> o1.getPriority() - o2.getPriority() );
        Set<String> fieldsOfPanel = new HashSet<>();
        // True when the caller is viewing their own user entry; a panel may ask for a different
        // permission level in that case.
        boolean self = hash.getType() == Type.user && currentUser.getID().equals( hash.getId() );
        Map<String, Boolean> panelEditable = new HashMap<>();
        for( FieldPanelDefinition fieldPanelDefinition : panelDefinitions )
        {
            // In creation mode the account passed here is null.
            if( !fieldPanelDefinition.isAvailable( userAccount ) )
            {
                continue;
            }
            // Level 2 requires the create-users permission and level 3 requires admin; any other
            // value needs no permission here.
            int requiredViewPermission = fieldPanelDefinition.getRequiredPermissionForViewing( self );
            if( (requiredViewPermission == 2 && !hasCreateUsersPermission)
                || (requiredViewPermission == 3 && !hasModifyPermission) )
            {
                continue;
            }
            if( hash.getType() != fieldPanelDefinition.getPanelType() )
            {
                continue;
            }
            // In preview mode only panels marked as visible in preview remain.
            if( data.isPreview() && !fieldPanelDefinition.isVisibleInPreview() )
            {
                continue;
            }
            Grouping panelGrouping = new Grouping( fieldPanelDefinition.getPanelType(), fieldPanelDefinition.getTypeKey() );
            FieldGroupDescription panelDescription = new FieldGroupDescription( panelGrouping, fieldPanelDefinition.getPanelKey() );
            panelDescription.setDisplayName( fieldPanelDefinition.getDisplayName() );
            panelDescription.setEmptyHint( fieldPanelDefinition.getEmptyHint() );
            // The panel's help key gets a usersandgroups prefix, so a key of x becomes
            // usersandgroups.x.
            panelDescription.setHelpKey( "usersandgroups." + fieldPanelDefinition.getHelpKey() );
            panelDescriptions.add( panelDescription );
            // Each accepted panel gets an empty field list and has its key recorded in
            // fieldsOfPanel. Its editability is stored for the field loop below.
            panels.put( fieldPanelDefinition.getPanelKey(), new ArrayList<>() );
            fieldsOfPanel.add( fieldPanelDefinition.getPanelKey() );
            // Editability uses the same level rule as viewing. For example, level 3 without admin
            // permission makes the panel read-only, while any level other than 2 or 3 leaves it
            // editable.
            int requiredEditPermission = fieldPanelDefinition.getRequiredPermissionForEditing( self );
            panelEditable.put( fieldPanelDefinition.getPanelKey(), (requiredEditPermission != 2 || hasCreateUsersPermission)
                && (requiredEditPermission != 3 || hasModifyPermission) );
        }

        List<FieldDefinition> definitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        definitions.removeIf( item -> item.getGroupingType() != hash.getType() );
        Collections.sort( definitions, ( FieldDefinition o1, FieldDefinition o2 ) -> o1.getPriority() - o2.getPriority() );

        Map<String, FieldValue> userFieldValues = new HashMap<>();
        Map<String, FieldValue> groupFieldValues = new HashMap<>();
        List<FieldValueModifier> fieldModifiers = serverPluginManager.get( FieldValueModifier.class );
        for( FieldDefinition fieldDefinition : definitions )
        {
            // Fields whose panel was filtered out above are skipped entirely.
            if( !fieldsOfPanel.contains( fieldDefinition.getGroupKey() ) )
            {
                continue;
            }
            FieldValue fieldValue;
            String description = null;
            if( fieldDefinition instanceof ConfigurableField )
            {
                description = ((ConfigurableField)fieldDefinition).getDescription();
            }
            // Boolean fields get an empty label; every other display type keeps its label.
            FieldDescription fieldDescription = new FieldDescription(
                                                                      fieldDefinition.getGroupKey(),
                                                                      fieldDefinition.getFieldKey(),
                                                                      "fieldtype_boolean".equals( fieldDefinition.getDisplayType() ) ? "" : fieldDefinition.getLabel(),
                                                                      description,
                                                                      fieldDefinition.getDisplayType() );
            if( hash.getType() == Type.user
                && fieldDefinition instanceof UserFieldDefinition )
            {
                UserFieldDefinition userFieldDefinition = (UserFieldDefinition)fieldDefinition;
                // An unavailable field is skipped before it is counted or added to a panel.
                if( !userFieldDefinition.isAvailable( userAccount ) )
                {
                    continue;
                }
                fieldValue = userFieldDefinition.getFieldValue( userAccount );
                if( fieldValue != null )
                {
                    // A value is editable only if it is enabled itself and its panel is editable.
                    // A panel key missing from panelEditable counts as not editable.
                    fieldValue.setEnabled( fieldValue.isEnabled() && Objects.requireNonNullElse( panelEditable.get( fieldDefinition.getGroupKey() ), Boolean.FALSE ) );
                    fieldDescription.setFieldValue( fieldValue );
                    userFieldValues.put( userFieldDefinition.getFieldKey(), fieldValue );
                }
                // Counted even when the definition returns no value; the description is then added
                // to its panel without a value.
                visibleFields++;
            }
            if( hash.getType() == Type.group
                && fieldDefinition instanceof GroupFieldDefinition )
            {
                GroupFieldDefinition groupFieldDefinition = (GroupFieldDefinition)fieldDefinition;
                if( !groupFieldDefinition.isAvailable( group ) )
                {
                    continue;
                }
                fieldValue = groupFieldDefinition.getFieldValue( group );
                if( fieldValue != null )
                {
                    fieldValue.setEnabled( fieldValue.isEnabled() && Objects.requireNonNullElse( panelEditable.get( fieldDefinition.getGroupKey() ), Boolean.FALSE ) );
                    fieldDescription.setFieldValue( fieldValue );
                    groupFieldValues.put( groupFieldDefinition.getFieldKey(), fieldValue );
                }
                visibleFields++;
            }
            // Definitions that are neither a matching user nor a matching group field definition
            // still reach this point. They appear in their panel without a value and are not
            // counted.
            List<FieldDescription> panel = panels.get( fieldDefinition.getGroupKey() );
            if( panel != null )
            {
                panel.add( fieldDescription );
            }

        }
        // Every modifier sees both maps. For a user request the group is null and the group map is
        // empty, and vice versa; when creating, both entries are null. The maps hold the same
        // FieldValue instances that were set on the descriptions, so changes made to those
        // instances show up in the response. Entries put into or replaced in the maps are never
        // read again.
        for( FieldValueModifier modifier : fieldModifiers )
        {
            modifier.modifyUserFieldValues( userAccount, userFieldValues );
            modifier.modifyGroupFieldValues( group, groupFieldValues );
        }
        if( userAccount != null )
        {
            displayName = userAccount.getDisplayName();
            lastModified = userAccount.getLastModified();
            lastAccess = userAccount.getLastAccess();
            // Details from all providers go into one insertion-ordered map keyed by label. A later
            // entry with the same label replaces the earlier link but keeps its position.
            for( UserOrGroupAdditionalDetailProvider provider : additionalDetailProviders )
            {
                List<UserOrGroupAdditionalDetail> details = provider.getAdditionalUserDetails( userAccount );
                if( details != null )
                {
                    for( UserOrGroupAdditionalDetail detail : details )
                    {
                        additionalDetails.put( detail.getLabel(), detail.getHref() );
                    }
                }
            }
        }
        else if( group != null )
        {
            displayName = group.getDisplayName();
            lastModified = group.getLastModified();
            // Groups get the same merge. Groups have no last access time, so that value stays 0.
            for( UserOrGroupAdditionalDetailProvider provider : additionalDetailProviders )
            {
                List<UserOrGroupAdditionalDetail> details = provider.getAdditionalGroupDetails( group );
                if( details != null )
                {
                    for( UserOrGroupAdditionalDetail detail : details )
                    {
                        additionalDetails.put( detail.getLabel(), detail.getHref() );
                    }
                }
            }
        }
        // This is checked after the modifiers and detail providers have run. A preview may come
        // back with no fields.
        if( visibleFields == 0 && !data.isPreview() )
        {
            throw new ClientMessageException(
                                             UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.nothingtoedit" ) );
        }

        // Custom actions are offered only for an existing user account, never in creation mode or
        // for groups.
        if( grouping == null && userAccount != null )
        {
            for( CustomUserAction action : serverPluginManager.get( CustomUserAction.class ) )
            {
                if( action.isAvailable( userAccount ) )
                {
                    customUserActions.put( action.getActionKey(), action.getActionLabel() );
                }
            }
        }

        // check if every field group has at least one field
        panels.entrySet().removeIf( entry -> entry.getValue().isEmpty() );
        // Drops the descriptions of panels whose field lists were removed; the remaining
        // descriptions keep their priority order.
        panelDescriptions.removeIf( description -> !panels.containsKey( description.getPanelKey() ) );

        UserOrGroupDetailsResponseData result =
                                              new UserOrGroupDetailsResponseData();
        // The response grouping uses the state-based key, e.g. locked for a blocked user, rather
        // than the type key.
        result.setGrouping(
                            new Grouping( hash.getType(), groupingKey ) );
        result.setDisplayName( displayName );
        result.setLastModified( lastModified );
        result.setLastAccess( lastAccess );
        result.setAdditionalDetails( additionalDetails );
        result.setActiveAccount( isActive );
        // Avatar presence is reported only for active groups; for users and inactive groups it is
        // left unset.
        if( group != null && group.isActive() )
        {
            result.setHasAvatar( GroupAvatar.hasAvatar( group ) );
        }
        result.setFieldGroups( panelDescriptions );
        result.setFields( panels );
        // The locking message and the custom actions are set only when present; otherwise they
        // keep the response object's defaults.
        if( blockingnoticeValue != null )
        {
            result.setLockingMessage( blockingnoticeValue );
        }
        if( !customUserActions.isEmpty() )
        {
            result.setCustomActions( customUserActions );
        }
        return result;
    }

}
