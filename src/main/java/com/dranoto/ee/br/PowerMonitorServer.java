/*
 * Sticky service that keeps re-running the album story power check on a shared background thread
 * until the check stops asking for a recheck.
 */
package com.dranoto.ee.br;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class PowerMonitorServer extends Service
{
    /**
     * One handler thread per process, started in the static block, so checks run off the main
     * thread and every start command shares the same message queue.
     */
    private final static HandlerThread HANDLER_THREAD = new HandlerThread(PowerConnectionReceiverForAlbumStory.class.getSimpleName());
    private final static Handler HANDLER;
    static
    {
        HANDLER_THREAD.start();
        HANDLER = new Handler(HANDLER_THREAD.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start command replaces any pending check with one chain of checks every 5 minutes (300,000 ms).
        HANDLER.removeCallbacksAndMessages(null);
        HANDLER.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(PowerConnectionReceiverForAlbumStory.checkPowerAndPerform(getApplicationContext()))
                {
                    // Reposts this same runnable, so the chain continues only while the check
                    // returns true.
                    HANDLER.postDelayed(this, 5 * 60 * 1000);
                }
            }
        }, 5 * 60 * 1000);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and restarts the chain.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
