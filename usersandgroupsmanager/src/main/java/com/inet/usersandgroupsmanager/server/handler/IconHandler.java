/*
 * Serves the picture for a user or group as an HTTP response, choosing it from the request
 * parameters "hash", "type" and "size". The generic entry point invoke passes straight to
 * serveIcon, which walks through fixed cases in order: the deleted-group image, then user avatars
 * or state images, then group-type icons taken from the registered GroupTypeDef extensions.
 * Callers without manager permission get a placeholder image for groups and for any user except
 * themselves. Every path that finds no picture ends in a 404 plus an error response naming the
 * hash.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.error.BaseErrorCode;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.UserAvatar;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service method to serve the icon of a user or a group.
 */
public final class IconHandler extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_geticon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * serve the icon.
     *
     * @param request the servlet request
     * @param response the servlet response
     * @param data the request data
     * @return always null
     * @throws IOException if there is an error writing to the response
     */
    public Void serveIcon( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data )
        throws IOException
    {
        // Retrieve the hash parameter
        String hashValue = request.getParameter( "hash" );
        // Which icon do we need
        String iconName = request.getParameter( "type" );
        // Which size does we need
        String sizeString = request.getParameter( "size" );
        // Size defaults to 32 when the parameter is absent, empty or not an integer; any parsed
        // integer is used as given.
        int iconSize = 32;
        if( sizeString != null && !sizeString.isEmpty() )
        {
            try
            {
                iconSize = Integer.parseInt( sizeString );
            }
            catch( NumberFormatException ex )
            {
                //default size if no valid number was supplied
            }
        }

        // Do we need the deleted group icon then don't check for group existence
        if( "deleted".equals( iconName ) )
        {
            // Sizes up to 32 pick the 32 pixel file and anything larger picks the 96 pixel file,
            // so size 48 serves the 96 version and the browser scales it down.
            if( iconSize <= 32 )
            {
                AngularContentService.serveStaticContent( request, response,
                    this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/deleted_32.png" ), "", true );
            }
            else
            {
                AngularContentService.serveStaticContent( request, response,
                    this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/deleted_96.png" ), "", true );
            }
            return null;
        }

        // The hash carries both the kind of entry (user or group) and its GUID; a request without
        // it falls through to the 404 at the end.
        if( hashValue != null )
        {
            Hash hash = Hash.valueOf( hashValue );
            Type type = hash.getType();
            if( type == Type.user )
            {
                GUID userID = hash.getId();
                if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
                {
                    // Without manager permission only the own avatar is served
                    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
                    // A caller with no current account, such as an anonymous request, also gets
                    // the placeholder, because a null ID never matches the requested user.
                    if( currentUserAccountID == null || !currentUserAccountID.equals( userID ) )
                    {
                        AngularContentService.serveStaticContent( request, response,
                            UserAvatar.class.getResource( "noimage.png" ), "", true );
                        return null;
                    }
                }
                // Get the userID for the supplied hash and then find the avatar using the id
                if( userID != null )
                {
                    // The recovery-enabled manager is used for the lookup and is then handed to
                    // UserAvatar, so both read accounts through the same manager.
                    UserManager userManager = UserManager.getRecoveryEnabledInstance();
                    UserAccount userAccount = userManager.getUserAccount( userID );
                    // A missing account is treated like an active one, so an avatar is still
                    // attempted for it; only an existing inactive account goes to the blocked or
                    // deleted images.
                    if( userAccount == null || userAccount.isActive() )
                    {
                        // The avatar is requested at four times the asked size, so the default 32
                        // asks for 128 pixels; a null result falls through to the placeholder
                        // below.
                        byte[] icon = UserAvatar.getAvatar( userID, 4 * iconSize, false, userManager );
                        if( icon != null )
                        {
                            AngularContentService.serveStaticContent( request, response,
                                new ByteArrayInputStream( icon ), System.currentTimeMillis(), "image/png", true );
                            return null;
                        }
                    }
                    else
                    {
                        // An inactive account that has a value in the blocking notice field counts
                        // as blocked; inactive without it counts as deleted.
                        if( userAccount.getValue( userManager.getField( "blockingnotice" ) ) != null )
                        {
                            //user is blocked
                            if( iconSize <= 32 )
                            {
                                AngularContentService.serveStaticContent( request, response,
                                    this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/blockedusers_32.png" ),
                                    "", true );
                                return null;
                            }
                            else
                            {
                                AngularContentService.serveStaticContent( request, response,
                                    this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/blockedusers_96.png" ),
                                    "", true );
                                return null;
                            }
                        }
                        //icon for an inactive user without blocking notice
                        if( iconSize <= 32 )
                        {
                            AngularContentService.serveStaticContent( request, response,
                                this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_32.png" ),
                                "", true );
                            return null;
                        }
                        else
                        {
                            AngularContentService.serveStaticContent( request, response,
                                this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_96.png" ),
                                "", true );
                            return null;
                        }
                    }
                }
                // Reached when the hash has no ID, or when an active or unknown user has no avatar
                // bytes.
                AngularContentService.serveStaticContent( request, response,
                    UserAvatar.class.getResource( "noimage.png" ), "", true );
                return null;
            }
            else if( type == Type.group )
            {
                // group icons are only served with manager permission
                if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
                {
                    AngularContentService.serveStaticContent( request, response,
                        UserAvatar.class.getResource( "noimage.png" ), "", true );
                    return null;
                }

                // Find the group type using the GUID, else fall back to the type parameter
                GroupType groupType = null;
                // The stored group's own type wins; the "type" parameter is only used when the
                // group has no ID or cannot be found, for example when asking for a type icon
                // without a concrete group.
                if( hash.getId() != null )
                {
                    UserGroupInfo group =
                        UserGroupManager.getRecoveryEnabledInstance().getGroup( hash.getId() );
                    if( group != null )
                    {
                        groupType = group.getType();
                    }
                }
                if( groupType == null && iconName != null )
                {
                    groupType = GroupType.of( iconName );
                }

                if( groupType != null )
                {
                    // go through all GroupTypeDefs until the right one is found
                    List<GroupTypeDef> groupTypes = ServerPluginManager.getInstance().get( GroupTypeDef.class );
                    // The first registered definition whose group type equals the resolved one
                    // supplies the icon URL for the requested size; if none matches, the loop ends
                    // and the 404 below is sent.
                    for( GroupTypeDef groupTypeDefinition : groupTypes )
                    {
                        if( groupType.equals( groupTypeDefinition.getGroupType() ) )
                        {
                            AngularContentService.serveStaticContent( request, response,
                                groupTypeDefinition.getIconURL( iconSize ), "/usersandgroups", true );
                            return null;
                        }
                    }
                }
            }
        }

        // Reached with no hash, a hash of another kind, an unresolved group type or no matching
        // definition; the status is set before handleError writes the error body.
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        AngularContentService.handleError( request, response, getMethodName(), "/usersandgroups",
            BaseErrorCode.AccessDeniedOrFileNotExists,
            new FileNotFoundException( hashValue ) );
        return null;
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                          Object data ) throws IOException
    {
        // The generic dispatcher passes untyped data; this method takes no payload, so the cast
        // only adapts the signature.
        return serveIcon( request, response, ( Void )data );
    }
}
