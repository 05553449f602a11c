/*
 * An AsyncTask that runs EventEngineServiceV3's package-private perform for one job type on its
 * background thread. It wraps the run with JobLogger start and stop, and the run uses the
 * service's saveExParams value at that moment.
 */
package com.dranoto.ee.service;

import android.os.AsyncTask;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.videostory.utils.VideoStoryUtils;

class EventEngineServiceV3Task extends AsyncTask<Void, Void, Void> {
    final String jobType;

    final EventEngineServiceV3 outer;

    EventEngineServiceV3Task(final EventEngineServiceV3 outer, final String jobType) {
        this.outer = outer;
        this.jobType = jobType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        JobLogger.start(VideoStoryUtils.getOutputFolder().getAbsolutePath());
        JobLogger.log(EventEngineServiceV3.TAG, jobType);
        outer.perform(outer.getApplicationContext(), jobType);
        JobLogger.stop();
        return null;
    }
}
