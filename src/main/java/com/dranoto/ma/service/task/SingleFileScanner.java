/*
 * Runs one analysis task per file and records its progress in MediaAnalyzer statuses. run checks
 * needToRun, marks the status ON_PROGRESS, posts the work to a named thread through ThreadFactory
 * and waits for it, then marks it COMPLETED. The work is the subclass's scan, or the push and
 * afterRunOnService hooks when the task was built with runOnService set. Subclasses supply the
 * thread name, the analyzer fields stamped on every status, the media types they accept and the
 * scan itself.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.content.Intent;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.LockRunnable;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.ixritra.Log;

public abstract class SingleFileScanner implements Runnable {
    private static final String TAG = SingleFileScanner.class.getSimpleName();
    private String filePath = null;
    private Context context = null;
    private boolean runOnService = false;

    public SingleFileScanner(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    public SingleFileScanner(Context context, String filePath, boolean runOnService) {
        this.context = context;
        this.filePath = filePath;
        this.runOnService = runOnService;
    }

    public Context getContext() {
        return context;
    }

    public String getFilePath() {
        return filePath;
    }

    protected void updateOnProgressStatus() {
        MediaAnalyzer.Status status = this.getStatusObject();
        status.setTaskStatus(MediaAnalyzer.TaskStatus.ON_PROGRESS);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
    }

    protected void updateCompletedStatus() {
        MediaAnalyzer.Status status = this.getStatusObject();
        status.setTaskStatus(MediaAnalyzer.TaskStatus.COMPLETED);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
    }

    public void updateNewStatus() {
        MediaAnalyzer.Status status = this.getStatusObject();
        status.setTaskStatus(MediaAnalyzer.TaskStatus.NEW);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
    }

    /**
     * Builds a new Status from the file path on every call and lets the subclass stamp its
     * analyzer name, version and extra, so needToRun and all three update methods describe the
     * same file and analyzer.
     */
    protected MediaAnalyzer.Status getStatusObject() {
        MediaAnalyzer.Status status = MediaAnalyzer.createFromFile(filePath);
        setAnalyzerInfo(status);
        return status;
    }

    public boolean needToRun() {
        return MediaAnalyzer.Statuses.needToRun(context, getStatusObject());
    }

    @Override
    public final void run() {
        // Any failure, including one thrown by the status calls, ends in the outer catch, and the
        // elapsed time is logged either way.
        long startTime = System.currentTimeMillis();
        try {
            if (needToRun()) {
                updateOnProgressStatus();
                // the work runs on its own thread; wait for it, bounded by getMaxWaitTime()
                final String threadName = getThreadName() + System.currentTimeMillis();
                LockRunnable<Void> runnable = new LockRunnable<Void>() {
                    @Override
                    protected Void execute() {
                        try {
                            if (!runOnService) {
                                long scanStartTime = System.currentTimeMillis();
                                Log.d(TAG, "execute: " + SingleFileScanner.this.getClass().getSimpleName()
                                        + "::scan + " + getFilePath());
                                scan();
                                Log.d(TAG, "execute: " + SingleFileScanner.this.getClass().getSimpleName()
                                        + "::scan - " + (System.currentTimeMillis() - scanStartTime));
                            } else {
                                push();
                                afterRunOnService();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            ThreadFactory.quit(threadName);
                        }
                        return null;
                    }
                };
                ThreadFactory.post(threadName, runnable);
                long maxWaitTime = getMaxWaitTime();
                if (maxWaitTime > 0) {
                    runnable.get(maxWaitTime);
                    // Once the bounded wait returns, the named thread is interrupted in case the
                    // work is still running.
                    ThreadFactory.interrupt(threadName);
                } else {
                    runnable.get();
                }
                updateCompletedStatus();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d(TAG, "run: " + this + " " + (System.currentTimeMillis() - startTime));
    }

    protected void push() {
    }

    public boolean isRunOnService() {
        return runOnService;
    }

    protected void afterRunOnService() {

    }

    /**
     * Returns a new empty Intent unless a subclass overrides it.
     */
    protected Intent getIntentForTaskRunningService() {
        Intent i = new Intent();
        return i;
    }

    protected abstract String getThreadName();

    public abstract boolean isSupported(MediaDescriptorDatabase.MediaType mediaType);

    protected abstract void setAnalyzerInfo(MediaAnalyzer.Status status);

    protected abstract void scan();

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes. Because the value is positive, run always
     * takes the bounded wait.
     */
    private long getMaxWaitTime() {
        return 5 * 60 * 1000;
    }
}
