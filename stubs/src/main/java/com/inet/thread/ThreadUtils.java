// Stand-in of the host program's ThreadUtils (the host is not available; see README.md): one lock per GUID, so
// that changes of the same object run one after the other.
package com.inet.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import com.inet.id.GUID;

public class ThreadUtils {

    private static final Map<GUID, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    /**
     * Locks the GUID until the returned semaphore is closed.
     * @param id the GUID
     * @return the held semaphore
     */
    public static Semaphore getSemaphore( GUID id ) {
        ReentrantLock lock = LOCKS.computeIfAbsent( id, k -> new ReentrantLock() );
        lock.lock();
        return new Semaphore( lock );
    }

    /**
     * A held lock, released by close.
     */
    public static class Semaphore implements AutoCloseable {

        private final ReentrantLock lock;

        private Semaphore( ReentrantLock lock ) {
            this.lock = lock;
        }

        @Override
        public void close() {
            lock.unlock();
        }
    }
}
