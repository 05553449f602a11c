/*
 * Clusters JPEG photos found through the MediaStore image table whose paths lie under a DCIM
 * folder, without using the stored media descriptors. addMedias turns each matching row into a
 * MediaItem carrying its path, date taken and GPS position. process then passes the collected list
 * to the clustering engine. Any failure is printed and swallowed, and the component's output stays
 * null.
 */
package com.dranoto.ee.service.component;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.ee.EventEngine;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;

public class ClusterBuilderComponentForAlbumStoryEventsOnly extends AbstractMediaEventComponent {

    private static final String TAG = ClusterBuilderComponentForAlbumStoryEventsOnly.class.getSimpleName();

    @Override
    public void process(Component.ProcessHandler processHandler, Component.OnProcessUpdateListener onProcessUpdateListener) {
        setOutput(null);
        updateStatus(EventEngine.JobStatus.CLUSTER_BUILDER_PROCESS);

        try {
            MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine(getParamsMap().getContext());

            final ArrayList<MediaItem> inputMediaItemArray = new ArrayList<>();
            // Only image/jpeg rows from external image storage are collected, and the list is
            // filled in place.
            addMedias(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaDescriptorDatabase.MediaType.IMAGE, new String[] {"image/jpeg"}, inputMediaItemArray);

            mediaClusteringEngine.clusterMediaItems(inputMediaItemArray);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Appends to inputMediaItemArray rather than returning a list, so several calls can add to one
     * shared input.
     */
    private void addMedias(final Uri uri, final MediaDescriptorDatabase.MediaType mediaType, final String[] mimeTypeList, final ArrayList<MediaItem> inputMediaItemArray) {
        final long startTime = System.currentTimeMillis();

        // The projection names exactly the columns read below; rows arrive newest first by date
        // taken.
        Cursor cursor = getContext().getContentResolver().query(uri,
                new String[] {
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.LATITUDE,
                        MediaStore.Images.Media.LONGITUDE
                }, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        // A null cursor adds nothing; otherwise the finally block closes the cursor even if
        // reading a row throws.
        if (cursor != null) {
            try {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    long dateMs = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                    double gpsLatitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
                    double gpsLongitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));

                    // A null mimeTypeList accepts every type, and rows without a path are skipped.
                    // The DCIM test is a case-insensitive substring match on the directory name.
                    if ((mimeTypeList == null || Arrays.asList(mimeTypeList).contains(mimeType)) && filePath != null && filePath.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.setFilePath(filePath);
                        // DATE_TAKEN goes in unchanged as the timestamp the engine clusters by.
                        mediaItem.setTimestamp(dateMs);
                        mediaItem.setLatitude(gpsLatitude);
                        mediaItem.setLongitude(gpsLongitude);
                        // Duration is set to 0 since only still images are collected here.
                        mediaItem.setDuration(0);
                        inputMediaItemArray.add(mediaItem);
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }
        }

        final long endTime = System.currentTimeMillis();
        // Logs how many milliseconds the query and filtering took.
        Log.d(TAG, "addMedias: " + (endTime - startTime));
    }
}
