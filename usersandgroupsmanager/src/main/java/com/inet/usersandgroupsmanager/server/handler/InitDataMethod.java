/*
 * Builds the start-up data for the users-and-groups manager client, and fails with a client
 * message when nobody is logged in. It builds a map of display descriptions keyed by user or group
 * grouping, and an ordered list of applicable filter tabs. It adds the current user's stored last
 * filter, the delete-users config flag and whether the caller holds the manager admin permission.
 * Group descriptions come from every registered GroupTypeDef plugin. User descriptions come from
 * each UserAccountType value plus two extra entries, locked and inactive. Everything is returned
 * together in one InitDataResponseData.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.config.ConfigValue;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.FilterDescription;
import com.inet.usersandgroupsmanager.server.data.GroupTypeDescription;
import com.inet.usersandgroupsmanager.server.data.Grouping;
import com.inet.usersandgroupsmanager.server.data.InitDataResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Loads initial data for the UsersAndGroupsManager
 */
public class InitDataMethod extends ServiceMethod<Void, InitDataResponseData>
{

	/**
	 * Read on each call of getInitData and passed to the response as its fourth argument.
	 */
	private static final ConfigValue<Boolean> deleteUsersConfig = new ConfigValue<>( UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER );

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMethodName()
	{
		return "usersandgroupsmanager_initdata";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public short getMethodType()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
	{
		// Only null can be cast to Void, so any non-null payload here raises a ClassCastException.
		return getInitData( request, response, (Void)data );
	}

	/**
	 * Loads initial data for the UsersAndGroupsManager
	 * 
	 * @param request the request
	 * @param response the response
	 * @param requestData ignored request data
	 * @return the init data
	 * @throws IOException on I/O errors
	 * @throws ClientMessageException if not logged in
	 */
	@Nonnull
	public InitDataResponseData getInitData( HttpServletRequest request, HttpServletResponse response, Void requestData )
			throws IOException
	{
		UserAccount user = UserManager.getInstance().getCurrentUserAccount();
		// Without a current account there is no user record to read the last filter from, so the
		// request fails with a client-visible message.
		if( user == null )
		{
			throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
		}
		// Keys pair the kind, user or group, with a type name, so a group type and a user type
		// with the same name are separate keys.
		HashMap<Grouping, GroupTypeDescription> groupTypes = new HashMap<>();
		List<GroupTypeDef> groupDefs = ServerPluginManager.getInstance().get( GroupTypeDef.class );
		for( GroupTypeDef def : groupDefs )
		{
			GroupTypeDescription desc = new GroupTypeDescription( def );
			groupTypes.put( new Grouping( Type.group, def.getGroupType().getName() ), desc );
		}
		// One entry for each UserAccountType constant, keyed by its enum name.
		for( UserAccountType type : UserAccountType.values() )
		{
			GroupTypeDescription desc = new GroupTypeDescription( type );
			groupTypes.put( new Grouping( Type.user, type.name() ), desc );
		}
		String name = UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.locked" );
		// The first argument is UserAccountType.values().length, so with three account types
		// locked gets 3 and inactive below gets 4, the two numbers directly after the enum
		// ordinals 0 to 2.
		GroupTypeDescription lockedDesc = new GroupTypeDescription( UserAccountType.values().length, name, name,
																	UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.locked.description" ), true,
																	null, null, false, false, true );
		groupTypes.put( new Grouping( Type.user, "locked" ), lockedDesc );

		name = UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.inactive" );
		GroupTypeDescription inactiveDesc = new GroupTypeDescription( UserAccountType.values().length + 1, name, name,
																	  UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.inactive.description" ), true,
																	  null, null, false, false, true );
		groupTypes.put( new Grouping( Type.user, "inactive" ), inactiveDesc );

		ArrayList<FilterDescription> tabs = new ArrayList<>();
		List<UserOrGroupFilter> filters = ServerPluginManager.getInstance().get( UserOrGroupFilter.class );
		// Filters whose isApplicable() is false are dropped before sorting; removeIf changes the
		// list returned by the plugin manager in place.
		filters.removeIf( f -> !f.isApplicable() );
		// Sorts user filters before group filters. Within each kind the allusers or allgroups
		// filter comes first and the rest follow by ascending priority; for example, user filters
		// with priorities 5 and 2 end up with the 2 first.
		filters.sort( ( o1, o2 ) -> {
			if( o1.getFilterType() == Type.user )
			{
				if( o2.getFilterType() == Type.user )
				{
					if( o1.getExtensionName().equals( "allusers" ) )
						return -1;
					if( o2.getExtensionName().equals( "allusers" ) )
						return 1;
					return o1.getPriority() - o2.getPriority();
				}
				return -1;
			}
			else if( o1.getFilterType() == Type.group )
			{
				if( o2.getFilterType() == Type.group )
				{
					if( o1.getExtensionName().equals( "allgroups" ) )
						return -1;
					if( o2.getExtensionName().equals( "allgroups" ) )
						return 1;
					return o1.getPriority() - o2.getPriority();
				}
				else
				{
					return 1;
				}
			}
			return 0;
		} );
		// Each remaining filter becomes a tab made of its extension name, display name and filter
		// type, kept in the sorted order.
		for( UserOrGroupFilter filter : filters )
		{
			if( !filter.isApplicable() )
			{
				continue;
			}
			FilterDescription desc = new FilterDescription( filter.getExtensionName(), filter.getDisplayName(), filter.getFilterType() );
			tabs.add( desc );
		}

		// Read from a field of the current user's own account, so each user receives the filter
		// stored for them.
		String lastFilter = user.getValue( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER );
		// The admin permission is only reported to the client here; it does not limit what this
		// response contains.
		return new InitDataResponseData( groupTypes, tabs, lastFilter, deleteUsersConfig.get(),
										 SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) );
	}
}
