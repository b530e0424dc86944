/*
 * Returns one user, found by the GUID in the request path. The user manager singleton resolves the
 * account, and an unknown id is sent back to the client as an error message. A found account is
 * turned into response data together with the optional request data, which can limit the fields
 * returned.
 */
package com.inet.usersandgroupsmanager.server.webapi.users;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.server.webapi.UsersAndGroupsWebAPIExtension;

import java.io.IOException;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Fetch a user. Optional fetch a list of fields.
 */
public class UserIDHandler extends RequestHandlerWithGUIDPathToken<UserIDRequestData, UserIDResponseData> {

  /**
   * Default Constructor.
   */
  public UserIDHandler() {
    // Passes "user" to the GUID path-token base class as this handler's name.
    super("user");
  }

  @Override
  public String getHelpPageKey() {
    // Key under which the help page for this endpoint is looked up.
    return "usersandgroups.webapi.users.id";
  }

  @Override
  public UserIDResponseData handle(HttpServletRequest request, HttpServletResponse response, final @Nullable UserIDRequestData data,
                                   final @Nullable GUID id, boolean isWeb) throws IOException {
    UserManager userManager = UserManager.getInstance();
    UserAccount userAccount = userManager.getUserAccount(id);
    if (userAccount == null) {
      // An unknown GUID ends the request with a ClientMessageException whose localized text
      // includes the requested id; no empty response is returned.
      throw new ClientMessageException(UsersAndGroupsWebAPIExtension.MSG.getMsg("user.id.doesNotExist", id));
    }
    // The request data may be null and is passed on unchanged, so the response builder decides
    // which fields to include.
    return UserIDResponseData.from(userAccount, data);
  }

}
