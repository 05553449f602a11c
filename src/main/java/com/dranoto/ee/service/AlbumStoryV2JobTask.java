/*
 * Runs one EventEngineServiceAlbumStoryV2 job on an AsyncTask background thread, opening a job log
 * at the album story output path around the service's perform call.
 */
package com.dranoto.ee.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;

class AlbumStoryV2JobTask extends AsyncTask<Void, Void, Void> {
    final EventEngineServiceAlbumStoryV2 service;
    final String jobType;
    final Intent intent;

    AlbumStoryV2JobTask(EventEngineServiceAlbumStoryV2 service, String jobType, Intent intent) {
        this.service = service;
        this.jobType = jobType;
        this.intent = intent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JobLogger.start(AlbumStoryUtils.getOutputFile(service.getApplicationContext()).getAbsolutePath());
        JobLogger.log(EventEngineServiceAlbumStoryV2.TAG, jobType);
        // perform reads the service's saveExParams at the moment it runs, not a value captured
        // when this task was built.
        service.perform(jobType, intent);
        JobLogger.stop();
        return null;
    }
}
