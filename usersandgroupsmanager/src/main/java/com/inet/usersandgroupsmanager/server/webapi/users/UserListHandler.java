package com.inet.usersandgroupsmanager.server.webapi.users;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.AvailableSearchTags;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles requests for listing and searching users.
 * It returns a list of users, or a filtered list if a search query is provided.
 */
@Description( description = "List available users and allow searching for them using a query.", //
        summary = "List of available users." )
@Tag( name = "Users", description = "User management and search operations" )
public class UserListHandler extends RequestHandlerBase<UsersListRequestData, UsersListResponseData>
{

    /**
     * Constructs a new handler for fetching the list of users.
     * Sets up the handler to process requests at the "users" endpoint.
     * Also registers an {@link AvailableSearchTags} handler to allow clients
     * to discover the available search fields for the user search engine.
     */
    public UserListHandler()
    {
        // "users" is the list endpoint; any other segment goes to the details handler as a user
        // GUID.
        super( "users" );
        setGenericRequestHandler( new UserDetailsHandler() );
        // The lambda looks up the engine on each call, so the search-tag endpoint follows the
        // current manager instance.
        registerRequestHandler( new AvailableSearchTags(
                ( ) -> ( UserManager.getRecoveryEnabledInstance() ).getSearchEngine() ) );

    }

    /**
     * {@inheritDoc}
     *
     * @return the help page key for the user list endpoint
     */
    @Override
    public String getHelpPageKey()
    {
        return "usersandgroups.webapi.users";
    }

    @Operation( //
                summary = "List and search users", //
                description = "Retrieves a list of users, optionally filtered by a search query. The search query supports the same syntax as the Users and Groups application. " +
                        "Maximum of 5000 entries are returned.", //
                responses = { //
                              @ApiResponse( responseCode = "200", //
                                            description = "Successfully retrieved list of users", //
                                            content = @Content( schema = @Schema( implementation = UsersListResponseData.class ) ) ), //
                              @ApiResponse( responseCode = "400", description = "Invalid search query format" ) //
                } //
    )
    @Override
    public UsersListResponseData handle( @Nonnull HttpServletRequest request,
                                         @Nonnull HttpServletResponse response,
                                         @Nullable UsersListRequestData data,
                                         @Nonnull List<String> path,
                                         boolean isJsonResponse )
            throws IOException
    {
        // An empty query, the default, means every user matched by the fixed condition below is
        // returned.
        String query = "";
        if( data != null && !StringFunctions.isEmpty( data.getQuery() ) )
        {
            query = data.getQuery();
        }

        //search
        SearchID searchId = new SearchID( getName() + "_" + request.getSession().getId() + "_" + query );
        // The search ID is per handler, session and query, and calling getSession() creates a
        // session when there is none.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        ArrayList addonColumnServices = new ArrayList<>();
        ArrayList searchExpression = new ArrayList<>();

        // matches every user account
        searchExpression.add( new SearchCondition( "useraccountid",
                                                   SearchCondition.SearchTermOperator.StartsWith, "" ) );

        // The limit of 10000 differs from the 5000 stated in the operation description;
        // searchAsUser runs the search in the caller's user context.
        return UsersListResponseData.from( userManager.searchAsUser(
                query,
                searchExpression, addonColumnServices,
                10000, searchId ).getEntries() );
    }
}
