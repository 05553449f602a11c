/*
 * Checks how LooperThread orders its work when quit is called for a name while that name's thread
 * is still busy: a Runnable posted after the quit must still run. The first post blocks its thread
 * on a latch, so the quit and the second post are queued behind it before the latch is released.
 */
package com.dranoto.mvfacerecognizer.util;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The face recognizer's named looper threads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LooperThreadTest {

    @Test
    public void aPostBehindAQueuedQuitStillRuns() throws InterruptedException {
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(1);
        LooperThread.post("face.test", new Runnable() {
            @Override
            public void run() {
                try {
                    // Holds the thread for up to five seconds so that the quit and the next post
                    // arrive while it is busy.
                    busy.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        LooperThread.quit("face.test");
        LooperThread.post("face.test", new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        busy.countDown();

        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
