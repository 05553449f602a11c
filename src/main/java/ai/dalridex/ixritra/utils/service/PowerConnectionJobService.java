/*
 * Schedules itself as job 1 and, on API 26 and later, registers one receiver for power connection
 * and battery broadcasts on the application context while the job runs. Each broadcast is passed
 * unchanged to PowerConnectionReceiverForAlbumStory.onReceiveFromUI. onStopJob unregisters the
 * receiver and clears the field, and scheduling mirrors CompleteIxriTraJobService with a 1 to 3
 * second window.
 */
package ai.dalridex.ixritra.utils.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dranoto.v2.ee.br.PowerConnectionReceiverForAlbumStory;

public class PowerConnectionJobService extends JobService {
    public static final String TAG = PowerConnectionJobService.class.getSimpleName();

    private static JobScheduler jobScheduler;
    private BroadcastReceiver mPowerConnectionReceiver;

    private static final HandlerThread HANDLER_THREAD = new HandlerThread("PowerConnectionReceiverForAlbumStory");

    static {
        // Started before HANDLER is created below, since getLooper returns null for a thread that
        // has not started.
        HANDLER_THREAD.start();
    }

    private static final Handler HANDLER = new Handler(HANDLER_THREAD.getLooper());

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "onStartJob: ");
        try {
            Log.i(TAG, "onStartJob: android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
            // Below API 26 no receiver is registered, yet returning true still reports the job as
            // running, so it stays active until stopped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return true;
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // ACTION_BATTERY_CHANGED is delivered only to receivers registered in code, never to
            // one declared in the manifest.
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
            intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            mPowerConnectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    Log.i(TAG, "onStartJob: onReceive: mPowerConnectionReceiver!!, intent: " + intent);
                    PowerConnectionReceiverForAlbumStory.onReceiveFromUI(context, intent);
                }
            };
            Log.i(TAG, "onStartJob: registerReceiver mPowerConnectionReceiver");
            // No handler is passed, so onReceive runs on the main thread. The registration is on
            // the application context, not this job. Only the system's broadcasts reach it.
            ContextCompat.registerReceiver(getApplicationContext(), mPowerConnectionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // True keeps the job running, so the receiver keeps getting broadcasts until onStopJob.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        return START_STICKY;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "onStopJob: ");
        if (mPowerConnectionReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(mPowerConnectionReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mPowerConnectionReceiver = null;
        }
        return true;
    }

    /**
     * Job id 1 is distinct from CompleteIxriTraJobService's id 2, so both can be pending at once,
     * while scheduling id 1 again replaces the pending job. A failed schedule is only logged.
     */
    public static void scheduleJob(Context context) {
        Log.i(TAG, "scheduleJob: ++ ");
        try {
            ComponentName componentName = new ComponentName(context, PowerConnectionJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
            builder.setMinimumLatency(1_000); // wait at least 1 sec
            builder.setOverrideDeadline(3_000); // maximum delay 3 sec
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int resultCode = jobScheduler.schedule(builder.build());
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "scheduleJob: scheduling success!!");
            } else {
                Log.i(TAG, "scheduleJob: scheduling failed!!");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
