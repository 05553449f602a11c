package com.dranoto.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;

/**
 * Runs the service's perform process in the background.
 */
class PerformTask extends AsyncTask<Void, Void, Void> {

    final EventEngineServiceEventsOnly service;
    final java.lang.String jobType;
    final Intent intent;

    PerformTask(EventEngineServiceEventsOnly service, String jobType, Intent intent) {
        this.service = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    /**
     * Same sequence as the service's own posted runnable: open the job log in the output folder,
     * run perform, close the log. perform is package-private, so this task must stay in this
     * package.
     */
    @Override protected Void doInBackground(Void... params) {
        JobLogger.start(AlbumStoryUtils.getOutputFile(service.getApplicationContext()).getAbsolutePath());
        JobLogger.log(EventEngineServiceEventsOnly.TAG, jobType);
        service.perform(jobType, intent);
        JobLogger.stop();
        return null;
    }
}
