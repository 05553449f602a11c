/*
 * Reacts to power broadcasts by reading the current power status. On AC charge with a level above
 * 10 it fills the media descriptor database. If video stories are also enabled and fewer than five
 * POWER_STATE jobs were found in the last day, it asks the event engine to check the scanner and
 * notify. Off AC it stops all video story services.
 */
package com.dranoto.ee.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranoto.common.power.utils.PowerUtils;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.videostory.VideoStorySettings;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.util.List;

public class PowerConnectionReceiver extends BroadcastReceiver
{
    private static final String TAG = PowerConnectionReceiver.class.getSimpleName();
    /**
     * Job type both counted here and passed to the event engine; the album story receiver passes
     * the same string to the event engine.
     */
    public static final String JOB_TYPE = "POWER_STATE";

    private static final int MAX_NUMBER_VIDEO_PER_INTERVAL = 5;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, small enough for the int arithmetic before widening to
     * long.
     */
    private static final long MAX_NUMBER_CHECK_INTERVAL  = 24 * 60 * 60 * 1000; //One day in milliseconds

    @Override
    public void onReceive(Context context, Intent intent)
    {
        PowerUtils.PowerStatus powerStatus = PowerUtils.getPowerStatus(context);

        Log.i(TAG, "::onReceive: powerStatus.toString(): " + powerStatus.toString());

        if (powerStatus.isAcCharge())
        {
            Log.d(TAG, "onReceive: powerStatus.isAcCharge() == true");

            if (powerStatus.getLevel() > 10)
            {
                MediaAnalyzer.populateMediaDescriptorDatabase(context);

                if (VideoStorySettings.getCurrentSettings(context).isEnabled())
                {
                    // Limit how many jobs of this type are started within the check interval
                    List<EventEngine.Job> list = EventEngine.Jobs.queryForTypeAfter(context, JOB_TYPE, System.currentTimeMillis() - MAX_NUMBER_CHECK_INTERVAL);
                    Log.d(TAG, "onReceive: " + list);

                    // With four matching jobs since one day ago the check runs; with five it is
                    // skipped until older jobs leave the window.
                    if (list.size() < MAX_NUMBER_VIDEO_PER_INTERVAL)
                    {
                        EventEngine.checkScannerStatusAndNotify(context, EngineUtils.getSpecialCaseProcessorSaveExParams(context), JOB_TYPE);
                    }
                }
            }
        }
        else
        {
            Log.d(TAG, "onReceive: powerStatus.isAcCharge() == false");
            // Losing AC power stops video story work whatever the battery level.
            VideoStoryUtils.killAllServices(context);
        }
    }
}
