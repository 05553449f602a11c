/*
 * Walks the device MediaStore for the chosen media types and runs ScanMedia on every file found,
 * tracking progress in one MediaAnalyzer status row. run() sets that row to NEW and then
 * ON_PROGRESS, calls addMedias once per type, posts a CleanMediaDescriptorDatabase task to the
 * named thread, and finally sets COMPLETED, or NEW if any type threw. Image rows are filtered by
 * MIME type; video and audio rows pass unfiltered.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;

import java.util.Arrays;
import java.util.List;

public class AddToMediaDescriptorDatabase implements Runnable {

    private static final String TAG = "AddToMediaDescriptorDatabase";

    /**
     * Only image rows with one of these MIME types are handed to ScanMedia.
     */
    private static final String[] SUPPORTED_MIME_TYPE_LIST = new String[] {
            "image/jpeg"
    };

    /**
     * Written into every status row by setAnalyzerInfo.
     */
    public static final String ANALYZER_NAME = "add.media";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "";

    private Context context;
    /**
     * Defaults to all three types. The second constructor or setMediaTypes replaces it, and it
     * must be set before run().
     */
    private MediaDescriptorDatabase.MediaType[] mediaTypes = new MediaDescriptorDatabase.MediaType[] {
            MediaDescriptorDatabase.MediaType.IMAGE,
            MediaDescriptorDatabase.MediaType.VIDEO,
            MediaDescriptorDatabase.MediaType.AUDIO
    };

    /**
     * Used only to choose the thread that the cleanup task is posted to.
     */
    private String threadName;

    public AddToMediaDescriptorDatabase(Context context, String threadName) {
        this.context = context;
        this.threadName = threadName;
    }

    public AddToMediaDescriptorDatabase(Context context, String threadName, MediaDescriptorDatabase.MediaType[] mediaTypes) {
        this.context = context;
        this.threadName = threadName;
        this.mediaTypes = mediaTypes;
    }

    @Override
    public void run() {

        // The status row is keyed by the fixed name "all.files" and moves through NEW, ON_PROGRESS
        // and COMPLETED within one run, or back to NEW when a type failed.
        updateNewStatue(this.context, "all.files");

        updateOnProgressStatus(this.context, "all.files");

        // A failed type does not stop the types after it.
        boolean completed = true;
        for (MediaDescriptorDatabase.MediaType mediaType : mediaTypes) {
            try {
                switch (mediaType) {
                    case IMAGE: {
                        // Images are ordered by DATE_TAKEN while audio uses DATE_ADDED.
                        addMedias(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATE_TAKEN, MediaDescriptorDatabase.MediaType.IMAGE, SUPPORTED_MIME_TYPE_LIST);
                        break;
                    }
                    case VIDEO: {
                        addMedias(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATE_TAKEN, MediaDescriptorDatabase.MediaType.VIDEO, null);
                        break;
                    }
                    case AUDIO: {
                        addMedias(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATE_ADDED, MediaDescriptorDatabase.MediaType.AUDIO, null);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                completed = false;
            }
        }

        // Posted whether or not every type succeeded, and before the final status is written.
        ThreadFactory.post(this.threadName, new CleanMediaDescriptorDatabase(this.context));

        if (completed) {
            updateCompletedStatus(this.context, "all.files");
        } else {
            updateNewStatue(this.context, "all.files");
        }
    }

    private void addMedias(Uri mediaContentUri, String sortBy, MediaDescriptorDatabase.MediaType mediaType, String[] supportedMimeTypeList) {
        // No selection is given, so every row under the content URI is read, newest first by the
        // sortBy column.
        Cursor cursor = context.getContentResolver().query(mediaContentUri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, sortBy}, null, null, sortBy + " DESC");
        if(cursor != null) {
            try {
            // An empty cursor makes moveToFirst return false, and nothing is scanned.
            if(cursor.moveToFirst()) {
                do {
                    cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

                    if(supportedMimeTypeList != null) {
                        List<String> list = Arrays.asList(supportedMimeTypeList);
                        // A null MIME type never matches, so such image rows are skipped.
                        if(list.contains(mimeType)) {
                            // ScanMedia runs synchronously on this thread, so if one file throws,
                            // the remaining rows of this type are abandoned and run() records the
                            // run as incomplete.
                            new ScanMedia(this.context, filePath, mediaType).run();
                        }
                    } else {
                        new ScanMedia(this.context, filePath, mediaType).run();
                    }
                } while(cursor.moveToNext());
            }
            } finally {
                // Closed even when a ScanMedia call throws.
                cursor.close();
            }
        }

    }

    /**
     * Each status helper builds a fresh Status through getStatusObject and relies on
     * insertOrUpdate to overwrite the row for filePath.
     */
    public static void updateNewStatue(Context context, String filePath) {
        MediaAnalyzer.Status status = getStatusObject(filePath);

        status.setTaskStatus(MediaAnalyzer.TaskStatus.NEW);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
    }

    private static void updateOnProgressStatus(Context context, String filePath) {
        MediaAnalyzer.Status status = getStatusObject(filePath);

        status.setTaskStatus(MediaAnalyzer.TaskStatus.ON_PROGRESS);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
    }

    private static MediaAnalyzer.Status getStatusObject(String filePath) {
        MediaAnalyzer.Status status = MediaAnalyzer.createFromFile(filePath);

        setAnalyzerInfo(status);

        return status;
    }

    private static void updateCompletedStatus(Context context, String filePath) {
        MediaAnalyzer.Status status = getStatusObject(filePath);

        status.setTaskStatus(MediaAnalyzer.TaskStatus.COMPLETED);
        MediaAnalyzer.Statuses.insertOrUpdate(context, status);
    }

    private static void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    /**
     * Returns this so it can be chained. It only affects run() calls made afterwards.
     */
    public AddToMediaDescriptorDatabase setMediaTypes(MediaDescriptorDatabase.MediaType[] mediaTypes) {
        this.mediaTypes = mediaTypes;
        return this;
    }

}
