/*
 * Runs one face job through AsyncTask's background thread. It holds the service, job type and
 * intent it was built with, and calls the service's perform() between JobLogger start and stop.
 */
package com.dranoto.v2.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;

class FacesJobTask extends AsyncTask<Void, Void, Void> {
    final FaceEventsService service;
    final String jobType;
    final Intent intent;

    FacesJobTask(FaceEventsService service, String jobType, Intent intent) {
        super();
        this.service = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The log path comes from the service's application context.
        JobLogger.start(AlbumStoryUtils.getOutputFile(service.getApplicationContext()).getAbsolutePath());

        JobLogger.log(FaceEventsService.TAG, jobType);
        service.perform(jobType, intent);

        JobLogger.stop();
        return null;
    }
}
