/*
 * Serves the image for a user or group, chosen from the request parameters hash, type and size
 * rather than from the service payload. The type value deleted gives a fixed image. A user hash
 * gives the avatar, a blocked or deleted-user image for inactive accounts, or a placeholder when
 * the caller may not see it. A group hash gives the icon URL of the matching GroupTypeDef. A group
 * without a matching type definition, or a request with neither the deleted type nor a hash, ends
 * in a 404 error response. Each branch writes the response itself and returns null.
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
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.server.data.Hash;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Returns the icon of a user or group given by its hash value.
 */
public final class UsersAndGroupsIconMethod extends ServiceMethod<Void, Void> {

	/**
	 * Reads everything from query parameters, so requestData is not used.
	 */
	@Nullable
	public Void getIcon( HttpServletRequest request, HttpServletResponse response, Void requestData )
			throws IOException
	{
		// Default used when size is absent, empty or not an integer; for example, size=abc keeps
		// 32.
		int size = 32;
		String hashValue = request.getParameter( "hash" );
		String type = request.getParameter( "type" );
		String sizeStr = request.getParameter( "size" );
		if( sizeStr != null && !sizeStr.isEmpty() )
		{
			try
			{
				size = Integer.parseInt( sizeStr );
			}
			catch( NumberFormatException ex )
			{
				// ignore
			}
		}
		// Checked before the hash, so type=deleted wins even when a hash is present; sizes up to
		// 32 get the 32 image and larger ones, such as 48, get the 96 image.
		if( "deleted".equals( type ) )
		{
			if( size <= 32 )
			{
				AngularContentService.serveStaticContent( request, response,
														  this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/deleted_32.png" ), "",
														  true );
			}
			else
			{
				AngularContentService.serveStaticContent( request, response,
														  this.getClass().getResource( "/com/inet/usersandgroupsmanager/images/deleted_96.png" ), "",
														  true );
			}
			return null;
		}
		else if( hashValue != null )
		{
			Hash hash = Hash.valueOf( hashValue );
			Type hashType = hash.getType();
			if( hashType == Type.user )
			{
				GUID id = hash.getId();
				// Without the manager permission a caller may only see their own avatar; for
				// anyone else the generic placeholder is served instead of an error.
				boolean hasManagerPermission = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
				if( !hasManagerPermission )
				{
					GUID me = UserManager.getInstance().getCurrentUserAccountID();
					if( me == null || !me.equals( id ) )
					{
						AngularContentService.serveStaticContent( request, response,
																  UserAvatar.class.getResource( "noimage.png" ), "", true );
						return null;
					}
				}
				// A null id reaches the placeholder at the end of this branch.
				if( id != null )
				{
					UserManager um = UserManager.getRecoveryEnabledInstance();
					UserAccount userAccount = um.getUserAccount( id );
					// A missing account is treated like an active one, so getAvatar still runs for
					// the ID.
					if( userAccount == null || userAccount.isActive() )
					{
						byte[] imageBytes = UserAvatar.getAvatar( id, 300, false, um );
						// Null avatar bytes fall through to the placeholder below.
						if( imageBytes != null )
						{
							AngularContentService.serveStaticContent( request, response, new ByteArrayInputStream( imageBytes ),
																	  System.currentTimeMillis(), "image/png", true );
							return null;
						}
					}
					else
					{
						// For an inactive account, a non-null notice, as written by the lock
						// handler, selects the blocked image; otherwise the deleted-user image is
						// served, each in the 32 or 96 variant by size.
						String blocknotice = (String)userAccount.getValue( um.getField( "blockingnotice" ) );
						if( blocknotice != null )
						{
							if( size <= 32 )
							{
								AngularContentService
										.serveStaticContent( request, response,
															 this.getClass()
																	 .getResource( "/com/inet/usersandgroupsmanager/images/blockedusers_32.png" ),
															 "", true );
							}
							else
							{
								AngularContentService
										.serveStaticContent( request, response,
															 this.getClass()
																	 .getResource( "/com/inet/usersandgroupsmanager/images/blockedusers_96.png" ),
															 "", true );
							}
						}
						else
						{
							if( size <= 32 )
							{
								AngularContentService
										.serveStaticContent( request, response,
															 this.getClass()
																	 .getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_32.png" ),
															 "", true );
							}
							else
							{
								AngularContentService
										.serveStaticContent( request, response,
															 this.getClass()
																	 .getResource( "/com/inet/usersandgroupsmanager/images/deletedusers_96.png" ),
															 "", true );
							}
						}
						return null;
					}
				}
				// Reached for a null id, or for an active or missing account without avatar bytes.
				AngularContentService.serveStaticContent( request, response,
														  UserAvatar.class.getResource( "noimage.png" ), "", true );
				return null;
			}
			else if( hashType == Type.group )
			{
				boolean hasManagerPermission = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
				// Group icons need the manager permission; without it the placeholder is served.
				if( !hasManagerPermission )
				{
					AngularContentService.serveStaticContent( request, response,
															  UserAvatar.class.getResource( "noimage.png" ), "", true );
					return null;
				}
				else
				{
					GroupType groupType = null;
					// The stored group's type takes precedence; the type parameter is used only
					// when the ID is null or no group is found for it.
					if( hash.getId() != null )
					{
						UserGroupInfo userGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( hash.getId() );
						if( userGroup != null )
						{
							groupType = userGroup.getType();
						}
					}
					if( groupType == null && type != null )
					{
						groupType = GroupType.of( type );
					}
					if( groupType != null )
					{
						// The first GroupTypeDef whose type equals the resolved one supplies the
						// icon URL for the requested size.
						List<GroupTypeDef> groupTypeDefs = ServerPluginManager.getInstance().get( GroupTypeDef.class );
						for( GroupTypeDef groupTypeDef : groupTypeDefs )
						{
							if( groupType.equals( groupTypeDef.getGroupType() ) )
							{
								AngularContentService.serveStaticContent( request, response,
																		  groupTypeDef.getIconURL( size ),
																		  "/usersandgroups", true );
								return null;
							}
						}
					}
				}
			}
		}
		// The status is set before handleError; the hash value, possibly null, becomes the
		// exception message.
		response.setStatus( HttpServletResponse.SC_NOT_FOUND );
		AngularContentService.handleError( request, response, this.getMethodName(), "/usersandgroups",
										   BaseErrorCode.AccessDeniedOrFileNotExists, new FileNotFoundException( hashValue ) );
		return null;
	}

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
	 * {@inheritDoc}
	 */
	@Override
	public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
	{
		return getIcon( request, response, (Void)data );
	}
}
