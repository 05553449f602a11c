// Stand-in for Play Core 1.x tasks (com.google.android.play:core is not served): a task that is
// already complete; listeners run on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The task is always already complete and has no getResult, isSuccessful or addOnCompleteListener,
 * which Play Core's Task has; only success and failure listeners exist.
 */
public class Task<ResultT> {
    private final ResultT result;
    private final Exception exception;

    Task(ResultT result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <R> Task<R> forResult(R result) {
        return new Task<>(result, null);
    }

    public static <R> Task<R> forException(Exception e) {
        return new Task<>(null, e);
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        if (exception == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<ResultT> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
