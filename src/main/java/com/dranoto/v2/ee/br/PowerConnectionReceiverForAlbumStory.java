/*
 * Reacts to power changes by reading the power status and choosing between starting the IxriTra
 * auto work, watching the charge level, or stopping everything. Both receive paths hand the
 * decision to checkPowerAndPerform. A true result means AC charging at 60% or below, so a five
 * minute recheck starts through PowerMonitorJobService on API 26 and up, or through
 * PowerMonitorServer below that. The static jobScheduler is set only by scheduleJob and read by
 * cancelScheduledJob, so cancelling does nothing in a process that has not yet scheduled a job.
 */
package com.dranoto.v2.ee.br;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dranoto.common.power.utils.PowerUtils;
import com.dranoto.v2.ee.jobservice.IxriTraAutoJobService;
import com.dranoto.v2.ee.jobservice.PowerMonitorJobService;
import com.dranoto.v2.ee.service.IxriTraAutoService;
import com.dranoto.videostory.utils.VideoStoryUtils;

public class PowerConnectionReceiverForAlbumStory extends BroadcastReceiver {

    private static final String TAG = PowerConnectionReceiverForAlbumStory.class.getSimpleName();
    private static JobScheduler jobScheduler;
    public static final String JOB_TYPE = "POWER_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (checkPowerAndPerform(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    scheduleJob(context, PowerMonitorJobService.class);
                } else {
                    context.startService(new Intent(context, PowerMonitorServer.class));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same flow as onReceive but is static, so code without a receiver instance can
     * trigger the check; the intent is not read.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void onReceiveFromUI(Context context, Intent intent) {
        try {
            Log.i(TAG, "onReceiveFromUI: ++ ");
            if (checkPowerAndPerform(context)) {
                Log.i(TAG, "onReceiveFromUI: >> startService - PowerMonitorServer");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    scheduleJob(context, PowerMonitorJobService.class);
                } else {
                    context.startService(new Intent(context, PowerMonitorServer.class));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when charging on AC with the level at most 60, which tells the caller to
     * keep rechecking. For example, level 60 gives true, while level 61 starts the auto work and
     * returns false. Off AC, or on any throwable, the result is false.
     */
    public static boolean checkPowerAndPerform(final Context context) {
        try {
            final PowerUtils.PowerStatus powerStatus = PowerUtils.getPowerStatus(context);
            // The status toast shows unless the app's manifest metadata sets
            // toast.powerstatus.disable to true; a failed lookup leaves the toast shown.
            boolean disable = false;
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo.metaData != null) {
                    if (applicationInfo.metaData.getBoolean("toast.powerstatus.disable", false)) {
                        disable = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (disable) {
                Log.i(TAG, "checkPowerAndPerform: onReceive: don't want to see toast!");
            } else {
                showToast(context, powerStatus.toString(), Toast.LENGTH_SHORT);
            }
            Log.i(TAG, "checkPowerAndPerform: onReceive: powerStatus.toString(): " + powerStatus.toString());
            if (powerStatus.isAcCharge()) {
                Log.d(TAG, "checkPowerAndPerform: onReceive: powerStatus.isAcCharge() == true");
                if (powerStatus.getLevel() > 60) {
                    Log.i(TAG, "checkPowerAndPerform: onReceive: run: calling IxriTraAutoService");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        scheduleJob(context, IxriTraAutoJobService.class);
                    } else {
                        context.startService(new Intent(context, IxriTraAutoService.class));
                    }
                } else {
                    return true;
                }
            } else {
                Log.d(TAG, "checkPowerAndPerform: onReceive: powerStatus.isAcCharge() == false");
                // Leaving AC cancels every job this app scheduled through the cached scheduler
                // before the services are stopped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cancelScheduledJob(context);
                }
                VideoStoryUtils.killAllServices(context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One shared Toast, so a new status replaces the text of the toast already on screen instead
     * of stacking toasts.
     */
    private static Toast mMakeToast;

    public static void showToast(Context context, String msg, int duration) {
        try {
            // Created once with the first caller's context and duration; later duration arguments
            // are ignored.
            if (mMakeToast == null)
                mMakeToast = Toast.makeText(context, "", duration);
            mMakeToast.setText(msg);
            mMakeToast.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void scheduleJob(Context context, Class<?> aClass) {

        Log.i(TAG, "scheduleJob: ++ " + aClass);

        try {
            Log.i(TAG, "scheduleJob: className: " + aClass.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ComponentName serviceName = new ComponentName(context, aClass);
            // Every call uses job id 0, so scheduling either job class replaces whatever job is
            // already pending under that id.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
            // The job runs between one and three seconds after scheduling, with no other
            // constraints.
            builder.setMinimumLatency(1000);
            builder.setOverrideDeadline(3000);
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = jobScheduler.schedule(builder.build());
            if (result == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "scheduleJob: scheduling success!!");
            } else {
                Log.i(TAG, "scheduleJob: scheduling failed!!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public static void cancelScheduledJob(Context context) {

        Log.i(TAG, "cancelScheduledJob: ");

        try {
            if (jobScheduler != null) {
                Log.i(TAG, "cancelScheduledJob: jobScheduler.cancelAll()");
                jobScheduler.cancelAll();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
