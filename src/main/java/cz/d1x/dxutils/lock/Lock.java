package cz.d1x.dxutils.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Read-write lock that runs given code under its shared read lock or its exclusive write lock and
 * always releases the lock afterwards.
 */
public class Lock {

    private final ReentrantReadWriteLock lock;

    /**
     * Construct new {@link Lock}.
     *
     * @param fair whether the lock uses a fair ordering policy
     */
    public Lock(final boolean fair) {
        this.lock = new ReentrantReadWriteLock(fair);
    }

    /**
     * Runs given code under the read lock.
     *
     * @param code the code to run
     * @param <T>  the type of the result
     * @return what the code returns
     */
    public <T> T read(final Supplier<T> code) {
        return locked(lock.readLock(), code);
    }

    /**
     * Runs given code under the read lock.
     *
     * @param code the code to run
     */
    public void read(final Runnable code) {
        read(() -> {
            code.run();
            return null;
        });
    }

    /**
     * Runs given code under the write lock.
     *
     * @param code the code to run
     * @param <T>  the type of the result
     * @return what the code returns
     */
    public <T> T write(final Supplier<T> code) {
        return locked(lock.writeLock(), code);
    }

    /**
     * Runs given code under the write lock.
     *
     * @param code the code to run
     */
    public void write(final Runnable code) {
        write(() -> {
            code.run();
            return null;
        });
    }

    private static <T> T locked(final java.util.concurrent.locks.Lock lock, final Supplier<T> code) {
        lock.lock();
        try {
            return code.get();
        } finally {
            lock.unlock();
        }
    }
}
