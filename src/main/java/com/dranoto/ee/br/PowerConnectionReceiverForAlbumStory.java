/*
 * Decides, on each power broadcast and on each timed recheck, whether to start the album engine.
 * On AC charge above level 60 it starts the engine, and off AC it stops video story services.
 * While charging at 60 or below it reports that the check should repeat, and onReceive then starts
 * PowerMonitorServer, which calls checkPowerAndPerform every five minutes until it returns false.
 */
package com.dranoto.ee.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dranoto.common.power.utils.PowerUtils;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.videostory.utils.VideoStoryUtils;

public class PowerConnectionReceiverForAlbumStory extends BroadcastReceiver
{
    private static final String TAG = PowerConnectionReceiverForAlbumStory.class.getSimpleName();
    public static final String JOB_TYPE = "POWER_STATE";

    private static final int MAX_NUMBER_VIDEO_PER_INTERVAL = 5;
    private static final long MAX_NUMBER_CHECK_INTERVAL  = 24 * 60 * 60 * 1000; //One day in milliseconds

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (checkPowerAndPerform(context))
        {
            // Reached only while charging at level 60 or below; the service keeps polling until
            // the level passes 60 or charging stops.
            context.startService(new Intent(context, PowerMonitorServer.class));
        }
    }

    /**
     * Returns true while charging with a level not above 60, i.e. when the power state should be checked again later.
     */
    public static boolean checkPowerAndPerform(final Context context)
    {
        boolean ret = true;

        PowerUtils.PowerStatus powerStatus = PowerUtils.getPowerStatus(context);
        // Shows a short toast on every call, including the timed rechecks run from the service.
        Toast.makeText(context,powerStatus.toString(),Toast.LENGTH_SHORT).show();

        Log.i(TAG, "::onReceive: powerStatus.toString(): " + powerStatus.toString());

        if (powerStatus.isAcCharge())
        {
            Log.d(TAG, "onReceive: powerStatus.isAcCharge() == true");

            if (powerStatus.getLevel() > 60)
            {
                // Returning false ends the recheck chain once the engine has been started.
                ret = false;
                EventEngine.startAlbumEngine(context, EngineUtils.getSpecialCaseProcessorSaveExParams(context), JOB_TYPE);

            }
        }
        else
        {
            ret = false;
            Log.d(TAG, "onReceive: powerStatus.isAcCharge() == false");
            VideoStoryUtils.killAllServices(context);
        }

        return ret;
    }


}
