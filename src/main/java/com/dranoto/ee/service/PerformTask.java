package com.dranoto.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;

/**
 * Runs perform off the main thread for one job type, holding a strong reference to the service.
 */
class PerformTask extends AsyncTask<Void, Void, Void> {

    final EventEngineService service;
    final EventEngineServiceEventsOnly eventsOnlyService;
    final String jobType;
    final Intent intent;

    PerformTask(final EventEngineService service, final String jobType) {
        this.service = service;
        this.eventsOnlyService = null;
        this.jobType = jobType;
        this.intent = null;
    }

    PerformTask(EventEngineServiceEventsOnly service, String jobType, Intent intent) {
        this.service = null;
        this.eventsOnlyService = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    /**
     * For EventEngineServiceEventsOnly, the same sequence as the service's own posted runnable: open the job
     * log in the output folder, run perform, close the log. perform is package-private, so this task must
     * stay in this package.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        if (eventsOnlyService == null) {
            service.perform(service.getApplicationContext(), jobType);
            return null;
        }
        JobLogger.start(AlbumStoryUtils.getOutputFile(eventsOnlyService.getApplicationContext()).getAbsolutePath());
        JobLogger.log(EventEngineServiceEventsOnly.TAG, jobType);
        eventsOnlyService.perform(jobType, intent);
        JobLogger.stop();
        return null;
    }
}
