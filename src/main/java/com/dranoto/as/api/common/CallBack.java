/*
 * Generic lifecycle listener whose progress, result and error types are bound to the api marker
 * interfaces.
 */
package com.dranoto.as.api.common;

public interface CallBack<P extends Progress,R extends Result,E extends Error> {
    void onStart();
    void onProgressUpdate(P progress);
    void onPause();
    void onResume();
    void onComplete(R result);
    void onError(E error);
}
