package com.inet.usersandgroupsmanager.server.taskplanner;

import com.inet.id.GUID;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Remembers for a short time which user accounts were changed by which task execution.
 */
public final class ActionCooldown {

    /**
     * Entries older than this many milliseconds count as expired, so 120000 ms for two minutes.
     */
    private static final long COOLDOWN_MILLIS = TimeUnit.MINUTES.toMillis( 2 );
    /**
     * Shared by all threads and task executions. Keys come from buildKey, values are
     * System.currentTimeMillis() at recording time.
     */
    private static final Map<String, Long> lastActions = new ConcurrentHashMap<>();

    /**
     * Record that an action just changed a user account.
     */
    public static void recordAction( @Nonnull GUID taskExecutionId, @Nonnull GUID userId ) {
        // Pruning on every record keeps the map from growing without bound. Entries are otherwise
        // only dropped when isRecent finds them stale.
        removeExpired();
        lastActions.put( buildKey( taskExecutionId, userId ), currentTime() );
    }

    /**
     * Check if an action was recorded for the task execution and user within the cooldown time.
     */
    public static boolean isRecent( @Nonnull GUID taskExecutionId, @Nonnull GUID userId ) {
        Long actionTime = lastActions.get( buildKey( taskExecutionId, userId ) );
        if( actionTime == null ) {
            return false;
        }
        // The comparison is strict, so an entry exactly COOLDOWN_MILLIS old still counts as
        // recent. Stale entries are removed here so a later lookup misses at once; an entry recorded
        // again meanwhile stays.
        if( currentTime() - actionTime > COOLDOWN_MILLIS ) {
            lastActions.remove( buildKey( taskExecutionId, userId ), actionTime );
            return false;
        }
        return true;
    }

    private static void removeExpired() {
        long now = currentTime();
        // Iterating a ConcurrentHashMap view never throws ConcurrentModificationException, and
        // it.remove() is allowed while other threads record.
        for( Iterator<Map.Entry<String, Long>> it = lastActions.entrySet().iterator(); it.hasNext(); ) {
            if( now - it.next().getValue() > COOLDOWN_MILLIS ) {
                it.remove();
            }
        }
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    private static String buildKey( @Nonnull GUID taskExecutionId, @Nonnull GUID userId ) {
        // The key joins both ids with a colon, so the same user under two task executions gives
        // two separate entries.
        return taskExecutionId.toString() + ":" + userId.toString();
    }
}
