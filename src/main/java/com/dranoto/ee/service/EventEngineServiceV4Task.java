/*
 * An AsyncTask that calls EventEngineServiceV4's package-private perform for one job type, using
 * the service's saveExParams at call time. It starts the JobLogger in the video-story output
 * folder before the run and stops it afterwards.
 */
package com.dranoto.ee.service;

import android.os.AsyncTask;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.videostory.utils.VideoStoryUtils;

/**
 * Runs the event engine job in the background.
 */
class EventEngineServiceV4Task extends AsyncTask<Void, Void, Void> {
    final String jobType;
    final EventEngineServiceV4 outer;

    EventEngineServiceV4Task(final EventEngineServiceV4 outer, final String jobType) {
        this.outer = outer;
        this.jobType = jobType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        JobLogger.start(VideoStoryUtils.getOutputFolder().getAbsolutePath());
        JobLogger.log(EventEngineServiceV4.TAG, jobType);
        outer.perform(outer.getApplicationContext(), jobType);
        JobLogger.stop();
        return null;
    }
}
