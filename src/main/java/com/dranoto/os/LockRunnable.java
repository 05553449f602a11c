package com.dranoto.os;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A task that is posted to a thread and whose result another thread waits for with {@link #get()}.
 */
public abstract class LockRunnable<T> implements Runnable {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;

    protected abstract T execute();

    @Override
    public final void run() {
        try {
            result = execute();
        } finally {
            done.countDown();
        }
    }

    /** Blocks until execute() has returned or thrown, and gives its result (null if it threw). */
    public T get() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /** As {@link #get()}, but waits at most timeoutMillis; null if the task has not finished. */
    public T get(long timeoutMillis) {
        try {
            done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
