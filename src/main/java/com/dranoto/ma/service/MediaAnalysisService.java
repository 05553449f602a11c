/*
 * An unbound started service that queues media work on named background threads. The work is
 * either populating the media descriptor database for a list of media types or scanning one media
 * item. When the kill check says services must stop, it posts a task that ends its own process
 * shortly afterwards and asks not to be restarted. A null intent, as delivered when the system
 * restarts a sticky service, first moves in-progress statuses to completed and then repopulates.
 * Media types come from the service's manifest metadata and fall back to image, video and audio.
 */
package com.dranoto.ma.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.service.task.AddToMediaDescriptorDatabase;
import com.dranoto.ma.service.task.ScanMedia;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;
import com.dranoto.videostory.utils.VideoStoryUtils;

public class MediaAnalysisService extends Service {

    private static final String TAG = MediaAnalysisService.class.getSimpleName();
    private static final String THREAD_NAME_POPULATE = "thread.name.populate";

    @Override
    public void onCreate() {
        Log.i(TAG, "::onCreate: ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Log.d(TAG, "onStartCommand: " + intent);
        if (VideoStoryUtils.needToKillAllServices(getApplicationContext())) {
            // The kill runs on a background thread after a 20 ms pause, so onStartCommand can
            // return before the process ends.
            ThreadFactory.post(THREAD_NAME_POPULATE, new Runnable(){
                @Override
                public void run() {
                    Log.d(TAG, "onStartCommand run: +" + android.os.Process.myPid());
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "onStartCommand run: killing +++" + android.os.Process.myPid());
                    android.os.Process.killProcess(android.os.Process.myPid());
                    Log.d(TAG, "onStartCommand run: killing ---" + android.os.Process.myPid());
                }
            });
            Log.d(TAG, "onStartCommand: ----- going to kill");
            // Not sticky, so the system does not recreate the service after this kill.
            return Service.START_NOT_STICKY;
        }

        try {
            if (intent == null) {
                // Statuses left in progress are marked completed before a fresh populate starts.
                MediaAnalyzer.Statuses.updateOnProgressToCompleted(this);
                ThreadFactory.post(THREAD_NAME_POPULATE, new AddToMediaDescriptorDatabase(getApplicationContext(), THREAD_NAME_POPULATE, getMediaTypes()));
                return Service.START_STICKY;
            }

            Log.d(TAG, "onStartCommand: " + intent + " " + intent.getAction());
            // An intent without an action makes this string switch throw NullPointerException,
            // which the catch below prints; unknown actions do nothing.
            switch (intent.getAction()) {
                case "action.populate":
                    // The task gets the populate thread name and the media types read from the
                    // manifest.
                    ThreadFactory.post(THREAD_NAME_POPULATE, new AddToMediaDescriptorDatabase(getApplicationContext(), THREAD_NAME_POPULATE, getMediaTypes()));
                    break;
                case "action.media.scan":
                    String data = intent.getStringExtra("key.media.scan.data");
                    // The type extra must be an exact MediaType name; any other value makes
                    // valueOf throw, and the catch below prints it.
                    MediaDescriptorDatabase.MediaType type = MediaDescriptorDatabase.MediaType.valueOf(intent.getStringExtra("key.media.scan.type"));
                    ScanMedia scanMedia = new ScanMedia(getApplicationContext(), data, type);
                    // Each scan is posted to the thread name that the scan itself reports.
                    ThreadFactory.post(scanMedia.getThreadName(), scanMedia);
                    break;

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Sticky, so the system recreates the service after it is killed and calls onStartCommand
        // with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads "media.type.list" from this service's manifest metadata as names split on "|", so
     * "IMAGE|VIDEO" gives two types. Missing metadata or any lookup or parse failure returns the
     * default three types.
     */
    public MediaDescriptorDatabase.MediaType[] getMediaTypes() {
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            ComponentName cn = new ComponentName(getApplicationContext(), MediaAnalysisService.class);
            ServiceInfo si = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
            if (si.metaData != null) {
                String tmp = si.metaData.getString("media.type.list");
                if (tmp != null) {
                    // An empty value gives one empty element, which valueOf rejects, so the
                    // default list is returned.
                    String[] tmpArr = tmp.split("\\|");
                    if (tmpArr != null && tmpArr.length > 0) {
                        MediaDescriptorDatabase.MediaType[] media = new MediaDescriptorDatabase.MediaType[tmpArr.length];
                        for (int i = 0; i < tmpArr.length; i++) {
                            media[i] = MediaDescriptorDatabase.MediaType.valueOf(tmpArr[i]);
                        }
                        return media;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new MediaDescriptorDatabase.MediaType[] {
                MediaDescriptorDatabase.MediaType.IMAGE,
                MediaDescriptorDatabase.MediaType.VIDEO,
                MediaDescriptorDatabase.MediaType.AUDIO
        };
    }


    @Override
    public void onDestroy() {
    }
}
