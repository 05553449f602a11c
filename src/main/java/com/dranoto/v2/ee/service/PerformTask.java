/*
 * AsyncTask that runs the service's perform in its background method, between JobLogger start on
 * the AlbumStoryUtils output file and JobLogger stop, as the Runnable in performInBackground does;
 * it stores the service, job type and intent only to pass them on.
 */
package com.dranoto.v2.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;

class PerformTask extends AsyncTask<Void, Void, Void> {
    final EventEngineServiceEventsOnlyV4 service;
    final String jobType;
    final Intent intent;

    PerformTask(final EventEngineServiceEventsOnlyV4 service,
                final String jobType,
                final Intent intent) {
        super();

        this.service = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JobLogger.start(AlbumStoryUtils.getOutputFile(service.getApplicationContext()).getAbsolutePath());
        JobLogger.log(EventEngineServiceEventsOnlyV4.TAG, jobType);

        service.perform(jobType, intent);

        JobLogger.stop();

        return null;
    }
}
