/*
 * Serves the image for a user or group entry over HTTP, choosing one source per request from the
 * query parameters hash, type and size. serveIcon checks cases in a fixed order: the type value
 * "deleted" first, then a hash whose type is user or group. Each case ends in a static image
 * resource, generated avatar bytes or a group-type icon, written to the response through
 * AngularContentService. Permission checks come before any data lookup. Callers without the
 * users-and-groups manager permission get a placeholder image rather than an error. Any request
 * that matches no case gets a 404, with the error handled under the method name.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.error.BaseErrorCode;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.GroupAvatar;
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
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The class {@link GroupUserIconService} provides the icons for users and groups.
 */
public final class GroupUserIconService extends ServiceMethod<Void, Void>
{

    /**
     * Always returns null because the result is written straight to the response. Each branch
     * serves exactly one image and returns, so the 404 at the end runs only when no branch
     * matched. Examples are a missing hash, a hash of another type, or a group whose type has no
     * definition.
     */
    public Void serveIcon( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                           Void noData) throws IOException
    {
        // Default pixel size, kept when the size parameter is missing, empty or not a whole
        // number.
        int size = 32;
        String hash = req.getParameter( "hash" );
        String type = req.getParameter( "type" );
        String sizeParam = req.getParameter( "size" );
        if( sizeParam != null && !sizeParam.isEmpty() )
        {
            // A value like "32px" throws here and leaves size at 32. Any parsable int, including
            // zero or a negative number, is used as it is.
            try
            {
                // maybe the size contains not only a number
                size = Integer.parseInt( sizeParam );
            }
            catch( NumberFormatException e )
            {
                // just use the default
            }
        }

        // This is checked before the hash and without any permission check, so type=deleted yields
        // the deleted image even when a hash is also given.
        if( "deleted".equals( type ) )
        {
            // Only two bitmap sizes exist: any size up to 32 gets the 32 image, and anything
            // larger, e.g. 48, gets the 96 image.
            if( size <= 32 )
            {
                AngularContentService.serveStaticContent( req, res,
                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/deleted_32.png" ), "",
                                                          true );
            }
            else
            {
                AngularContentService.serveStaticContent( req, res,
                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/deleted_96.png" ), "",
                                                          true );
            }
            return null;

        }

        if( hash != null )
        {
            // The parsed hash carries both the entry kind and its id, and the branches below are
            // chosen by the kind.
            Hash uniqueHash = Hash.valueOf( hash );

            Type hashType = uniqueHash.getType();
            if( hashType == Type.user )
            {
                GUID id = uniqueHash.getId();
                // Without manager permission a caller may only see their own avatar. Another
                // user's id, or no logged-in account, yields the placeholder instead of an error,
                // so the client still shows an image.
                if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
                {
                    GUID userGUID = UserManager.getInstance().getCurrentUserAccountID();
                    if( userGUID == null || !userGUID.equals( id ) )
                    {
                        AngularContentService.serveStaticContent( req, res,
                                                                  UserAvatar.class.getResource( "noimage.png" ), "",
                                                                  true );
                        return null;
                    }
                }

                if( id != null )
                {
                    // The account is looked up through the recovery-enabled instance. If the
                    // account it returns is not active, a status icon is served instead of the
                    // avatar.
                    UserManager userManager = UserManager.getRecoveryEnabledInstance();
                    UserAccount userAccount = userManager.getUserAccount( id );
                    if( userAccount != null && !userAccount.isActive() )
                    {
                        // An inactive account with a blocking notice gets the blocked icon; one
                        // without a notice gets the deleted-users icon. Both use the same 32/96
                        // size split.
                        String blockingnotice = (String)userAccount.getValue( userManager.getField( "blockingnotice" ) );
                        if( blockingnotice != null)
                        {
                            if( size <= 32 )
                            {
                                AngularContentService.serveStaticContent( req, res,
                                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/blockedusers_32.png" ), "",
                                                                          true );
                            }
                            else
                            {
                                AngularContentService.serveStaticContent( req, res,
                                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/blockedusers_96.png" ), "",
                                                                          true );
                            }

                        }
                        else
                        {
                            if( size <= 32 )
                            {
                                AngularContentService.serveStaticContent( req, res,
                                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_32.png" ), "",
                                                                          true );
                            }
                            else
                            {
                                AngularContentService.serveStaticContent( req, res,
                                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_96.png" ), "",
                                                                          true );
                            }
                        }
                        return null;
                    }

                    // The avatar is requested at four times the display size, e.g. size 32 asks
                    // for 128 pixels. A null result falls through to the placeholder below.
                    byte[] data = UserAvatar.getAvatar( id, size * 4, false, userManager );
                    if( data != null )
                    {
                        // Generated bytes carry no timestamp of their own, so the current time is
                        // sent as their modification time.
                        AngularContentService.serveStaticContent( req, res,
                                                                  new ByteArrayInputStream( data ), System.currentTimeMillis(),
                                                                  "image/png", true );
                        return null;
                    }
                }
                // Reached when the id is null or no avatar bytes were produced.
                AngularContentService.serveStaticContent( req, res,
                                                          UserAvatar.class.getResource( "noimage.png" ), "",
                                                          true );
                return null;
            }

            if( hashType == Type.group )
            {
                // Unlike user images, group images always need the manager permission; there is no
                // self exception.
                if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
                {
                    AngularContentService.serveStaticContent( req, res,
                                                              UserAvatar.class.getResource( "noimage.png" ), "",
                                                              true );
                    return null;
                }

                GroupType groupType = null;
                UserGroupInfo group = null;
                if( uniqueHash.getId() != null )
                {
                    group = UserGroupManager.getRecoveryEnabledInstance().getGroup( uniqueHash.getId() );
                    if( group != null )
                    {
                        // Inactive groups share the deleted-users images, with the same 32/96 size
                        // split as for users.
                        if( !group.isActive() )
                        {
                            if( size <= 32 )
                            {
                                AngularContentService.serveStaticContent( req, res,
                                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_32.png" ), "",
                                                                          true );
                            }
                            else
                            {
                                AngularContentService.serveStaticContent( req, res,
                                                                          getClass().getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_96.png" ), "",
                                                                          true );
                            }
                            return null;
                        }
                        groupType = group.getType();
                    }
                }

                if( group != null )
                {
                    // try-with-resources closes the avatar stream after it has been served, and
                    // the group's last-modified time is sent with it. A null stream means the
                    // group has no avatar of its own, and the code falls back to its type icon.
                    try(InputStream is = GroupAvatar.getAvatarInputStream( group ))
                    {
                        if( is != null )
                        {
                            AngularContentService.serveStaticContent( req, res,
                                                                      is, group.getLastModified(), "image/png", true );
                            return null;
                        }
                    }
                }
                // When no group was found or no id was given, the type query parameter names the
                // group type. This lets a client still get a type icon for a group that cannot be
                // loaded.
                if( groupType == null )
                {
                    if( type != null )
                    {
                        groupType = GroupType.of( type );
                    }
                }
                if( groupType != null )
                {
                    // The first registered definition whose group type matches supplies an icon
                    // URL for the requested size. With no match, control reaches the 404.
                    List<GroupTypeDef> groupTypeDefs = ServerPluginManager.getInstance().get( GroupTypeDef.class );
                    for( GroupTypeDef groupTypeDef : groupTypeDefs )
                    {
                        if( groupType.equals( groupTypeDef.getGroupType() ) )
                        {
                            AngularContentService.serveStaticContent( req, res,
                                                                      groupTypeDef.getIconURL( size ), "/usersandgroups", true );
                            return null;
                        }
                    }
                }
            }
        }

        // The not-found status is set before handleError is called. The exception message is the
        // raw hash parameter, which may be null.
        res.setStatus( HttpServletResponse.SC_NOT_FOUND );
        AngularContentService.handleError( req, res, getMethodName(), "/usersandgroups",
                                           BaseErrorCode.AccessDeniedOrFileNotExists, new FileNotFoundException( hash ) );

        return null;
    }

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_geticon";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Object data )
        throws IOException
    {
        // The request data is not used by serveIcon and is passed on as a Void.
        return serveIcon( req, res, (Void)data );
    }
}
