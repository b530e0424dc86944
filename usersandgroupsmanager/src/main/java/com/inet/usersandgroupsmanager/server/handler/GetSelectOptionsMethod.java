/*
 * Serves the option lists of select fields for users and groups. getSelectOptions first resolves
 * the optional hash to the user account or group whose values the options are built for. It then
 * scans every FieldDefinition registered with the DynamicExtensionManager for definitions matching
 * the requested grouping type, group key and field key. Only select field definitions contribute
 * options. They receive the resolved account or group together with the search term, current size
 * and chunk size. Their options and total count are wrapped into the response.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.field.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.GetSelectOptionsRequestData;
import com.inet.usersandgroupsmanager.server.data.GetSelectOptionsResponseData;
import com.inet.usersandgroups.api.Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Returns the options of a select field.
 *
 */
public class GetSelectOptionsMethod extends ServiceMethod<GetSelectOptionsRequestData, GetSelectOptionsResponseData>
{

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_getselectoptions";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Fetches the options of a select field. The field can be loaded with hash or
     * without. With a hash the options are fetched for the user or group of that hash.
     * <p>
     * @param request not used
     * @param response not used
     * @param data contains the optional hash, the grouping type, group key, field key, search term and chunk range
     * @return the matching options and their total count
     * @throws ClientMessageException if the user or group of the hash was not found
     */
    public GetSelectOptionsResponseData getSelectOptions( HttpServletRequest request, HttpServletResponse response, GetSelectOptionsRequestData data ) throws ClientMessageException {
        List selectOptions = new ArrayList<>();
        UserAccount userAccount = null;
        UserGroupInfo userGroupInfo = null;
        // This stays 0 when no select field matches, so the client then gets an empty list with a
        // total count of 0.
        int totalSize = 0;
        SelectOptionResult optionResult;

        Hash hash = data.getHash();
        // Without a hash both userAccount and userGroupInfo stay null, and the matching definition
        // is asked for options with a null account or group.
        if (hash != null)
        {
            //Hash contains the user or group id which fields values are used
            if (hash.getType() == Type.user)
            {
                userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount(hash.getId());
                if (userAccount == null)
                {
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
                }
            }
            // The hash type is checked independently of data.getGroupingType(), so a user hash
            // sent with the group grouping type passes a null group to getOptions.
            if (hash.getType() == Type.group)
            {
                userGroupInfo = UserGroupManager.getRecoveryEnabledInstance().getGroup(hash.getId());
                if (userGroupInfo == null)
                {
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.group" ) );
                }
            }
        }

        DynamicExtensionManager dynamicExtensionManager = DynamicExtensionManager.getInstance();
        List<FieldDefinition> fieldDefinitionList = dynamicExtensionManager.get( FieldDefinition.class );

        for ( FieldDefinition fieldDefinition : fieldDefinitionList )
        {
            // A definition must pass four filters: the same grouping type, the user field subtype,
            // an equal group key and a non-null, equal field key.
            if (data.getGroupingType() == Type.user)
            {
                if (fieldDefinition.getGroupingType() == data.getGroupingType() && fieldDefinition instanceof UserFieldDefinition)
                {
                    UserFieldDefinition userFieldDefinition = (UserFieldDefinition)fieldDefinition;
                    if (userFieldDefinition.getGroupKey().equals(data.getGroupKey()) && userFieldDefinition.getFieldKey() != null &&  userFieldDefinition.getFieldKey().equals( data.getFieldKey() ))
                    {
                        if (userFieldDefinition instanceof SelectUserFieldDefinition)
                        {
                            optionResult = ((SelectUserFieldDefinition)userFieldDefinition).getOptions(userAccount, data.getSearchTerm(), data.getCurrentSize(), data.getChunkSize());
                            // If several definitions match, the options of all of them are
                            // appended, while totalSize keeps the count reported by the last one.
                            totalSize = optionResult.getTotalCount();
                            selectOptions.addAll(optionResult.getOptions());
                        }
                    }
                }
            }
            if (data.getGroupingType() == Type.group)
            {
                if (fieldDefinition.getGroupingType() == data.getGroupingType() && fieldDefinition instanceof GroupFieldDefinition)
                {
                    GroupFieldDefinition groupFieldDefinition = (GroupFieldDefinition)fieldDefinition;
                    if (groupFieldDefinition.getGroupKey().equals(data.getGroupKey()) && groupFieldDefinition.getFieldKey() != null && groupFieldDefinition.getFieldKey().equals( data.getFieldKey() ))
                    {
                        if (groupFieldDefinition instanceof SelectGroupFieldDefinition)
                        {
                            // This is the same call as in the user branch, with the resolved
                            // group, or null, in place of the account.
                            optionResult = ((SelectGroupFieldDefinition)groupFieldDefinition).getOptions(userGroupInfo, data.getSearchTerm(), data.getCurrentSize(), data.getChunkSize());
                            totalSize = optionResult.getTotalCount();
                            selectOptions.addAll(optionResult.getOptions());
                        }
                    }
                }
            }
        }

        return new GetSelectOptionsResponseData(selectOptions, totalSize);
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
    {
        return getSelectOptions(request, response, (GetSelectOptionsRequestData)data);
    }
}
