/*
 * Receives each found event, the final event list, or an error.
 */
package com.dranoto.mediaevents;

import java.util.List;

public interface MediaEventsCallback {

    void onComplete(List<MediaEvent> mediaEventsList);
    void onError(String msg);
    void onFoundNewEvent(MediaEvent event);
}
