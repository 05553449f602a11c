/*
 * AsyncTask that performs one run of the fast manual album story service off the main thread. It
 * opens the job log in the album story output folder, logs the job type, runs the service's
 * pipeline and then closes the log.
 */
package com.dranoto.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;

class EventEngineServiceFastManualAlbumStoryTask extends AsyncTask<Void, Void, Void> {
    final EventEngineServiceFastManualAlbumStory service;
    final String jobType;
    final Intent intent;

    EventEngineServiceFastManualAlbumStoryTask(
            final EventEngineServiceFastManualAlbumStory service,
            final String jobType, final Intent intent) {
        this.service = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(final Void... voids) {

        String logDirPath = AlbumStoryUtils.getOutputFile(service.getApplicationContext()).getAbsolutePath();
        JobLogger.start(logDirPath);
        JobLogger.log(EventEngineServiceFastManualAlbumStory.TAG,jobType);
        // This overload reads the service's saveExParams when the task runs, not when the task was
        // created.
        service.perform(jobType,intent);
        JobLogger.stop();
        return null;
    }
}
