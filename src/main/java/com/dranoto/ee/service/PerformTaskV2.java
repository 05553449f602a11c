/*
 * Runs EventEngineServiceEventsOnlyV2.perform off the main thread as an AsyncTask, opening the job
 * log in the album story output folder and logging the job type under the service's tag before the
 * run. It closes the log after the run.
 */
package com.dranoto.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;

/**
 * Runs the service's perform process in the background.
 */
class PerformTaskV2 extends AsyncTask<Void, Void, Void> {

    final EventEngineServiceEventsOnlyV2 service;
    final java.lang.String jobType;
    final Intent intent;

    PerformTaskV2(EventEngineServiceEventsOnlyV2 service, String jobType, Intent intent) {
        this.service = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JobLogger.start(AlbumStoryUtils.getOutputFile(service.getApplicationContext()).getAbsolutePath());
        JobLogger.log(EventEngineServiceEventsOnlyV2.TAG, jobType);
        // perform is package-private and final, which is why this task sits in the service's
        // package.
        service.perform(jobType, intent);
        JobLogger.stop();
        return null;
    }
}
