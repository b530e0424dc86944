/*
 * Computes the user and group statistics shown in the users and groups manager and returns them as
 * a list of titled sections in a fixed order: active users, inactive users, groups, then any
 * sections contributed by registered StatisticalUserDetails. Counts come from the index search
 * engines of UserManager and UserGroupManager, and every search in a request carries one SearchID
 * built from the HTTP session id. Group types come from the registered GroupTypeDef plugins. The
 * extensions can also lower the maximum shown for active users. invoke is the entry point and
 * delegates to buildStatisticalData without using its payload.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.StatisticalResponseData;
import com.inet.usersandgroupsmanager.server.data.StatisticalTitleData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * DataService method to get statistical data
 */
public class StatisticalDataMethod extends ServiceMethod<Void, StatisticalResponseData> { // NOSONAR

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "usersandgroupsmanager_statisticaldata";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Gather statistical data about users and groups from the search engines of
     * UserManager and UserGroupManager and from the registered StatisticalUserDetails
     *
     * @param request the request
     * @param response the response
     * @param ignore Void
     * @return the gathered statisticalData
     * @throws IOException on errors
     */
    public StatisticalResponseData buildStatisticalData(HttpServletRequest request, HttpServletResponse response, Void ignore) throws IOException { // NOSONAR
        // Sections are appended in the order they are built, so the client receives active users,
        // inactive users, groups, then extension categories.
        ArrayList<StatisticalTitleData> usersAndGroupsData = new ArrayList<>();
        UserManager userManager = UserManager.getRecoveryEnabledInstance();

        StatisticalTitleData activeUserData = new StatisticalTitleData(Type.user, UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.type.user.active"));
        // The section total comes from the active index count, while the per-type entries below
        // come from separate searches.
        activeUserData.setValue(userManager.getActiveIndexCount());

        List<UserAccountType> allTyps = Arrays.asList(UserAccountType.values());
        IndexSearchEngine engine = userManager.getSearchEngine();
        // One SearchID built from the session id is attached to every search command issued while
        // building this response.
        SearchID searchID = new SearchID(request.getSession().getId());
        for (UserAccountType type : allTyps) {
            AndSearchExpression expression = new AndSearchExpression();
            // The two conditions are ANDed, so each account type's entry counts only users that
            // are active and have that type, matched by the enum constant name.
            expression.add(new SearchCondition("active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString(true)));
            expression.add(new SearchCondition("useraccounttype", SearchCondition.SearchTermOperator.Equals, type.name()));
            SearchCommand command = new SearchCommand(expression);
            command.setID(searchID);
            Set<GUID> active = engine.simpleSearch(command);
            activeUserData.addEntry(type.getDisplayName(), active.size());
        }
        usersAndGroupsData.add(activeUserData);

        // Inactive users get only a total, with no breakdown by account type.
        StatisticalTitleData inactiveUserData = new StatisticalTitleData(Type.user, UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.type.user.inactive"));
        AndSearchExpression expression = new AndSearchExpression();
        expression.add(new SearchCondition("active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString(false)));
        SearchCommand command = new SearchCommand(expression);
        command.setID(searchID);
        Set<GUID> inactive = engine.simpleSearch(command);
        inactiveUserData.setValue(inactive.size());
        usersAndGroupsData.add(inactiveUserData);

        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        IndexSearchEngine groupEngine = groupManager.getSearchEngine();
        // The group total counts every group from getAllGroups, independent of the per-type
        // searches that follow.
        int allGroups = groupManager.getAllGroups().size();
        StatisticalTitleData groupData = new StatisticalTitleData(Type.group, UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.type.group"));
        groupData.setValue(allGroups);

        // Keying by type name with a case-insensitive TreeMap gives a stable alphabetical order,
        // and a later definition whose name differs only in case replaces the earlier one.
        Map<String, GroupTypeDef> groupListMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<GroupTypeDef> groupList = ServerPluginManager.getInstance().get(GroupTypeDef.class);
        for (GroupTypeDef def : groupList) {
            groupListMap.put(def.getGroupType().getName(), def);
        }

        // The all-users and admin group types are summed into a single entry; for example, one
        // all-users group and two admin groups give 3.
        int groups = 0;
        for (Map.Entry<String, GroupTypeDef> entry : groupListMap.entrySet()) {
            if (entry.getValue().getGroupType() == UsersAndGroups.GROUPTYPE_ALLUSERS || entry.getValue().getGroupType() == UsersAndGroups.GROUPTYPE_ADMIN) {
                AndSearchExpression groupExpression = new AndSearchExpression();
                groupExpression.add(new SearchCondition("grouptype", SearchCondition.SearchTermOperator.Equals, entry.getKey()));
                SearchCommand groupCommand = new SearchCommand(groupExpression);
                groupCommand.setID(searchID);
                Set<GUID> searchGroups = groupEngine.simpleSearch(groupCommand);
                groups += searchGroups.size();
            }
        }
        groupData.addEntry(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.groups.specific"), groups);

        // Every other group type gets its own entry, in case-insensitive name order, skipping the
        // two types already summed above.
        for (Map.Entry<String, GroupTypeDef> entry : groupListMap.entrySet()) {
            if (entry.getValue().getGroupType() == UsersAndGroups.GROUPTYPE_ALLUSERS || entry.getValue().getGroupType() == UsersAndGroups.GROUPTYPE_ADMIN) {
                continue;
            }
            AndSearchExpression groupExpression = new AndSearchExpression();
            groupExpression.add(new SearchCondition("grouptype", SearchCondition.SearchTermOperator.Equals, entry.getKey()));
            SearchCommand groupCommand = new SearchCommand(groupExpression);
            groupCommand.setID(searchID);
            groupData.addEntry(entry.getValue().getDisplayName(), groupEngine.simpleSearch(groupCommand).size());
        }
        usersAndGroupsData.add(groupData);

        // Integer.MAX_VALUE stands for no limit until an active detail reports a non-negative
        // maximum.
        int max = Integer.MAX_VALUE;
        List<StatisticalUserDetails> details = ServerPluginManager.getInstance().get(StatisticalUserDetails.class);
        for (StatisticalUserDetails detail : details) {
            // An inactive detail adds no category section and imposes no limit.
            if (!detail.isActive()) {
                continue;
            }
            String categoryTitle = detail.getAdditionalCategoryTitle();
            // A category section is added only when the detail supplies a non-null, non-empty
            // title.
            if (categoryTitle != null && !categoryTitle.isEmpty()) {
                StatisticalTitleData categoryData = new StatisticalTitleData(Type.user, categoryTitle);
                categoryData.setMax(detail.getMaxCategoryNumber());
                categoryData.setValue(detail.getCategoryCount());
                usersAndGroupsData.add(categoryData);
            }
            // Negative maxima are ignored, and the smallest non-negative one wins; details
            // reporting 50, 20 and -1 give a limit of 20.
            int detailMax = detail.getMaximumNumber();
            if (detailMax >= 0) {
                max = Math.min(max, detailMax);
            }
        }

        // The limit is set on the active users section only when some active detail supplied one.
        if (max >= 0 && max < Integer.MAX_VALUE) {
            activeUserData.setMax(max);
        }

        return new StatisticalResponseData(usersAndGroupsData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StatisticalResponseData invoke(HttpServletRequest request, HttpServletResponse response, Object ignore) throws IOException {
        // The payload is unused; it is passed along as Void only to match buildStatisticalData's
        // signature.
        return buildStatisticalData(request, response, (Void)ignore);
    }

}
