/*
 * Answers a request for one user group's details, keyed by a GUID path token. handle looks the
 * group up through the UserGroupManager singleton. A missing group becomes a
 * ClientMessageException whose localized message names the requested ID. Otherwise the group and
 * the optional request data go to GroupIDResponseData.from. GroupListHandler installs an instance
 * of this class as its generic request handler.
 */
package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroupsmanager.server.webapi.UsersAndGroupsWebAPIExtension;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Handler for requests to retrieve detailed information about a specific group.
 * Returns details for a single group, identified by its GUID.
 */
@Description( description = "Request detail information about a user group. " +
        "You have to provide a valid group ID. " +
        "Additional fields will be sent only on request.", //
        summary = "User Group Details." )
@Tag( name = "Groups", description = "Group management and search operations" )
public class GroupDetailsHandler extends RequestHandlerWithGUIDPathToken<GroupIDRequestData, GroupIDResponseData>
{

    /**
     * Constructs a new handler that processes requests for a specific group by its ID.
     * The path token indicates this handler expects a group GUID in the next path segment.
     */
    public GroupDetailsHandler()
    {
        // The one-element array holding "group" goes to the GUID-path-token superclass, while the
        // list handler in this package passes the plural "groups" to its own superclass.
        super( new String[]{ "group" } );
    }

    @Override
    public String getHelpPageKey()
    {
        // The ".id" suffix separates this single-group help page from the list endpoint's
        // "usersandgroups.webapi.groups" key.
        return "usersandgroups.webapi.groups.id";
    }

    /**
     * These Swagger annotations only describe the operation for generated OpenAPI documentation,
     * and the method body itself sets no status code.
     */
    @Operation( //
                summary = "Get group details by ID", //
                description = "Retrieves detailed information about a specific group by its ID. " +
                        "The group ID must be a valid GUID. " +
                        "If no specific fields are requested in the input, all available fields will be returned. " +
                        "Only accessible if the group exists and the user has sufficient permissions.", //
                parameters = {
                        @Parameter( name = "groupId", description = "The GUID of the group to retrieve", required = true, schema = @Schema( implementation = GUID.class, example = "000aIG6b0IaRVqazNR3j6Jelg" ) )
                }, //
                responses = { //
                              @ApiResponse( responseCode = "200", //
                                            description = "Successfully retrieved group details", //
                                            content = @Content( schema = @Schema( implementation = GroupIDResponseData.class ) ) ), //
                              @ApiResponse( responseCode = "404", description = "Group not found or access denied" ), //
                              @ApiResponse( responseCode = "400", description = "Invalid group ID format" ) //
                } //
    )
    @Override
    public GroupIDResponseData handle( HttpServletRequest request,
                                       HttpServletResponse response,
                                       @Nullable GroupIDRequestData data,
                                       @Nullable GUID pathToken,
                                       boolean isJsonResponse )
            throws IOException
    {
        // pathToken goes to getGroup as received, with no null check here. Unlike
        // GroupListHandler, which searches through getRecoveryEnabledInstance, this lookup uses
        // the plain getInstance.
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( pathToken );

        // A null result ends the request here, and the message key gets the token as its argument
        // so the error names the ID that was not found.
        if( group == null )
        {
            throw new ClientMessageException( UsersAndGroupsWebAPIExtension.MSG.getMsg( "group.id.doesNotExist", pathToken ) );
        }

        // data may be null and is forwarded unchanged, so which fields to include when nothing was
        // requested is left to GroupIDResponseData.from.
        return GroupIDResponseData.from( group, data );
    }
}
