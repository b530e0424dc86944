/*
 * Serves one page of options for a select field in the user or group editor. getSelectOptions
 * resolves the user or group named by the request hash, if one is sent, and fails when it does not
 * exist. It then scans all FieldDefinition extensions for a select definition matching the
 * requested grouping type, group key and field key. The matching definition receives the resolved
 * entity, the search term and the paging values, and its options and total count go into the
 * response.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.field.SelectOptionResult;
import com.inet.http.ClientMessageException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.GetSelectOptionsRequestData;
import com.inet.usersandgroupsmanager.server.data.GetSelectOptionsResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handler to get the options for a select field
 */
public class GetSelectOptionsHandler extends ServiceMethod<GetSelectOptionsRequestData, GetSelectOptionsResponseData>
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
     * @param request  the request
     * @param response the response
     * @param requestData  the request data 
     * @return the select options data
     * @throws ClientMessageException if the referenced user or group was not found
     */
    public GetSelectOptionsResponseData getSelectOptions( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                          GetSelectOptionsRequestData requestData) throws ClientMessageException
    {
        List options = new ArrayList<>();
        // Stays 0, with options empty, when no definition matches.
        int totalCount = 0;
        UserAccount selectedUser = null;
        UserGroupInfo selectedGroup = null;
        Hash hash = requestData.getHash();
        // The hash is optional; without it selectedUser and selectedGroup stay null and are handed
        // to getOptions as null.
        if (hash != null)
        {
            if( hash.getType() == Type.user )
            {
                UserManager um = UserManager.getRecoveryEnabledInstance();
                selectedUser = um.getUserAccount( hash.getId() );
                if(selectedUser == null)
                {
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
                }
            }
            if( hash.getType() == Type.group )
            {
                selectedGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( hash.getId() );
                if(selectedGroup == null)
                {
                    throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.group" ) );
                }
            }
        }
        // Holds every registered field definition, user and group alike, and the two checks below
        // pick by grouping type.
        List<FieldDefinition> definitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        for( FieldDefinition definition : definitions )
        {
            // The request's grouping type, the definition's grouping type and its Java type must
            // all point to users for this branch to run.
            if(requestData.getGroupingType() == Type.user && definition.getGroupingType() == requestData.getGroupingType() 
               && definition instanceof UserFieldDefinition)
            {
                UserFieldDefinition userDefinition = (UserFieldDefinition)definition;
                // The field key is null-checked before equals, so a definition without a field key
                // is skipped instead of failing.
                if(userDefinition.getGroupKey().equals( requestData.getGroupKey() ) 
                   && userDefinition.getFieldKey() != null && userDefinition.getFieldKey().equals( requestData.getFieldKey() ))
                {
                    if( userDefinition instanceof SelectUserFieldDefinition)
                    {
                        SelectUserFieldDefinition fieldDefinition = (SelectUserFieldDefinition)userDefinition;
                        // The search term, current size and chunk size pass straight through, and
                        // the definition alone decides which slice of options to return.
                        SelectOptionResult result = fieldDefinition.getOptions( selectedUser,  requestData.getSearchTerm(), requestData.getCurrentSize(), requestData.getChunkSize() );
                        // If more than one definition matches, options accumulate across them
                        // while totalCount keeps only the last match's value.
                        totalCount = result.getTotalCount();
                        options.addAll( result.getOptions() );
                    }
                }
            }
            // Mirror of the user branch; selectedGroup is null here when the hash named a user or
            // was absent.
            if(requestData.getGroupingType() == Type.group && definition.getGroupingType() == requestData.getGroupingType() 
               && definition instanceof GroupFieldDefinition)
            {
                GroupFieldDefinition groupDefinition = (GroupFieldDefinition)definition;
                if(groupDefinition.getGroupKey().equals( requestData.getGroupKey() ) 
                   && groupDefinition.getFieldKey() != null && groupDefinition.getFieldKey().equals( requestData.getFieldKey() ))
                {
                    if( groupDefinition instanceof SelectGroupFieldDefinition)
                    {
                        SelectGroupFieldDefinition fieldDefinition = (SelectGroupFieldDefinition)groupDefinition;
                        SelectOptionResult result = fieldDefinition.getOptions( selectedGroup,  requestData.getSearchTerm(), requestData.getCurrentSize(), requestData.getChunkSize() );
                        totalCount = result.getTotalCount();
                        options.addAll( result.getOptions() );
                    }
                }
            }
        }
        return new GetSelectOptionsResponseData(options, totalCount);
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data ) throws IOException
    {
        // The cast expects a GetSelectOptionsRequestData payload, and any other type throws
        // ClassCastException.
        return getSelectOptions( request, response, (GetSelectOptionsRequestData) data );
    }
}
