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
import com.inet.usersandgroupsmanager.server.data.InitDataRequestData;
import com.inet.usersandgroupsmanager.server.data.InitDataResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Servlet method to get the init data.
 */
public class InitDataHandler extends ServiceMethod<InitDataRequestData, InitDataResponseData>
{
    private final static ConfigValue<Boolean> deleteUsersInManager =
            new ConfigValue<>( UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER );

    @Override
    public String getMethodName()
    {
        return "usersandgroupsmanager_initdata";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * get the init data.
     *
     * @param request     the servlet request
     * @param response    the servlet response
     * @param requestData the request data
     * @return the init data
     * @throws IOException if there is an error writing to the response
     */
    public InitDataResponseData buildInitData( @Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response,
                                               InitDataRequestData requestData )
        throws IOException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notloggedin" ) );
        }

        boolean preventCheck = requestData != null && requestData.isPreventInitialCheck();

        if( !preventCheck && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.nopermission" ) );
        }

        HashMap<Grouping, GroupTypeDescription> groupTypes = new HashMap<>();
        for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
        {
            GroupTypeDescription groupTypeDescription = new GroupTypeDescription( groupTypeDef );
            groupTypes.put( new Grouping( Type.group, groupTypeDef.getGroupType().getName() ),
                    groupTypeDescription );
        }
        for( UserAccountType userAccountType : UserAccountType.values() )
        {
            if( userAccountType == UserAccountType.Temp )
            {
                // temporary accounts are not listed
                continue;
            }

            GroupTypeDescription groupTypeDescription = new GroupTypeDescription( userAccountType );
            groupTypes.put( new Grouping( Type.user, userAccountType.name() ), groupTypeDescription );
        }

        String lockedName = UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.locked" );
        groupTypes.put( new Grouping( Type.user, "locked" ),
                new GroupTypeDescription( UserAccountType.values().length, lockedName, lockedName,
                        UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.locked.description" ), true,
                        null, null, false, false, true ) );

        String inActiveName = UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.inactive" );
        groupTypes.put( new Grouping( Type.user, "inactive" ),
                new GroupTypeDescription( UserAccountType.values().length + 1, inActiveName, inActiveName,
                        UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.useraccounttype.inactive.description" ),
                        true,
                        null, null, false, false, true ) );

        ArrayList<FilterDescription> filters = new ArrayList<>();
        List<UserOrGroupFilter> filterList = ServerPluginManager.getInstance().get( UserOrGroupFilter.class );
        filterList.removeIf( filter -> !filter.isApplicable() );
        filterList.sort( ( o1, o2 ) -> {
            // user filters first, then group filters; the "all" filter leads each type
            if( o1.getFilterType() == Type.user )
            {
                if( o2.getFilterType() == Type.user )
                {
                    if( o1.getExtensionName().equals( "allusers" ) )
                    {
                        return -1;
                    }

                    if( o2.getExtensionName().equals( "allusers" ) )
                    {
                        return 1;
                    }
                    return o1.getPriority() - o2.getPriority();
                }
                else
                {
                    return -1;
                }
            }
            else if( o1.getFilterType() == Type.group )
            {
                if( o2.getFilterType() == Type.group )
                {
                    if( o1.getExtensionName().equals( "allgroups" ) )
                    {
                        return -1;
                    }

                    if( o2.getExtensionName().equals( "allgroups" ) )
                    {
                        return 1;
                    }
                    return o1.getPriority() - o2.getPriority();
                }
                else
                {
                    return 1;
                }
            }
            return 0;
        } );
        for( UserOrGroupFilter filter : filterList )
        {
            if( filter.isApplicable() )
            {
                filters.add(
                        new FilterDescription( filter.getExtensionName(), filter.getDisplayName(), filter.getFilterType() ) );
            }
        }

        String selectedFilter = account.getValue( UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER );
        Boolean deleteUserAllowed = deleteUsersInManager.get();
        boolean isAdmin = SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
        return new InitDataResponseData( groupTypes, filters, selectedFilter, deleteUserAllowed, isAdmin );
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data )
            throws IOException
    {
        return buildInitData( request, response, ( InitDataRequestData )data );
    }
}
