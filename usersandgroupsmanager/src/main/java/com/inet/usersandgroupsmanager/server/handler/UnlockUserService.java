/*
 * Clears the lock on one user account and, when the request asks for it, also reactivates that
 * account. unlockUser first checks the manager-admin permission, then accepts only hashes of type
 * user; both failures throw the same not-found client message. The unlock itself writes a user
 * data change. Reactivation then updates the login settings and marks the account active.
 */
package com.inet.usersandgroupsmanager.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.UsersAndGroupsManagerServerPlugin;
import com.inet.usersandgroupsmanager.server.data.UnlockUserRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service to unlock a locked user.
 *
 */
public class UnlockUserService extends ServiceMethod<UnlockUserRequestData, Void>
{
  @Override
  public String getMethodName()
  {
    return "usersandgroupsmanager_unlock";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Unlocks the user with the given hash.
   *
   * @param request servlet request
   * @param response servlet response
   * @param unlockData object with the hash of the user and if the user should also be reactivated
   * @return null
   * @throws ClientMessageException if the user does not exist or the access is denied
   */
  public Void unlockUser( @Nonnull HttpServletRequest request,
                           @Nonnull HttpServletResponse response,
                           UnlockUserRequestData unlockData ) throws ClientMessageException
  {
    // The hash is read before the permission check, so the request data must be non-null even when
    // access is later denied.
    Hash hash = unlockData.getHash();

    if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
    {
      throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
    }
    // Hashes of any other type, such as groups, end in the not-found error below.
    if( hash.getType() == Type.user )
    {
      GUID guid = hash.getId();
      UserManager userManager = UserManager.getRecoveryEnabledInstance();
      MutableUserData changeData = new MutableUserData();
      // The change set holds only this one entry, a null value for the blockingnotice field, so no
      // other user field is touched by the update.
      changeData.put( userManager.getField( "blockingnotice" ), null );
      userManager.updateUserData( guid, changeData );
      // Reactivation runs after the unlock has been written, so a failure here still leaves the
      // user unlocked.
      if( unlockData.isAlsoReactivate() )
      {
        // The conflicting login settings found for this user are passed to updateLoginSettings
        // together with an empty list, before the account is set active.
        List conflictingLoginSettings = userManager.findConflictingLoginSettings( guid );
        userManager.updateLoginSettings( guid, new ArrayList<>(), conflictingLoginSettings );
        userManager.setUserAccountActive( guid );
      }
    }
    else
    {
      throw new ClientMessageException( UsersAndGroupsManagerServerPlugin.MSG.getMsg( "usersandgroupsmanager.notfound.user" ) );
    }
    return null;
  }

  @Override
  public Object invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Object data )
      throws IOException
  {
    // The framework passes the request data as Object; any value that is not an
    // UnlockUserRequestData fails this cast with a ClassCastException.
    return unlockUser( request, response, (UnlockUserRequestData)data );
  }
}
