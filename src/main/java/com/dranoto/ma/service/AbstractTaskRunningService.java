/*
 * Runs one task per intent in a separate service process, and keeps a status for each subclass in
 * shared preferences so that launches from callers are serialised. On the caller side, push kills
 * any leftover process, marks the status NEW and starts the service. It then polls until the
 * service reports COMPLETE or its process is gone. On the service side, the status moves to
 * STARTED and a Runnable is built by reflection from the class in the intent extras. The service
 * marks COMPLETE and then kills its own process. The status key uses the subclass's canonical
 * name, so each subclass has its own slot.
 */
package com.dranoto.ma.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranoto.common.sp.SharedPreferences;

import java.util.List;

public abstract class AbstractTaskRunningService extends IntentService {

    private static final String TAG = AbstractTaskRunningService.class.getName();
    /**
     * Preference key template; %s is filled with the service class's canonical name.
     */
    private static final String FORMAT_KEY_TASK_RUNNING_SERVICE_STATUS = "task.%s.running.service.status";
    /**
     * Intent extra holding a Class whose static createFromIntent(Context, Intent) returns the
     * Runnable to execute.
     */
    public final static String KEY_RUNNABLE_CLASS = "runnable.class";
    public enum Status {
        NEW,
        STARTED,
        COMPLETE
    }

    public AbstractTaskRunningService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: + " + android.os.Process.getThreadPriority(android.os.Process.myTid()) + " " + intent);
        // STARTED is written first, so a waiting push stops polling for NEW and starts checking
        // whether the process is alive.
        updateStatus(Status.STARTED);
        if (intent == null) {
            updateStatus(Status.COMPLETE);
            return;
        }

        Runnable runnable = null;
        try {
            // Any failure here, including a missing extra or factory method, is printed, and the
            // status still reaches COMPLETE.
            runnable = (Runnable) ((Class) intent.getExtras().get(KEY_RUNNABLE_CLASS)).getMethod("createFromIntent", Context.class, Intent.class).invoke(null, getApplicationContext(), intent);
            runnable.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        updateStatus(Status.COMPLETE);
        Log.d(TAG, "onHandleIntent: -");
        // The process ends after each intent, so each pushed task runs in a newly started process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void updateStatus(Status status) {
        updateStatus(getApplicationContext(), getClass().getCanonicalName(), status);
    }

    private static void updateStatus(Context context, String className, Status status) {
        // commit writes before returning, so the status is stored before the next step runs.
        SharedPreferences.getSharedPreferences(context).edit().putString(String.format(FORMAT_KEY_TASK_RUNNING_SERVICE_STATUS, className), status.toString()).commit();
    }


    public static void push(Context context, Class<?> clazz, String postfix, Intent intent) {
        Status status = getStatus(context, clazz.getCanonicalName());
        Log.d(TAG, "push: +" + status);
        // A previous run that is still NEW or STARTED is waited on first; COMPLETE or no status
        // goes straight on.
        if (status != null) {
            switch (status) {
                case NEW:
                case STARTED:
                    waitAndPush(context, clazz, postfix);
                    break;
            }
        }
        // Any leftover process with the same name is killed before the status is reset and the
        // service is started again.
        killProcess(context, postfix);
        updateStatus(context, clazz.getCanonicalName(), Status.NEW);
        intent.setClass(context, clazz);
        context.startService(intent);
        // Blocks the calling thread until the new run completes or its process disappears.
        waitAndPush(context, clazz, postfix);
        Log.d(TAG, "push: -");
        return;
    }

    private static void killProcess(Context context, String postfix) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        String packageName = context.getPackageName();
        for (int i = 0; i < procInfos.size(); i++) {
            ActivityManager.RunningAppProcessInfo pinfo = procInfos.get(i);
            // The process name is the package name plus the postfix, e.g. package "p" with postfix
            // ":QSRS00" gives "p:QSRS00".
            if (pinfo.processName.equalsIgnoreCase(packageName + postfix)) {
                android.os.Process.killProcess(pinfo.pid);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After a kill it sleeps 50 ms and rescans from the start, repeating until no
                // process with that name is listed.
                killProcess(context, postfix);
                break;
            }
        }
    }

    /**
     * Polls the status. NEW sleeps 100 ms and retries, and COMPLETE or no status returns. STARTED
     * retries every 100 ms while the named process is listed and returns once it is gone.
     */
    private static void waitAndPush(Context context, Class<?> clazz, String postfix) {
        outer:
        while (true) {
            Status status = getStatus(context, clazz.getCanonicalName());
            Log.d(TAG, "waitAndPush: " + status);
            if (status == null) {
                break;
            }
            switch (status) {
                case NEW:
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                case COMPLETE:
                    return;
                case STARTED:
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
                    String packageName = context.getPackageName();
                    Log.d(TAG, "waitAndPush: " + packageName);
                    for (int i = 0; i < procInfos.size(); i++) {
                        ActivityManager.RunningAppProcessInfo pinfo = procInfos.get(i);
                        Log.d(TAG, "waitAndPush: " + pinfo.processName);
                        if (pinfo.processName.equalsIgnoreCase(packageName + postfix)) {
                            try {
                                Thread.sleep(100);
                                // Goes back to re-read the status instead of scanning the rest of
                                // the process list.
                                continue outer;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.d(TAG, "waitAndPush: no service running");
                    return;
            }
        }
    }


    private static Status getStatus(Context context, String className) {
        String value = SharedPreferences.getSharedPreferences(context).getString(String.format(FORMAT_KEY_TASK_RUNNING_SERVICE_STATUS, className), null);
        // A missing or empty value means no status; valueOf throws on any text that is not a
        // Status name.
        return value == null || value.isEmpty() ? null : Status.valueOf(value);
    }


    public static void push(Context context, Class<?> clazz, Intent intent) {
        // The default postfix is ":" plus the simple class name, e.g. ":QSRS00" for QSRS00.
        push(context, clazz, ":" + clazz.getSimpleName(), intent);
    }
}
