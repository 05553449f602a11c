package com.dranoto.v2.ee.br;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Rechecks the power status every five minutes for as long as
 * {@link PowerConnectionReceiverForAlbumStory#checkPowerAndPerform} asks to keep monitoring.
 */
public class PowerMonitorServer extends Service {

    /**
     * One looper thread per process, shared by every start of this service.
     */
    private static final HandlerThread HANDLER_THREAD = new HandlerThread(PowerConnectionReceiverForAlbumStory.class.getSimpleName());
    private static final Handler HANDLER;

    static {
        HANDLER_THREAD.start();
        HANDLER = new Handler(HANDLER_THREAD.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each onStartCommand replaces any pending check with one 300000 ms (five minute) chain.
        HANDLER.removeCallbacksAndMessages(null);
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                 if (PowerConnectionReceiverForAlbumStory.checkPowerAndPerform(getApplicationContext())) {
                     HANDLER.postDelayed(this, 300000L);
                }
            }
        }, 300000L);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
