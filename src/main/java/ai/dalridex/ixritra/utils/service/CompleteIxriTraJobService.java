/*
 * Schedules itself as job 2 through JobScheduler and, when the job starts, registers a
 * not-exported receiver for the completion action on the application context. Each matching
 * broadcast carries a book id, which is looked up in CollectionMediaDescriptorDatabase to fill a
 * notification whose tap opens LaunchPhotocardActivity with that id. onStartJob returns true, so
 * the job stays active and the receiver stays registered until onStopJob unregisters it and clears
 * the field. Failures at every step are printed rather than thrown.
 */
package ai.dalridex.ixritra.utils.service;

import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.dalridex.ixritra.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

/**
 * Job that, once started, listens for an in-app "ixritra complete" broadcast and posts a
 * notification for the finished book.
 */
public class CompleteIxriTraJobService extends JobService {
    public static final String TAG = CompleteIxriTraJobService.class.getSimpleName();

    private static JobScheduler jobScheduler;
    /**
     * Assigned in onStartJob and reset to null in onStopJob, which unregisters it only while it is
     * set.
     */
    private BroadcastReceiver mCompleteIxriTraReceiver;

    private static final HandlerThread HANDLER_THREAD = new HandlerThread(CompleteIxriTraJobService.class.getSimpleName());

    static {
        // The thread must be started here, before HANDLER is built below, because
        // HandlerThread.getLooper returns null for a thread that has not started; static
        // initializers run in source order.
        HANDLER_THREAD.start();
    }

    private static final Handler HANDLER = new Handler(HANDLER_THREAD.getLooper());

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "onStartJob: ");
        try {
            Log.i(TAG, "onStartJob: android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ixritra.ai.complete.ixritra.BROADCAST");
            mCompleteIxriTraReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    try {
                        // Without a handler, onReceive runs on the main thread, so any failure
                        // while building the notification is caught here instead of crashing the
                        // process.
                        String ixriTraId = intent.getStringExtra("ixritra.ai.complete.ixritra.id");
                        Log.i(TAG, "onStartJob: onReceive: ixriTraId: " + ixriTraId);
                        showNotification(ixriTraId);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            };

            Log.i(TAG, "onStartJob: registerReceiver mCompleteIxriTraReceiver");

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The receiver is
            // registered on the application context and is unregistered in onStopJob.
            ContextCompat.registerReceiver(getApplicationContext(), mCompleteIxriTraReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Returning true tells the scheduler the job is still running, which keeps it alive while
        // the receiver waits for broadcasts.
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
        if (mCompleteIxriTraReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(mCompleteIxriTraReceiver);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            mCompleteIxriTraReceiver = null;
        }
        return true;
    }

    /**
     * Job id 2 keeps this job apart from PowerConnectionJobService's id 1, and scheduling the same
     * id again replaces the pending job; a failed schedule is only logged.
     */
    public static void scheduleJob(Context context) {
        Log.i(TAG, "scheduleJob: ++ ");
        try {
            ComponentName componentName = new ComponentName(context, CompleteIxriTraJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(2, componentName);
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

    private void showNotification(String ixritraId) {
        Log.i(TAG, "showNotification: ixritraId: " + ixritraId);
        try {
            NotificationManager notificationManager = ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE));

            // Notification channels exist only from API 26; creating a channel with an id that
            // already exists does not add a second one, so repeating this per notification leaves
            // one channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("ixritra",
                        "ixritra", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Intent notificationIntent = new Intent(getApplicationContext(), LaunchPhotocardActivity.class);
            notificationIntent.putExtra("from_notification_book_id", ixritraId);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each notification reuse one
            // PendingIntent and replace its book id extra with the latest. FLAG_IMMUTABLE is
            // required from API 31, and FLAG_ONE_SHOT lets the intent fire once.
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // If the lookup returns null, getTitle throws and the catch below ends without posting
            // anything.
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(getApplicationContext(), ixritraId);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "ixritra").setContentTitle("New Ixritra Created!").setContentText(ixriTra.getTitle() + "    " + ixriTra.getSubtitle()).setSmallIcon(R.drawable.statusbar_icon).setContentIntent(intent).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).build();
            // The fixed notification id 1 makes a later completion replace the earlier
            // notification instead of adding another.
            notificationManager.notify(1, notification);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
