package com.inet.usersandgroupsmanager.server.webapi.groups;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroupsmanager.server.webapi.UsersAndGroupsWebAPIExtension;

import java.io.IOException;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This class contains the functionality for the request handler of the webapi for particular group
 *
 */
public class GroupIDRequestHandler extends RequestHandlerWithGUIDPathToken<GroupIDRequestData, GroupIDResponseData>
{

    /**
     * create a new instance for request path=/group
     */
    public GroupIDRequestHandler()
    {
        super( "group" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey()
    {
        return "usersandgroups.webapi.groups.id";
    }

    /**
     * API definition of this method
     * <p>
     * Returns a single dedicated {@link GroupIDResponseData} for the passed ID.
     * <p>
     * You can request particular field keys in the GET Data like so {@code fields=[key]}. The
     * fieldValue of the keys will be returned in the response
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param data the parsed {@link GroupIDRequestData} or null
     * @param groupID is a particular GUID of the request path or null
     * @param isWebRequest allows to test if request is from the web-client to restrict access (currently not used)
     * @return the response data object
     * @throws IOException may be thrown
     */
    public GroupIDResponseData handleGroupRequest( HttpServletRequest request, HttpServletResponse response, @Nullable GroupIDRequestData data,
                                                   @Nullable GUID groupID, boolean isWebRequest ) throws IOException
    {
        UserGroupManager instance = UserGroupManager.getInstance();
        // A null or unknown ID both produce no group and end in a client message naming the ID,
        // instead of an empty response.
        UserGroupInfo group = instance.getGroup( groupID );

        if( group == null )
        {
            throw new ClientMessageException(
                                              UsersAndGroupsWebAPIExtension.MSG.getMsg( "group.id.doesNotExist", groupID ) );
        }

        // Passing the request data decides the form of the reply: chosen field values, the list of
        // available keys, or only name and type.
        return GroupIDResponseData.from( group, data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupIDResponseData handle( HttpServletRequest request, HttpServletResponse response, @Nullable GroupIDRequestData data,
                          @Nullable GUID groupID, boolean isWebRequest ) throws IOException
    {
        return handleGroupRequest( request, response, data, groupID, isWebRequest );
    }

}
