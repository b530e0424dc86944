// Stand-in of the host program's UserAccountScope (the host is not available; see README.md): makes another
// account the current account of this thread until it is closed.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

public final class UserAccountScope implements AutoCloseable {

    private final GUID previous;

    private boolean closed;

    private UserAccountScope( GUID previous ) {
        this.previous = previous;
    }

    /**
     * @param userAccountID the account that is current until close
     * @return the scope
     */
    public static UserAccountScope create( GUID userAccountID ) {
        UserManager manager = UserManager.getInstance();
        UserAccountScope scope = new UserAccountScope( manager.getCurrentUserAccountID() );
        manager.setCurrentUserAccountID( userAccountID );
        return scope;
    }

    /**
     * Makes the account current again that was current when the scope was created.
     */
    @Override
    public void close() {
        if( !closed ) {
            closed = true;
            UserManager.getInstance().setCurrentUserAccountID( previous );
        }
    }
}
