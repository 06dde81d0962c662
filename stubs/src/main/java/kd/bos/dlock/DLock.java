// Stand-in for the host's distributed lock: an in-process lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    private Semaphore semaphore() {
        return LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public void lock() {
        semaphore().acquireUninterruptibly();
        held = true;
    }

    public boolean tryLock() {
        held = semaphore().tryAcquire();
        return held;
    }

    public boolean tryLock(long millis) {
        try {
            held = semaphore().tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    public void unlock() {
        if (held) {
            held = false;
            semaphore().release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
