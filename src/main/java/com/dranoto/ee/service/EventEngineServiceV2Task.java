/*
 * AsyncTask that runs one full perform pass of EventEngineServiceV2 for the given job type on a
 * background thread, using the service's application context.
 */
package com.dranoto.ee.service;

import android.os.AsyncTask;

class EventEngineServiceV2Task extends AsyncTask<Void, Void, Void> {
    final EventEngineServiceV2 service;
    final String jobType;

    EventEngineServiceV2Task(
            final EventEngineServiceV2 service,
            final String jobType) {
        this.service = service;
        this.jobType = jobType;
    }

    @Override
    protected Void doInBackground(final Void... voids) {
        service.perform(service.getApplicationContext(), jobType);
        return null;
    }
}
