// Stand-in for Cloud Storage for Firebase's upload (firebase-storage is not served): copies the
// file into the local bucket folder on a background thread and reports progress once done.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(final File from, final File to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    to.getParentFile().mkdirs();
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    final TaskSnapshot snapshot = new TaskSnapshot(to.length());
                    // Progress is reported once, after the whole copy, with transferred and total
                    // bytes equal, whereas Firebase Storage reports progress repeatedly while the
                    // upload runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnProgressListener<? super TaskSnapshot> l : progressListeners) {
                                l.onProgress(snapshot);
                            }
                            source.setResult(snapshot);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    source.setException(e);
                }
            }
        }, "UploadTask").start();
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public static class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }

    @Override public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> l) { source.getTask().addOnCompleteListener(l); return this; }
    @Override public UploadTask addOnFailureListener(OnFailureListener l) { source.getTask().addOnFailureListener(l); return this; }
    @Override public UploadTask addOnFailureListener(Activity a, OnFailureListener l) { source.getTask().addOnFailureListener(a, l); return this; }
    @Override public UploadTask addOnFailureListener(Executor e, OnFailureListener l) { source.getTask().addOnFailureListener(e, l); return this; }
    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { source.getTask().addOnSuccessListener(l); return this; }
    @Override public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { source.getTask().addOnSuccessListener(a, l); return this; }
    @Override public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { source.getTask().addOnSuccessListener(e, l); return this; }
    @Override public Exception getException() { return source.getTask().getException(); }
    @Override public TaskSnapshot getResult() { return source.getTask().getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> c) throws X { return source.getTask().getResult(c); }
    /**
     * Always false, since this task has no cancel or pause, unlike Firebase Storage's StorageTask,
     * which can be cancelled.
     */
    @Override public boolean isCanceled() { return false; }
    @Override public boolean isComplete() { return source.getTask().isComplete(); }
    @Override public boolean isSuccessful() { return source.getTask().isSuccessful(); }
}
