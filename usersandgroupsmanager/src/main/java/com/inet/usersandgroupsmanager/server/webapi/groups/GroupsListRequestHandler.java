package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This class contains the functionality for the request handler of the webapi
 *
 */
public class GroupsListRequestHandler extends RequestHandlerBase<GroupsListRequestData, GroupsListResponseData>
{

    /**
     * create a new instance for request path /groups
     */
    public GroupsListRequestHandler()
    {
        super( "groups" );

        // Requests with an ID after /groups are forwarded to the single-group handler.
        setGenericRequestHandler( new GroupIDRequestHandler() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey()
    {
        return "usersandgroups.webapi.groups";
    }

    /**
     * API definition of this method
     * <p>
     * Returns a list of {@link GroupsListResponseData}.
     * <p>
     * Searching can be used with the GET parameter {@code query=[query]} where "[query]" is the search query.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param data the parsed {@link GroupsListRequestData} or null
     * @param pathToken the splitted path
     * @param isWebRequest if the request came from the WebGUI instead of the WebAPI
     * @return a list of group information (can be empty)
     * @throws IOException may be thrown
     */
    public GroupsListResponseData searchGroups( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                @Nullable GroupsListRequestData data, @Nonnull List<String> pathToken,
                                                boolean isWebRequest ) throws IOException
    {
        // An empty query turns the search into a plain listing restricted only by the condition
        // added below.
        String query = "";

        if( data != null && !StringFunctions.isEmpty( data.getQuery() ) )
        {
            query = data.getQuery();
        }

        UserGroupManager instance = UserGroupManager.getInstance();
        IndexSearchEngine searchEngine = instance.getSearchEngine();
        SearchCommand command = new TextSearchCommandBuilder( searchEngine, query ).build( ClientLocale.getThreadLocale() );

        // A StartsWith condition with an empty term matches every group that has a group name, so
        // an empty query lists all such groups instead of returning nothing.
        command.getSearchExpression().add( new SearchCondition( "groupname",
                                                   SearchCondition.SearchTermOperator.StartsWith, "" ) );
        // Returns group IDs only; the response data resolves each ID to its group.
        return GroupsListResponseData.from( searchEngine.search( command ).getEntries() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupsListResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable GroupsListRequestData data,
                          @Nonnull List<String> pathToken, boolean isWebRequest ) throws IOException
    {
        return searchGroups( request, response, data, pathToken, isWebRequest );
    }

}
