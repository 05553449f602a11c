/*
 * Tests ThreadFactory's named threads through LockRunnable, whose get(timeout) waits for the
 * result of execute and gives null when none is ready in time. Posts under one name share a thread
 * carrying that name, and different names get different threads. After quit, a new post under the
 * same name gets a fresh thread. Two more tests cover interrupting running work and delayed posts
 * timed by Robolectric's controllable SystemClock.
 */
package com.dranoto.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The named background threads the scanners and engines post their work to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThreadFactoryTest {

    private static LockRunnable<Thread> currentThread() {
        return new LockRunnable<Thread>() {
            @Override
            protected Thread execute() {
                // Returning the running thread lets the test compare thread identities and read
                // thread names.
                return Thread.currentThread();
            }
        };
    }

    @Test
    public void postsRunOnOneThreadPerNameUntilItQuits() {
        LockRunnable<Thread> first = currentThread();
        LockRunnable<Thread> second = currentThread();
        LockRunnable<Thread> other = currentThread();
        ThreadFactory.post("scanner.a", first);
        ThreadFactory.post("scanner.a", second);
        ThreadFactory.post("scanner.b", other);

        assertEquals("scanner.a", first.get(5000).getName());
        // Equal thread objects show that both posts under scanner.a ran on the same thread.
        assertEquals(first.get(5000), second.get(5000));
        assertEquals("scanner.b", other.get(5000).getName());

        ThreadFactory.quit("scanner.a");
        LockRunnable<Thread> afterQuit = currentThread();
        ThreadFactory.post("scanner.a", afterQuit);
        // After quit, the name starts a new thread, so the thread object differs from the first
        // one.
        assertNotEquals(first.get(5000), afterQuit.get(5000));
        // Each test quits the names it used so their threads end.
        ThreadFactory.quit("scanner.a");
        ThreadFactory.quit("scanner.b");
    }

    @Test
    public void boundedWaitGivesUpAndInterruptStopsTheWork() throws InterruptedException {
        CountDownLatch interrupted = new CountDownLatch(1);
        LockRunnable<String> slow = new LockRunnable<String>() {
            @Override
            protected String execute() {
                try {
                    // Ten seconds is far longer than any wait in this test, so only an interrupt
                    // ends the sleep early.
                    Thread.sleep(10_000);
                    return "finished";
                } catch (InterruptedException e) {
                    interrupted.countDown();
                    return "interrupted";
                }
            }
        };
        ThreadFactory.post("scanner.slow", slow);

        // The 50 ms wait ends while the work is still sleeping, so get gives null; the work keeps
        // running.
        assertNull(slow.get(50));
        // The interrupt breaks the sleep: the catch counts down the latch and returns a distinct
        // result, which the later get then sees.
        ThreadFactory.interrupt("scanner.slow");
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertEquals("interrupted", slow.get(5000));
        ThreadFactory.quit("scanner.slow");
    }

    @Test
    public void postDelayedWaitsForTheDelay() {
        LockRunnable<Long> delayed = new LockRunnable<Long>() {
            @Override
            protected Long execute() {
                return SystemClock.uptimeMillis();
            }
        };
        long start = SystemClock.uptimeMillis();
        ThreadFactory.postDelayed("scanner.delayed", delayed, 200);
        // The 200 ms delay has not yet passed on the clock, so the 100 ms wait gets null.
        assertNull(delayed.get(100));
        // Moves the shadow clock on by the full delay so the post becomes due; the uptime it
        // records is then at least 200 ms after start.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertTrue(delayed.get(5000) - start >= 200);
        ThreadFactory.quit("scanner.delayed");
    }
}
