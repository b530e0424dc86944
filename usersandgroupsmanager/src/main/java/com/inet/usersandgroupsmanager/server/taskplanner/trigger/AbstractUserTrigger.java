/*
 * Base for Task Planner triggers that listen to user account events. activate stores the task ID
 * and action and registers the trigger with the recovery-enabled UserManager; deactivate clears
 * the action and unregisters it. Subclasses override an event callback and call fire. fire hands
 * the account's field map to the action only if the trigger is active, ActionCooldown reports no
 * recent action for this task and user (checked for updates only), the filter matches, and the
 * per-user rate limit allows it.
 */
package com.inet.usersandgroupsmanager.server.taskplanner.trigger;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.server.taskplanner.ActionCooldown;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFieldUtils;
import com.inet.usersandgroupsmanager.server.taskplanner.UserFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Base class for triggers that react on user events.
 */
abstract class AbstractUserTrigger extends UserEventAdapter implements Trigger {

    /**
     * Length of the sliding window in which executions are counted per user.
     */
    private static final long WINDOW_MILLIS = TimeUnit.MINUTES.toMillis( 1 );

    /**
     * How long a user stays blocked once the limit is reached.
     */
    private static final long SUPPRESS_MILLIS = TimeUnit.MINUTES.toMillis( 5 );

    private final UserFilter taskDefinition;

    /**
     * Per user, the times of allowed executions; this map is also the lock that guards both maps.
     */
    private final Map<GUID, List<Long>> executionTimes = new HashMap<>();

    /**
     * Per user, the time until which fire does nothing for that user.
     */
    private final Map<GUID, Long> suppressedUntil = new HashMap<>();

    private GUID taskGUID;

    /**
     * Null while inactive; fire checks it before doing anything else.
     */
    private TriggerAction action;

    /**
     * @param definition filter definition
     */
    protected AbstractUserTrigger( @Nonnull UserFilter definition )
    {
        this.taskDefinition = definition;
    }

    @Override
    public void activate( GUID taskGUID, TriggerAction action ) {
        this.taskGUID = taskGUID;
        this.action = action;
        registerSelf();
    }

    /**
     * Registers this trigger as user-event listener.
     */
    protected void registerSelf()
    {
        UserManager.getRecoveryEnabledInstance().registerListener( this );
    }

    @Override
    public void deactivate() {
        // Cleared before unregistering, so an event still being delivered finds no action and
        // returns.
        action = null;
        unregisterSelf();
    }

    /**
     * Unregisters this trigger as user-event listener.
     */
    protected void unregisterSelf()
    {
        UserManager.getRecoveryEnabledInstance().unregisterListener( this );
    }

    /**
     * Checks the filter and fires the action for the given user.
     *
     * @param user the user
     * @param afterUpdate true if the event is fired after an update and the recent-execution guard applies
     */
    protected void fire( @Nonnull UserAccount user, boolean afterUpdate )
    {
        // Read once into a local so a concurrent deactivate can't null it between the check and
        // execute.
        TriggerAction action = this.action;
        if( action == null )
        {
            return;
        }
        // Only update events take this path. If ActionCooldown reports a recent action for this
        // task and user, the change is treated as a possible loop, logged and dropped.
        if( afterUpdate && taskGUID != null && ActionCooldown.isRecent( taskGUID, user.getID() ) )
        {
            UsersAndGroups.LOGGER.warn( "Stopping suspected Task Planner user-change loop for task " + taskGUID + " and user " + user.getID() );
            return;
        }
        // The filter runs before the rate limit, so users it rejects never count toward the limit.
        if( !this.taskDefinition.matches( user ) )
        {
            return;
        }
        if( isSuppressed( user.getID() ) )
        {
            return;
        }
        action.execute( UserFieldUtils.getUserValueMap( user ) );
    }

    private boolean isSuppressed( @Nonnull GUID userId )
    {
        // Read once outside the lock; every comparison below uses this single value.
        long now = currentTime();
        synchronized( this.executionTimes )
        {
            Long suppressedUntilTime = this.suppressedUntil.get( userId );
            if( suppressedUntilTime != null && suppressedUntilTime > now )
            {
                return true;
            }
            List<Long> times = this.executionTimes.computeIfAbsent( userId, id -> new ArrayList<>() );
            Iterator<Long> iterator = times.iterator();
            while( iterator.hasNext() )
            {
                // Drops times older than the window, so only executions from the last minute
                // count.
                if( now - iterator.next() > WINDOW_MILLIS )
                {
                    iterator.remove();
                }
            }
            // Example: after ten allowed executions within the last minute, a call at time t sets
            // suppressedUntil to t + 300000 ms and returns true without recording a time. Calls
            // before that moment return early above.
            if( times.size() >= 10 )
            {
                this.suppressedUntil.put( userId, now + SUPPRESS_MILLIS );
                UsersAndGroups.LOGGER.warn( "Task Planner user trigger suppressed after too many executions for user " + userId );
                return true;
            }
            // Only allowed executions are recorded.
            times.add( now );
            return false;
        }
    }

    /**
     * Provides the current time for the rate limit.
     *
     * @return the current time in milliseconds
     */
    protected long currentTime()
    {
        // Subclasses can override this to control the clock the rate limit sees.
        return System.currentTimeMillis();
    }
}
