// Stand-in of the host program's LoginsTakeoutDataProvider (the host is not available; see README.md): exports the
// logins of a user account, one entry per login with the login source as label and the login ID as text.
package com.inet.usersandgroups.api.takeout;

import java.util.ArrayList;
import java.util.List;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

public class LoginsTakeoutDataProvider implements TakeoutDataProvider {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.usersandgroups.api.ui.LanguageResources", LoginsTakeoutDataProvider.class );

    /**
     * @return 200, after the account data
     */
    @Override
    public int getPriority() {
        return 200;
    }

    /**
     * @return one section with the logins; none if the account has no login
     * @throws AccessDeniedException if the current user is neither the account nor a users and groups administrator
     */
    @Override
    public List<TakeoutData> getTakeoutData( UserAccount account ) {
        GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserID == null || (!currentUserID.equals( account.getID() ) && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN )) ) {
            throw new AccessDeniedException( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
        }
        List<TakeoutDataEntry> entries = new ArrayList<>();
        for( LoginSettings settings : account.getLoginSettings() ) {
            TextTakeoutDataEntry entry = new TextTakeoutDataEntry( settings.getLoginSource(), settings.getLoginID() );
            entry.setPriority( entries.size() );
            entries.add( entry );
        }
        List<TakeoutData> result = new ArrayList<>();
        if( !entries.isEmpty() ) {
            result.add( new TakeoutData( MSG.getMsg( "panel.logins" ), "", entries, getPriority() ) );
        }
        return result;
    }
}
