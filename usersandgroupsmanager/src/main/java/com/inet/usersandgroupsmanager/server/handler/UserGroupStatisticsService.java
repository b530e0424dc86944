/*
 * Builds the statistics list shown for users and groups, one StatisticalTitleData per category, in
 * a fixed order. The categories are active users with a breakdown per account type, active
 * temporary users, inactive users, groups with a breakdown per group type, and then extra
 * categories added by active StatisticalUserDetails extensions. Most searches carry one SearchID
 * built from the HTTP session id. The extensions' non-negative maximums are reduced to their
 * minimum, which becomes the max of the active-user entry.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Service to load the statistics about users and groups.
 */
public class UserGroupStatisticsService extends ServiceMethod<Void, StatisticalResponseData>
{

  @Override
  public String getMethodName()
  {
    return "usersandgroupsmanager_statisticaldata";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Load the statistics about users and groups.
   *
   * @param request servlet request
   * @param response servlet response
   * @param nothing no data
   * @return StatisticalResponseData
   * @throws IOException if write fails
   */
  public StatisticalResponseData loadStatistics( @Nonnull HttpServletRequest request,
                                                 @Nonnull HttpServletResponse response,
                                                 Void nothing ) throws IOException
  {
    ArrayList<StatisticalTitleData> list = new ArrayList<>();
    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    AndSearchExpression constellation = new AndSearchExpression();
    constellation.add(
                       new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals,
                                                    UserAccountType.Temp.name() ) );
    constellation.add( new SearchCondition( "active",
                                            SearchCondition.SearchTermOperator.Equals,
                                            SearchTagActive.valueAsString( true ) ) );
    // This first search finds active users of the Temp account type. Its command gets no SearchID,
    // unlike the later searches.
    Set<GUID> temps = userManager.getSearchEngine().simpleSearch( new SearchCommand( constellation ) );
    StatisticalTitleData active = new StatisticalTitleData( Type.user,
                                                            UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.type.user.active" ) );
    // Temporary users are left out of the active total. For example, an active index count of 120
    // with 5 active temp users gives 115.
    active.setValue( userManager.getActiveIndexCount() - temps.size() );
    list.add( active );
    IndexSearchEngine searchEngine = userManager.getSearchEngine();
    // request.getSession() creates a session if none exists, so every call has an id to attach to
    // the commands below.
    SearchID id = new SearchID( request.getSession().getId() );
    for( UserAccountType type : UserAccountType.values() )
    {
      // Temp is skipped because it already has its own top-level entry. Each other type adds its
      // count of active users as a sub-entry of the active category.
      if( type != UserAccountType.Temp )
      {
        AndSearchExpression expression = new AndSearchExpression();
        expression.add(
                        new SearchCondition( "active",
                                             SearchCondition.SearchTermOperator.Equals,
                                             SearchTagActive.valueAsString( true ) ) );
        expression.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals, type.name() ) );
        SearchCommand searchCommand = new SearchCommand( expression );
        searchCommand.setID( id );
        Set<GUID> activeResult = searchEngine.simpleSearch( searchCommand );
        active.addEntry( type.getDisplayName(), activeResult.size() );
      }
    }
    // The temp entry reuses the result of the first search, so it counts only active temporary
    // users.
    StatisticalTitleData temp = new StatisticalTitleData( Type.user, UserAccountType.Temp.getDisplayName() );
    temp.setValue( temps.size() );
    list.add( temp );

    StatisticalTitleData inactive = new StatisticalTitleData( Type.user,
                                                              UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.type.user.inactive" ) );
    // Inactive users are counted without the Temp type, so inactive temporary accounts appear in
    // no category.
    constellation = new AndSearchExpression();
    constellation.add(
                       new SearchCondition( "active",
                                            SearchCondition.SearchTermOperator.Equals,
                                            SearchTagActive.valueAsString( false ) ) );
    constellation.add(
                       new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Unequals,
                                            UserAccountType.Temp.name() ) );
    SearchCommand command = new SearchCommand( constellation );
    command.setID( id );
    Set<GUID> inactiveResult = searchEngine.simpleSearch( command );
    inactive.setValue( inactiveResult.size() );
    list.add( inactive );
    UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
    IndexSearchEngine groupSearchEngine = userGroupManager.getSearchEngine();
    // The group total is the size of getAllGroups, not a sum of the per-type searches below.
    final int total = userGroupManager.getAllGroups().size();
    final StatisticalTitleData group = new StatisticalTitleData(Type.group,
    UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.type.group"));
    group.setValue(total);
    // Keys are compared without regard to case. Two group types whose names differ only in case
    // keep only the definition put last, and both loops below walk the types in case-insensitive
    // alphabetical order.
    TreeMap<String, GroupTypeDef> groupTypes = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
    for( GroupTypeDef entry : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
    {
      groupTypes.put( entry.getGroupType().getName(), entry );
    }
    // The all-users and admin group types are compared by identity. Their search results are
    // summed into a single specific-groups sub-entry instead of getting one each.
    int count = 0;
    for( Map.Entry<String, GroupTypeDef> entry : groupTypes.entrySet() )
    {
      if ( entry.getValue().getGroupType() == UsersAndGroups.GROUPTYPE_ALLUSERS
           || entry.getValue().getGroupType() == UsersAndGroups.GROUPTYPE_ADMIN )
      {
        AndSearchExpression groupConstellation = new AndSearchExpression();
        groupConstellation.add( new SearchCondition( "grouptype",
                                        SearchCondition.SearchTermOperator.Equals,
                                        entry.getKey() ) );
        SearchCommand groupCommand = new SearchCommand( groupConstellation );
        groupCommand.setID( id );
        Set<GUID> entries = groupSearchEngine.simpleSearch( groupCommand );
        count += entries.size();
      }
    }
    group.addEntry(UsersAndGroupsManagerServerPlugin.MSG.getMsg("usersandgroupsmanager.groups.specific"), count);
    // Every other group type gets its own sub-entry, labelled with its display name and holding
    // the number of groups found for its type name.
    for( Map.Entry<String, GroupTypeDef> entry : groupTypes.entrySet() )
    {
      if ( entry.getValue().getGroupType() != UsersAndGroups.GROUPTYPE_ALLUSERS
           && entry.getValue().getGroupType() != UsersAndGroups.GROUPTYPE_ADMIN )
      {
        AndSearchExpression groupConstellation = new AndSearchExpression();
        groupConstellation.add( new SearchCondition( "grouptype",
                                        SearchCondition.SearchTermOperator.Equals,
                                        entry.getKey() ) );
        SearchCommand groupCommand = new SearchCommand( groupConstellation );
        groupCommand.setID( id );
        Set<GUID> entries = groupSearchEngine.simpleSearch( groupCommand );
        group.addEntry( entry.getValue().getDisplayName(), entries.size() );
      }
    }
    list.add(group);
    // Integer.MAX_VALUE means that no extension has given a limit yet.
    int globalMax = Integer.MAX_VALUE;
    for (StatisticalUserDetails details : ServerPluginManager.getInstance().get(StatisticalUserDetails.class))
    {
      // Inactive extensions contribute neither a category nor a maximum.
      if (!details.isActive())
      {
        continue;
      }
      String additionalCategoryTitle = details.getAdditionalCategoryTitle();
      // An extra category is added only when the extension returns a non-empty title. Its own max,
      // value and tooltip come straight from the extension.
      if (additionalCategoryTitle != null && !additionalCategoryTitle.isEmpty())
      {
        StatisticalTitleData additionalCategory = new StatisticalTitleData(Type.user,
                                                                            additionalCategoryTitle);
        additionalCategory.setMax(details.getMaxCategoryNumber());
        additionalCategory.setValue(details.getCategoryCount());
        additionalCategory.setTooltip(details.getAdditionalCategoryTooltip());
        list.add(additionalCategory);
      }
      int max = details.getMaximumNumber();
      // Negative maximums are ignored, and the smallest of the rest wins. For example, maximums of
      // 50, -1 and 30 give 30.
      if (max >= 0) {
        globalMax = Math.min(globalMax, max);
      }
    }
    
    // The active entry gets a max only if some extension gave a non-negative limit below
    // Integer.MAX_VALUE. A limit equal to Integer.MAX_VALUE leaves it unset.
    if( globalMax < Integer.MAX_VALUE
        && globalMax >= 0 )
    {
      active.setMax( globalMax );
    }

    return new StatisticalResponseData( list );
  }

  @Override
  public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data )
      throws IOException
  {
    // Only a null argument passes this cast to Void; any other object throws a ClassCastException.
    return loadStatistics( request, response, (Void)data );
  }

}
