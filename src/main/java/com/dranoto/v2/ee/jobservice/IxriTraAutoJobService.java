/*
 * Runs the IxriTra collection work as a scheduled job, but only when the photos read permission is
 * granted and the app process is in the CREATED lifecycle state. It builds an MvCollectionEngine,
 * starts it, and keeps the job open until the engine's onComplete callback. That callback runs
 * performAllCollection when the result is non-empty and then finishes the job without asking for a
 * reschedule.
 */
package com.dranoto.v2.ee.jobservice;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.util.List;

public class IxriTraAutoJobService extends JobService {

    public static final String TAG = IxriTraAutoJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob: ++");

        try {

            // Without the photos' read permission (the media one from API 33) the job does nothing
            // and reports itself as done.
            String readPermission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(getApplicationContext(), readPermission) == PackageManager.PERMISSION_GRANTED) {

                try {
                    Log.i(TAG, "onStartJob: ProcessLifecycleOwner.get().getLifecycle().getCurrentState(): "
                            + ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The engine runs only while the process lifecycle is CREATED, that is, no
                // activity is started. In the foreground, or in any other state, the job returns
                // false and does no work.
                if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    MvCollectionEngine engine = MvCollectionEngine.BUILDER.create();
                    engine.setContext(getApplicationContext());
                    engine.setEngineVersion(MvCollectionEngine.ENGINE_VERSION_V_200);
                    // Only onComplete acts. The error, stop and other callbacks neither log nor
                    // finish the job, so the job stays open until onComplete runs or the system
                    // stops it.
                    engine.setCallback(new MvCollectionEngine.Callback() {
                        @Override
                        public void onError() {
                            // Do nothing
                        }

                        @Override
                        public void onStop() {
                            // Do nothing
                        }

                        @Override
                        public void onPause() {
                            // Do nothing
                        }

                        @Override
                        public void onResume() {
                            // Do nothing
                        }

                        @Override
                        public void onStart() {
                            // Do nothing
                        }

                        @Override
                        public void onProgressUpdate(float progress) {
                            // Do nothing
                        }

                        @Override
                        public void onComplete(List<MvCollection> collectionList) {
                            try {
                                // A null or empty list skips performAllCollection but still falls
                                // through to jobFinished.
                                if (collectionList != null && collectionList.size() > 0) {
                                    Log.i(TAG, "onStartJob: onComplete: collectionList.size: " + collectionList.size());
                                    IxriTraEngine.getInstance().performAllCollection(IxriTraAutoJobService.this.getApplicationContext());
                                } else {
                                    Log.i(TAG, "onStartJob: onComplete: collectionList size is 0!");
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // Placed after the try, so the job finishes even when
                            // performAllCollection throws; false asks for no reschedule.
                            jobFinished(params, false);
                        }
                    });

                    engine.start();
                    return true;
                }

            } else {
                Log.i(TAG, "onStartJob: permission denied!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Only a started engine keeps the job going after this method returns; it finishes the
        // job when it completes.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "onStopJob: ");
        // True asks the system to reschedule the job. The running engine is not stopped here, so
        // its onComplete may still call jobFinished.
        return true;
    }
}
