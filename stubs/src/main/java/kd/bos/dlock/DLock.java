/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a named lock, held across this JVM (one lock per key);
 * close() releases it if held.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Same-key locks share one static ReentrantLock, so they exclude only threads of this JVM; close
 * undoes every successful tryLock of this instance.
 */
public interface DLock extends AutoCloseable {

    static DLock create(String key) {
        return new NamedLock(key);
    }

    boolean tryLock(long waitMillis);

    @Override
    void close();

    final class NamedLock implements DLock {

        private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

        private final ReentrantLock lock;

        private int held;

        NamedLock(String key) {
            this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        }

        @Override
        public boolean tryLock(long waitMillis) {
            try {
                if (lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                    held++;
                    return true;
                }
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public void close() {
            for (; held > 0; held--) {
                lock.unlock();
            }
        }
    }
}
