/*
 * Deprecated finder whose process does nothing, so its result stays whatever was set before.
 */
package com.dranoto.ee.service;

@Deprecated
public class InstantEventFinder extends EventFinder {
    private static final String TAG = "InstantEventFinder";

    private static final String KEY_INSTANT_EVENT_FINDER_INTERVALS = "instant.event.finder.intervals";

    @Override
    public void process() {
    }

}
