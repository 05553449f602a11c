/*
 * Runs one label scan per intent and keeps a single status string in shared preferences, so that
 * only one scan is started at a time. The caller sets NEW and starts the service. The service
 * moves NEW to STARTED, runs the scan, and always ends at COMPLETED. The status key is this
 * class's canonical name, and the values are plain strings rather than an enum.
 */
package com.dranoto.ma.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranoto.common.sp.SharedPreferences;
import com.dranoto.ma.service.task.AccurateLabelScanner;

import java.util.List;

public class LabelScannerService extends IntentService {

    private static final String TAG = LabelScannerService.class.getCanonicalName();
    private static final String KEY_FILE_PATH = "file.path";

    public LabelScannerService() {
        super("LabelScannerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String status = getStatus(getApplicationContext());
        Log.d(TAG, "onHandleIntent: " + status);
        // A scan runs only for an intent that arrives while the status is NEW; any other intent is
        // skipped, but the status is still set to COMPLETED.
        if ("NEW".equals(status)) {
            updateStatus(getApplicationContext(), "STARTED");
            String filePath = intent.getStringExtra(KEY_FILE_PATH);
            new AccurateLabelScanner(getApplicationContext(), filePath).run();
        }
        updateStatus(getApplicationContext(), "COMPLETED");
    }

    /**
     * Retries every 100 ms until it can start a scan, clearing a stale STARTED first. It returns
     * once the service is started, without waiting for the scan to finish.
     */
    public static synchronized void pushAndWait(Context context, String filePath) {
        Log.d(TAG, "pushAndWait: +");
        while (true) {
            String status = getStatus(context);
            Log.d(TAG, "pushAndWait: " + status);
            // Null or COMPLETED means no scan is pending, so a new one can start now.
            if (status == null || "COMPLETED".equals(status)) {
                updateStatus(context, "NEW");
                Intent intent = new Intent(context, LabelScannerService.class);
                intent.putExtra(KEY_FILE_PATH, filePath);
                context.startService(intent);
                break;
            } else if ("STARTED".equals(status) && !isRunning(context, ":LLS")) {
                updateStatus(context, "COMPLETED");
                continue;
            }
            // Reached for NEW, or for STARTED while the ":LLS" process is still listed, and the
            // status is checked again after the pause.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "pushAndWait: -");
    }

    /**
     * True if any running process is named the package name plus the postfix, e.g. "p:LLS" for
     * package "p".
     */
    private static boolean isRunning(Context context, String postfix) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        String packageName = context.getPackageName();
        for (int i = 0; i < procInfos.size(); i++) {
            ActivityManager.RunningAppProcessInfo pinfo = procInfos.get(i);
            Log.d(TAG, "isRunning: " + pinfo.processName);
            if (pinfo.processName.equalsIgnoreCase(packageName + postfix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * commit writes before returning, so the status is stored before the service starts or the
     * loop reads it again.
     */
    private static void updateStatus(Context context, String value) {
        SharedPreferences.getSharedPreferences(context).edit().putString(LabelScannerService.class.getCanonicalName(), value).commit();
    }

    private static String getStatus(Context context) {
        String value = SharedPreferences.getSharedPreferences(context).getString(LabelScannerService.class.getCanonicalName(), null);
        return value == null || value.isEmpty() ? null : value;
    }
}
