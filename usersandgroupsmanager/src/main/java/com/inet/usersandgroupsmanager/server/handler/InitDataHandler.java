/*
 * Answers the user and group manager's initial data call. It first checks that someone is logged
 * in and has the manager permission, then builds a map from grouping keys (user or group type plus
 * a name) to descriptions. These come from registered GroupTypeDef plugins, every UserAccountType
 * except Temp, and three added entries for locked users, inactive users and inactive groups. It
 * also builds an ordered list of the applicable filters, then returns them with the account's last
 * filter and two flags. The framework reaches initData through invoke, which casts the untyped
 * argument.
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
import com.inet.usersandgroupsmanager.server.data.InitDataRequestData;
import com.inet.usersandgroupsmanager.server.data.InitDataResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

public class InitDataHandler extends ServiceMethod<InitDataRequestData, InitDataResponseData> {

    /**
     * Static, so all requests share it; its current get() result is sent to the client as the
     * delete-users flag.
     */
    private static final ConfigValue<Boolean> deleteUsersInManager =
        new ConfigValue<>(UsersAndGroupsManagerServerPlugin.CONFIGKEY_DELETE_USERS_IN_MANAGER);

    @Override
    public String getMethodName() {
        // Key under which the service framework dispatches calls to this handler, so it must match
        // what the client sends.
        return "usersandgroupsmanager_initdata";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * @param request http servlet request
     * @param response http servlet response
     * @param data {@link InitDataRequestData}
     * @return Data for client
     * @throws IOException on error
     */
    public InitDataResponseData initData(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                         InitDataRequestData data) throws IOException {
        // The account serves both as the login check here and as the source of the last used
        // filter read further down.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account == null) {
            throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.notloggedin"));
        }

        // A null request body counts as "no prevent flag", so the permission check runs. When the
        // client sets the flag, the manager permission is not checked, and any logged-in account
        // gets the data.
        boolean preventInitialCheck = data != null && data.isPreventInitialCheck();
        if (preventInitialCheck || SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
            //grouping
            HashMap<Grouping, GroupTypeDescription> groupingTypes = new HashMap<>();

            // Each registered group type becomes one grouping keyed by Type.group and the name of
            // its group type.
            List<GroupTypeDef> types = ServerPluginManager.getInstance().get(GroupTypeDef.class);
            for (GroupTypeDef groupTypeDef : types) {
                GroupTypeDescription groupTypeDescription = new GroupTypeDescription(groupTypeDef);
                groupingTypes.put(new Grouping(Type.group, groupTypeDef.getGroupType().getName()), groupTypeDescription);
            }

            // Every account type gets a Type.user grouping keyed by its enum name; Temp is the
            // only one skipped.
            for (UserAccountType userAccType : UserAccountType.values()) {
                // do not show temp users
                if (userAccType == UserAccountType.Temp) {
                    continue;
                }
                GroupTypeDescription groupTypeDescription = new GroupTypeDescription(userAccType);
                groupingTypes.put(new Grouping(Type.user, userAccType.name()), groupTypeDescription);
            }

            {
                // add locked user
                String title = UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.useraccounttype.locked");
                String description = UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.useraccounttype.locked.description");
                // The first argument is placed just past the account-type count. With n =
                // UserAccountType.values().length (Temp included in n), locked users get n and
                // inactive users get n + 1.
                GroupTypeDescription groupTypeDescription = new GroupTypeDescription(UserAccountType.values().length, title, title, description,
                                                                                     true, null, null,
                                                                                     false, false, true);
                groupingTypes.put(new Grouping(Type.user, "locked"), groupTypeDescription);
            }

            {
                // add inactive user
                String title = UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.useraccounttype.inactive");
                String description = UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.useraccounttype.inactive.description");
                GroupTypeDescription groupTypeDescription = new GroupTypeDescription(UserAccountType.values().length + 1, title, title,
                                                                                     description, true, null, null, false, false, true);
                groupingTypes.put(new Grouping(Type.user, "inactive"), groupTypeDescription);
            }

            {
                // add inactive group
                String title = UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.grouptype.inactive");
                String description = UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.grouptype.inactive.description");
                // Numbered from the group type count instead: with 3 registered group types this
                // entry gets 4.
                GroupTypeDescription groupTypeDescription = new GroupTypeDescription(types.size() + 1, title, title, description,
                                                                                     true, null, null, false, false, true);
                groupingTypes.put(new Grouping(Type.group, "inactive"), groupTypeDescription);
            }

            //filter
            ArrayList<FilterDescription> filters = new ArrayList<>();
            List<UserOrGroupFilter> filterPlugins = ServerPluginManager.getInstance().get(UserOrGroupFilter.class);
            // Filters whose isApplicable() is false are dropped before sorting, so the comparator
            // only sees filters that will be shown.
            filterPlugins.removeIf(filter -> !filter.isApplicable());
            // User filters sort before all others and group filters after all others. Within each
            // type, "allusers" or "allgroups" comes first and the rest ascend by priority.
            // Example: user filters allusers, A (priority 5) and B (priority 2), plus group filter
            // allgroups, sort as allusers, B, A, allgroups. Filters of any other type compare as
            // equal to each other.
            filterPlugins.sort((UserOrGroupFilter o1, UserOrGroupFilter o2) -> {
                if (o1.getFilterType() == Type.user) {
                    if (o2.getFilterType() == Type.user) {
                        if (o1.getExtensionName().equals("allusers")) {
                            return -1;
                        }
                        if (o2.getExtensionName().equals("allusers")) {
                            return 1;
                        }
                        return o1.getPriority() - o2.getPriority();
                    }
                    return -1;
                } else {
                    if (o1.getFilterType() == Type.group) {
                        if (o2.getFilterType() == Type.group) {
                            if (o1.getExtensionName().equals("allgroups")) {
                                return -1;
                            }
                            if (o2.getExtensionName().equals("allgroups")) {
                                return 1;
                            }
                            return o1.getPriority() - o2.getPriority();
                        }
                        return 1;
                    }
                }
                return 0;
            });
            // Each filter is reduced to its extension name, display name and type, and the list
            // keeps the sorted order.
            for (UserOrGroupFilter filterPlugin : filterPlugins) {
                if (filterPlugin.isApplicable()) {
                    filters.add(new FilterDescription(filterPlugin.getExtensionName(), filterPlugin.getDisplayName(), filterPlugin.getFilterType()));
                }
            }

            // Reads the last chosen filter's extension from a field stored on the current account
            // and passes it to the client unchanged.
            String lastFilterExtension = account.getValue(UsersAndGroupsManagerServerPlugin.USERFIELD_USERANDGROUPSLASTFILTER);

            // The admin permission is checked apart from the manager permission. It tells the
            // client whether actions that need admin, such as locking or reactivating accounts,
            // will be accepted.
            return new InitDataResponseData(groupingTypes, filters, lastFilterExtension, deleteUsersInManager.get(), SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN));
        }

        // Reached only when the prevent flag is unset and the manager permission check fails.
        throw new ClientMessageException(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.nopermission"));
    }

    @Override
    public Object invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Object arg) throws IOException {
        // A null argument passes the cast and is handled by the null check in initData; any other
        // type throws ClassCastException.
        return initData(req, resp, (InitDataRequestData)arg);
    }

}
