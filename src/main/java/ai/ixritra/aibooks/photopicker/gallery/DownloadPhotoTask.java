/*
 * Downloads full-size photos to each photo's local media path on a background thread and reports
 * progress to the listener as a percentage. A photo whose file already exists with content counts
 * as done without any network call. Dropbox photos are streamed byte for byte through the shared
 * Dropbox client. Other providers are fetched from their media URL, decoded, re-encoded as JPEG
 * and stamped with an EXIF date from the photo. A failed photo has its file deleted and is left
 * out of the completed count.
 */
package ai.ixritra.aibooks.photopicker.gallery;

import ai.ixritra.aibooks.photopicker.dropbox.DropboxClientFactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadPhotoTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DownloadPhotoTask";
    /**
     * Copy of the caller's list, and its size is the divisor for the percentage. An empty list
     * runs no loop iteration, so nothing is published and no division by zero can occur.
     */
    private List<GalleryPhoto> photoList = new ArrayList<>();
    /**
     * Counts photos already present or written so far. It is incremented on the background thread
     * and read when onProgressUpdate later runs on the main thread.
     */
    private int completed = 0;
    private OnProgressListener onProgressListener;
    /**
     * Layout for the EXIF DateTime attribute, which uses colons in the date part.
     */
    private SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    public DownloadPhotoTask(List<GalleryPhoto> photoList, OnProgressListener onProgressListener) {
        this.photoList.addAll(photoList);
        this.onProgressListener = onProgressListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "DownloadPhotoTask: doInBackground " + photoList.size());

        for (GalleryPhoto photo : photoList) {
            if (isCancelled()) {
                break;
            }

            File file = new File(photo.getMediaPath());

            Log.i(TAG, "DownloadPhotoTask:doInBackground: file = " + file.getAbsolutePath() + " exists = " + file.exists());

            // A zero-length file is treated as missing and fetched again.
            if (file.exists() && file.length() > 0) {
                completed++;
            } else {
                try {
                    if (photo.getProvider() == GalleryPhoto.Provider.DROP_BOX) {
                        DbxClientV2 dbxClient = DropboxClientFactory.getClient();

                        // Download the file.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            // The output file is opened before the download starts, so a failed
                            // transfer leaves a partial file that the catch block deletes.
                            dbxClient.files().download(photo.getPathLower(), photo.getRevision()).download(fileOutputStream);
                        }
                        Log.i(TAG, "DownloadPhotoTask: doInBackground dropbox file = " + photo.getPathLower() + " downloaded = " + file.exists());
                    } else {
                        URL url = new URL(photo.getMediaUrl());
                        Bitmap photoBitmap;
                        try (InputStream inputStream = FirebasePerfUrlConnection.openStream(url)) {
                            photoBitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        // decodeStream returns null for data it cannot decode. That case becomes
                        // an IOException so the same cleanup runs.
                        if (photoBitmap != null) {
                            Log.i(TAG, "DownloadPhotoTask: doInBackground bitmap = " + photoBitmap.getWidth() + " x " + photoBitmap.getHeight());

                            // Save image to storage
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            // Re-encoding at quality 90 writes only pixels, so the capture date is
                            // written back as EXIF afterwards, once the stream has been closed.
                            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                            fileOutputStream.close();

                            // Save EXIF data
                            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, simpleDateTimeFormat.format(photo.getFullTimestamp()));
                            exifInterface.saveAttributes();

                            Log.i(TAG, "DownloadPhotoTask: doInBackground EXIF data saved");
                            Log.i(TAG, "DownloadPhotoTask: doInBackground EXIF dateTime = " + exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
                        } else {
                            throw new IOException("Could not decode image");
                        }
                    }

                    // Reached only after the photo's file has been written.
                    completed++;
                } catch (DbxException | IOException e) {
                    // A failed photo does not count as completed. Its file is removed so the
                    // exists-and-non-empty check retries it on a later run. Only Dropbox and I/O
                    // exceptions are caught here.
                    Log.i(TAG, "DownloadPhotoTask:doInBackground: error = " + e.getMessage());
                    e.printStackTrace();
                    file.delete();
                }
            }

            // Progress is published once per photo, whether it was skipped, downloaded or failed.
            publishProgress();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i(TAG, "DownloadPhotoTask: onPostExecute " + completed);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Log.i(TAG, "DownloadPhotoTask: onProgressUpdate " + completed);
        // The percentage uses integer division: with 3 of 8 done, 300 / 8 = 37. Failed photos
        // never add to completed, so the last value can stay below 100.
        onProgressListener.onProgressUpdate(completed * 100 / photoList.size());
    }

    public interface OnProgressListener {
        void onProgressUpdate(int progress);
    }
}
