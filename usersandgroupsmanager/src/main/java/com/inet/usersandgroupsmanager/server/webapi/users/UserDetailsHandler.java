/*
 * Answers a request for one user account's details, keyed by a GUID path token. handle fetches the
 * account with UserManager.getInstance().getUserAccountAsUser. When none is found it throws a
 * ClientMessageException whose localized message names the ID. Otherwise it passes the account and
 * the optional request data to UserIDResponseData.from. UserListHandler installs an instance as
 * its generic request handler, the same pairing GroupListHandler and GroupDetailsHandler use.
 */
package com.inet.usersandgroupsmanager.server.webapi.users;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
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
 * Handles requests for retrieving detailed information about a specific user.
 * The user is identified by a GUID given as a path parameter.
 */
@Description( description = "Request details of a user. " +
        "With only an empty list, all available fields are returned.", //
        summary = "Request user details." )
@Tag( name = "Users", description = "User management and search operations" )
public class UserDetailsHandler extends RequestHandlerWithGUIDPathToken<UserIDRequestData, UserIDResponseData>
{

    /**
     * Initializes the handler to respond to requests targeting a specific user identified by GUID.
     * The path token indicates this handler expects a user GUID in the next path segment.
     */
    public UserDetailsHandler()
    {
        // The "user" name given to the superclass pairs with the "users" passed by
        // UserListHandler, the same singular and plural split the group handlers use.
        super( new String[]{ "user" } );
    }

    /**
     * {@inheritDoc}
     *
     * @return the help page key for the user details endpoint
     */
    @Override
    public String getHelpPageKey()
    {
        // The ".id" suffix marks the single-user help page, next to "usersandgroups.webapi.users"
        // for the list.
        return "usersandgroups.webapi.users.id";
    }

    /**
     * As with the group details handler, these annotations only feed generated OpenAPI
     * documentation and change nothing in handle.
     */
    @Operation( //
                summary = "Get user details by ID", //
                description = "Retrieves detailed information about a specific user by their ID. " +
                        "The user ID must be a valid GUID. " +
                        "If no specific fields are requested in the input, all available fields will be returned.", //
                parameters = {
                        @Parameter( name = "userId", description = "The GUID of the user to retrieve", required = true, schema = @Schema( implementation = GUID.class, example = "000aIG6b0IaRVqazNR3j6Jelg" ) )
                }, //
                responses = { //
                              @ApiResponse( responseCode = "200", //
                                            description = "Successfully retrieved user details", //
                                            content = @Content( schema = @Schema( implementation = UserIDResponseData.class ) ) ), //
                              @ApiResponse( responseCode = "404", description = "User not found or access denied" ), //
                              @ApiResponse( responseCode = "400", description = "Invalid user ID format" ) //
                } //
    )
    @Override
    public UserIDResponseData handle( HttpServletRequest request,
                                      HttpServletResponse response,
                                      @Nullable UserIDRequestData data,
                                      @Nullable GUID pathToken,
                                      boolean isJsonResponse )
            throws IOException
    {
        // The lookup uses the plain UserManager instance, whereas UserListHandler searches through
        // getRecoveryEnabledInstance. pathToken is handed over as received, with no null check
        // here.
        UserAccount userAccount = UserManager.getInstance().getUserAccountAsUser( pathToken );

        if( userAccount == null )
        {
            // The "user.id.doesNotExist" message is filled with the requested GUID, so the client
            // learns which ID was unknown.
            throw new ClientMessageException( UsersAndGroupsWebAPIExtension.MSG.getMsg( "user.id.doesNotExist", pathToken ) );
        }

        // A null data object is forwarded unchanged, and UserIDResponseData.from decides which
        // fields appear when none were requested.
        return UserIDResponseData.from( userAccount, data );
    }
}
