/*
 * Runs the service's job on an AsyncTask background thread, following the same steps as
 * performInBackground: open the job log at the album story output file, record the job type, call
 * perform, then stop the log.
 */
package com.dranoto.v2.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;

class PerformJobTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held so doInBackground can reach the application context and the package-private perform
     * method.
     */
    final EventEngineServiceEventsOnlyV3 service;
    final String jobType;
    final Intent intent;

    PerformJobTask(final EventEngineServiceEventsOnlyV3 service, final String jobType, final Intent intent) {
        this.service = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        com.dranoto.common.log.utils.JobLogger.start(AlbumStoryUtils.getOutputFile(service.getApplicationContext()).getAbsolutePath());
        com.dranoto.common.log.utils.JobLogger.log(EventEngineServiceEventsOnlyV3.TAG, jobType);
        service.perform(jobType, intent);
        com.dranoto.common.log.utils.JobLogger.stop();
        return null;
    }
}
