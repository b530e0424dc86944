/*
 * Checks the rate limit of a user-created trigger by stepping a fake clock and counting listener
 * calls, and checks that the loop guard of ActionCooldown keys on the pair of task and user. The
 * anonymous subclass makes the trigger read its time from the field now, and the listener given to
 * activate increments runs, so each assertion on runs says how many firings got through. Firings
 * for one account never use up the allowance of another, since each account has a fresh id.
 */
package com.inet.usersandgroupsmanager.server.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroupsmanager.server.taskplanner.trigger.UserCreatedTrigger;

/**
 * The rate limit of the user triggers (at most 10 runs per user within a minute, then 5 minutes of silence) and the key
 * of the loop guard.
 */
public class UserTriggerRateLimitTest {

    /**
     * Fake clock in milliseconds, read by the overridden currentTime; it starts at 0, so every
     * firing before the first change happens at time 0.
     */
    private long now;

    /**
     * Number of times the activated trigger called its listener, across all accounts.
     */
    private int runs;

    @Test
    public void tenRunsPerUserAndMinuteThenFiveMinutesSuppressed() {
        // Overriding currentTime lets the test move past the minute and the five minutes without
        // waiting.
        UserCreatedTrigger trigger = new UserCreatedTrigger( new UserFilter( Map.of() ) ) {
            @Override
            protected long currentTime() {
                return now;
            }
        };
        trigger.activate( GUID.generateNew(), values -> runs++ );
        UserAccount a = account();
        UserAccount b = account();
        // All 10 firings for a pass, and the first 10 of 11 for b pass, the 11th is suppressed: 10
        // + 10 = 20.
        fire( trigger, a, 10 );
        fire( trigger, b, 11 );
        assertEquals( 20, runs );
        now = 60_001; // the window is over: a has room again, b stays suppressed
        // The new firing for a is counted and the one for b is not, so runs goes from 20 to 21.
        fire( trigger, a, 1 );
        fire( trigger, b, 1 );
        assertEquals( 21, runs );
        // b went over its limit at time 0, and 300_001 ms lies just past five minutes after that,
        // so its next firing runs again (22).
        now = 300_001;
        fire( trigger, b, 1 );
        assertEquals( 22, runs );
        // After deactivate the listener is no longer called, so this firing for a leaves runs at
        // 22.
        trigger.deactivate();
        fire( trigger, a, 1 );
        assertEquals( 22, runs );
    }

    @Test
    public void loopGuardIsPerTaskAndUser() {
        GUID task = GUID.generateNew();
        GUID user = GUID.generateNew();
        ActionCooldown.recordAction( task, user );
        assertTrue( ActionCooldown.isRecent( task, user ) );
        // A different task with the same user, or the same task with a different user, is not
        // recent.
        assertFalse( ActionCooldown.isRecent( GUID.generateNew(), user ) );
        assertFalse( ActionCooldown.isRecent( task, GUID.generateNew() ) );
    }

    /**
     * Fires the creation event the given number of times, all at the current value of now.
     */
    private static void fire( UserCreatedTrigger trigger, UserAccount account, int times ) {
        for( int i = 0; i < times; i++ ) {
            trigger.userAccountCreated( account );
        }
    }

    /**
     * A new active standard account with a fresh id, so each call yields a separate user for the
     * rate limit.
     */
    private static UserAccount account() {
        return UserAccount.createForActiveUser( GUID.generateNew(), UserAccountType.Standard, 0, 0, new MutableUserData(), Collections.emptyList(),
                                                Collections.emptySet() );
    }
}
