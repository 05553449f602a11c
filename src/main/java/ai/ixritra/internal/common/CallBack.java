/*
 * Listener contract, typed by progress, result and error kinds, with start, progress, completion,
 * error, pause and resume hooks.
 */
package ai.ixritra.internal.common;

public interface CallBack<P extends Progress, R extends Result, E extends Error> {

    void onStart();

    void onProgressUpdate(P progress);

    void onComplete(R result);

    void onError(E error);

    void onPause();

    void onResume();

}
