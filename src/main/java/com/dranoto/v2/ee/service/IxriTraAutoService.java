/*
 * Each start command checks that the app can read external storage and that the whole process is
 * in the background. If both hold, it runs the collection engine, and when the engine reports a
 * non-empty result it has IxriTraEngine process every collection. Permission denial only logs.
 * Every failure is caught and printed, and the service always asks to be restarted.
 */
package com.dranoto.v2.ee.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.util.List;

public class IxriTraAutoService extends Service {

    public final String TAG = "IxriTraAutoService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // The permission is checked by its literal name. Without read access, no engine is
            // built and the service only logs the denial.
            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE");
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // The state is logged inside its own try, so a failure while reading or logging it
                // does not stop the check below.
                try {
                    Log.i(TAG, "onStartCommand: ProcessLifecycleOwner.get().getLifecycle().getCurrentState(): " + ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The engine starts only when the process lifecycle is exactly CREATED, the state
                // ProcessLifecycleOwner reports once no activity is started. In any other state
                // this start command does nothing.
                if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
                    MvCollectionEngine mvCollectionEngine = MvCollectionEngine.BUILDER.create();
                    mvCollectionEngine.setContext(getApplicationContext());
                    // The engine is pinned to the V_200 version constant before the callback is
                    // set and start() is called.
                    mvCollectionEngine.setEngineVersion(MvCollectionEngine.ENGINE_VERSION_V_200);
                    mvCollectionEngine.setCallback(new MvCollectionEngine.Callback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgressUpdate(float v) {

                        }

                        @Override
                        public void onResume() {

                        }

                        @Override
                        public void onPause() {

                        }

                        @Override
                        public void onComplete(List<MvCollection> list) {
                            try {
                                if (list != null && list.size() > 0){
                                    Log.i(TAG, "onComplete: collectionList.size: " + list.size());
                                    IxriTraEngine.getInstance().performAllCollection(getApplicationContext());
                                }else{
                                    Log.i(TAG, "onComplete: collectionList size is 0!");
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onError() {

                        }
                    });
                    mvCollectionEngine.start();
                }
            } else {
                Log.i(TAG, "onStartCommand: permission denied!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // START_STICKY is returned on every path, including denial and failure.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
