/*
 * Caches each photo's thumbnail at its thumb file path on a worker thread and downloads only those
 * not yet on disk. Each image is fetched from its URL, decoded and saved again as JPEG at quality
 * 90. The photos adapter is told to redraw after every photo, so thumbnails appear one by one.
 */
package ai.ixritra.aibooks.photopicker.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadThumbPhotoTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG ="DownloadThumbPhotoTask";
    private List<FBPhoto> photoList = new ArrayList<>();
    private FBPhotosAdapter adapter;
    private int completed = 0;

    public DownloadThumbPhotoTask(List<FBPhoto> photos, FBPhotosAdapter adapter) {
        // Copies the photos into the task's own list, so changes the caller makes to its list
        // later do not alter the loop.
        this.photoList.addAll(photos);
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "DownloadThumbPhotoTask: doInBackground "+photoList.size());
        for (FBPhoto fbPhoto : photoList) {
            if (!isCancelled()) {
                Log.i(TAG, "DownloadThumbPhotoTask:doInBackground: fbPhoto.id = " + fbPhoto.getId());
                //download thumb
                File mFile = new File(fbPhoto.getThumbFilePath());
                // An empty file counts as not cached and is fetched again.
                if (mFile.exists() && mFile.length() > 0) {
                    completed++;
                } else {
                    try {
                        URL url = new URL(fbPhoto.getThumbURL());
                        InputStream in = url.openStream();
                        Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // If decoding fails the result is null: no file is written, yet the photo
                        // still counts as completed. FBPhotosAdapter then shows a blank cell,
                        // because the file does not exist.
                        if (bmp != null) {
                            FileOutputStream out = new FileOutputStream(mFile);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        }
                        completed++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Deleting a partial file keeps FBPhotosAdapter from loading it, since
                        // that adapter shows any thumb file that exists.
                        if (mFile.exists()) mFile.delete();//corrupt thumb
                    }
                }
                // Published once for every photo, whether it was cached, fetched or failed.
                publishProgress();
            } else {
                Log.i(TAG,"DownloadThumbPhotoTask: Cancelled!");
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Log.i(TAG, "DownloadThumbPhotoTask: onProgressUpdate "+ completed);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i(TAG, "DownloadThumbPhotoTask: onPostExecute "+ completed);
        adapter.notifyDataSetChanged();
    }

}
