/*
 * Monitors the charge level as a job on API 26 and up. Five minutes after it starts, and every
 * five minutes after that, it runs checkPowerAndPerform and keeps going while that returns true.
 * When the check returns false, the job finishes without a reschedule. The handler thread is
 * static, so every instance shares one queue, and removing its callbacks clears every pending
 * recheck.
 */
package com.dranoto.v2.ee.jobservice;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.v2.ee.br.PowerConnectionReceiverForAlbumStory;

public class PowerMonitorJobService extends JobService {

    public static final String TAG = PowerMonitorJobService.class.getSimpleName();

    private static final HandlerThread HANDLER_THREAD;
    private static final Handler HANDLER;

    static {
        HANDLER_THREAD = new HandlerThread(PowerConnectionReceiverForAlbumStory.class.getSimpleName());
        HANDLER_THREAD.start();
        HANDLER = new Handler(HANDLER_THREAD.getLooper());
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        Log.i(TAG, "onStartJob: ");

        try {
            // The first check comes 300000 ms (five minutes) after the job starts, not at once.
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PowerConnectionReceiverForAlbumStory.checkPowerAndPerform(getApplicationContext())) {
                        Log.i(TAG, "onStartJob: run: HANDLER.postDelayed 30s");
                        HANDLER.postDelayed(this, 300000L);
                    } else {
                        jobFinished(params, false);
                    }
                }
            }, 300000L);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // True keeps the job open while the recheck chain runs; its end finishes the job.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "onStopJob: ");
        // The reschedule that true asks for starts a new recheck chain, so this one ends here.
        HANDLER.removeCallbacksAndMessages(null);
        return true;
    }
}
