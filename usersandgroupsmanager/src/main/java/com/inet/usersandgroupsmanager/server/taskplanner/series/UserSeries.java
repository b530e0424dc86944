/*
 * Supplies the Task Planner with one row per user account that passes the configured UserFilter,
 * each row being the map built by UserFieldUtils.getUserValueMap. The iterator walks account IDs
 * lazily: both hasNext and next call fillPending, which advances through the IDs until a matching
 * account is found and parks its map in pending. next hands that map out and clears the state, so
 * the following call searches onward. Accounts that throw while being read are logged and skipped.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.series;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldUtils;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Series provider over users.
 */
public class UserSeries implements Series {

    private final UserFilter definition;

    /**
     * @param definition the task definition describing the filter
     */
    public UserSeries( @Nonnull UserFilter definition )
    {
        this.definition = definition;
    }

    @Override
    public @Nonnull Iterator<Map<String, String>> iterator() {
        return new Iterator<>() {

            // Initialized when the anonymous iterator is created, so each call of iterator()
            // starts a fresh pass over the account IDs.
            private final Iterator<GUID> userIds = getUserManager().getIteratorOverUserAccountIDs();

            // Values of the next matching user, or null when none has been found yet or the IDs
            // are exhausted.
            private Map<String, String> pending;

            // True once fillPending has searched since the last next(). Without it, hasNext,
            // hasNext, next would consume two accounts instead of one.
            private boolean loaded;

            @Override
            public boolean hasNext() {
                fillPending();
                return pending != null;
            }

            @Override
            public Map<String, String> next() {
                fillPending();
                if( pending == null )
                {
                    throw new NoSuchElementException();
                }
                Map<String, String> result = pending;
                // Resetting both fields makes the next hasNext or next search forward from the
                // following ID.
                pending = null;
                loaded = false;
                return result;
            }

            private void fillPending() {
                if( loaded )
                {
                    return;
                }
                // Set before the loop, so once the IDs run out, later calls return at once and
                // pending stays null, which ends the iteration.
                loaded = true;
                while( userIds.hasNext() )
                {
                    GUID userId = userIds.next();
                    try
                    {
                        UserAccount user = getUserManager().getUserAccount( userId );
                        // A null account is skipped just like one the filter rejects.
                        if( user != null && definition.matches( user ) )
                        {
                            pending = UserFieldUtils.getUserValueMap( user );
                            return;
                        }
                    }
                    catch( RuntimeException e )
                    {
                        // A failure for one account only logs a warning and the loop moves on, so
                        // a single unreadable user doesn't end the series.
                        UsersAndGroups.LOGGER.warn( "Unable to read user " + userId + " for Task Planner user series: " + e.getMessage() );
                    }
                }
            }

        };
    }

    @Override
    public void cleanUp( boolean previewOnly ) {
        // no resources to release
    }

    /**
     * Gets the user manager instance used by this series.
     *
     * @return the recovery enabled {@link UserManager}
     */
    protected UserManager getUserManager()
    {
        // A subclass can override this to supply another manager; the iterator calls it once for
        // the ID list and again for each account.
        return UserManager.getRecoveryEnabledInstance();
    }
}
