/*
 * Lists groups that match an optional search query, limited to groups whose type belongs to a
 * GroupTypeDef plugin registered with ServerPluginManager. The constructor attaches
 * GroupDetailsHandler as the generic request handler. It also adds an AvailableSearchTags handler
 * fed by the recovery-enabled UserGroupManager's search engine. handle builds an OR of group type
 * conditions and narrows that engine's search tags and token matchers to suggested ones. It then
 * runs the search on the same recovery-enabled manager under a session-specific SearchID and
 * converts the resulting entries with GroupsListResponseData.from.
 */
package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.AvailableSearchTags;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.search.SearchTag;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for requesting a list of available groups.
 * Supports searching groups and returns a list of group data models.
 */
@Description( description = "List available groups and allow searching for them using a query.", //
        summary = "List of available groups." )
@Tag( name = "Groups", description = "Group management and search operations" )
public class GroupListHandler extends RequestHandlerBase<GroupsListRequestData, GroupsListResponseData>
{

    /**
     * Constructs a new handler for fetching the list of available groups.
     * Sets up the handler to process requests at the "groups" endpoint.
     * Also registers an {@link AvailableSearchTags} handler to allow clients
     * to discover the available search fields for the groups search engine
     */
    public GroupListHandler()
    {
        super( "groups" );
        // GroupDetailsHandler becomes this handler's generic request handler, and each
        // GroupListHandler creates its own instance.
        setGenericRequestHandler( new GroupDetailsHandler() );
        // The lambda defers fetching the search engine until AvailableSearchTags invokes the
        // supplier, so the engine is looked up at that time rather than when this constructor
        // runs.
        registerRequestHandler( new AvailableSearchTags(
                ( ) -> ( UserGroupManager.getRecoveryEnabledInstance() ).getSearchEngine() ) );

    }

    @Override
    public String getHelpPageKey()
    {
        return "usersandgroups.webapi.groups";
    }

    @Operation( //
                summary = "List and search groups", //
                description = "Retrieves a list of groups, optionally filtered by a search query. The search query supports the same syntax as the Users and Groups application. " +
                        "Maximum of 5000 entries are returned. " +
                        "Only groups of registered group types will be returned.", //
                responses = { //
                              @ApiResponse( responseCode = "200", //
                                            description = "Successfully retrieved list of groups", //
                                            content = @Content( schema = @Schema( implementation = GroupsListResponseData.class ) ) ), //
                              @ApiResponse( responseCode = "400", description = "Invalid search query format" ) //
                } //
    )
    @Override
    public GroupsListResponseData handle( @Nonnull HttpServletRequest request,
                                          @Nonnull HttpServletResponse response,
                                          @Nullable GroupsListRequestData data,
                                          @Nonnull List<String> path,
                                          boolean isJsonResponse )
            throws IOException
    {
        // query falls back to the empty string when data is null or its query is empty according
        // to StringFunctions.isEmpty. This way the search and the SearchID text always get a
        // non-null string.
        String query = "";
        if( data != null && !StringFunctions.isEmpty( data.getQuery() ) )
        {
            query = data.getQuery();
        }
        List<GroupTypeDef> groupTypeDefs = ServerPluginManager.getInstance().get( GroupTypeDef.class );
        // only groups of one of the registered group types
        OrSearchExpression orSearchExpression = new OrSearchExpression();
        // Each registered type adds one Equals condition on the "grouptype" field, and all of them
        // sit inside one OR expression. With two registered types named A and B, the expression
        // reads grouptype = A OR grouptype = B.
        groupTypeDefs.forEach(
                groupTypeDef -> orSearchExpression.add(
                        new SearchCondition(
                                "grouptype", SearchCondition.SearchTermOperator.Equals,
                                groupTypeDef.getGroupType().getName() ) ) );

        //search
        SearchID searchId = new SearchID( getName() + "_" + request.getSession().getId() + "_" + query );
        UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
        // Copying into a new HashSet keeps the removeIf on the next line from touching the
        // engine's own tag collection. Only tags whose isSuggestedTag is true remain.
        HashSet<SearchTag> tags = new HashSet<>( userGroupManager.getSearchEngine().getTags() );
        tags.removeIf( searchTag -> !searchTag.isSuggestedTag() );
        List<TokenMatcher> matcherCollection = new ArrayList<>();
        List<TokenMatcher> tokenMatchers = userGroupManager.getSearchEngine().getTokenMatcher();
        // A null from getTokenMatcher simply leaves matcherCollection empty. Because the list is a
        // copy, filtering it to suggested matchers afterwards does not affect the engine.
        if( tokenMatchers != null )
        {
            matcherCollection.addAll( tokenMatchers );
        }
        matcherCollection.removeIf( tokenMatcher -> !tokenMatcher.isSuggestedTag() );
        // No addon columns are requested, and the OR expression is passed as the only extra search
        // expression alongside the query.
        ArrayList addonColumnServices = new ArrayList<>();
        ArrayList searchExpression = new ArrayList<>();
        searchExpression.add( orSearchExpression );

        // The search receives the query, the type filter, no addon columns, 10000 as the fourth
        // argument, the session-based SearchID, and the filtered tags and matchers. Only
        // getEntries of the result reaches the response.
        return GroupsListResponseData.from( userGroupManager.search(
                query,
                searchExpression, addonColumnServices,
                10000, searchId,
                tags, matcherCollection ).getEntries() );
    }

}
