/*
 * Lists users by running a text search over the user manager's search index and turning the
 * matching entries into the response. A missing or empty query becomes an empty search string. An
 * extra condition keeps only entries that carry a user account id. UserIDHandler is registered as
 * the base class's generic request handler, so the single-user endpoint sits beside this list.
 */
package com.inet.usersandgroupsmanager.server.webapi.users;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for a list of all users.
 */
public class UsersListHandler extends RequestHandlerBase<UsersListRequestData, UsersListResponseData> {

  public UsersListHandler() {
    super("users");
    setGenericRequestHandler(new UserIDHandler());
  }

  @Override
  public String getHelpPageKey() {
    return "usersandgroups.webapi.users";
  }

  @Override
  public UsersListResponseData handle(final @Nonnull HttpServletRequest request, final @Nonnull HttpServletResponse response, final @Nullable UsersListRequestData data,
                                      final @Nonnull List<String> path, boolean isWeb) throws IOException {
    // Defaults to an empty search string, so a request with no data or no query still runs a
    // search and does not fail.
    String searchString = "";
    if (data != null && !StringFunctions.isEmpty(data.getQuery())) {
      searchString = data.getQuery();
    }
    IndexSearchEngine engine = UserManager.getInstance().getSearchEngine();
    // Builds the command with the current thread's client locale.
    SearchCommand command = new TextSearchCommandBuilder(engine, searchString).build(ClientLocale.getThreadLocale());
    // only match entries that have a user account id
    command.getSearchExpression().add(new SearchCondition("useraccountid", SearchCondition.SearchTermOperator.StartsWith, ""));
    // Only the entries of the search result are passed on; UsersListResponseData.from turns them
    // into response items.
    return UsersListResponseData.from(engine.search(command).getEntries());

  }

}
