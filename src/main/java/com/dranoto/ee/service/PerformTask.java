package com.dranoto.ee.service;

import android.os.AsyncTask;

/**
 * Runs perform off the main thread for one job type, holding a strong reference to the service.
 */
class PerformTask extends AsyncTask<Void, Void, Void> {

    final EventEngineService service;
    final String jobType;

    PerformTask(final EventEngineService service, final String jobType) {
        this.service = service;
        this.jobType = jobType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        service.perform(service.getApplicationContext(), jobType);
        return null;
    }
}
