/*
 * Fetches thumbnails to each photo's thumb path on a background thread. For Instagram photos it
 * also derives width, height and layout category from the thumbnail's pixel size. An existing
 * non-empty file is reused, and only its bounds are read. Otherwise the thumb URL is decoded, with
 * Instagram images downsampled by 4, and saved as JPEG. In both paths width and height are
 * multiplied by 4 to match that downsampling. Each photo publishes the count of photos processed
 * before it, so the listener sees 0, 1, 2 and so on.
 */
package ai.ixritra.aibooks.photopicker.gallery;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadThumbTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DownloadThumbTask";
    private List<GalleryPhoto> photoList = new ArrayList<>();
    /**
     * Counts every photo handled, including failures, and is raised only after publishing. For
     * three photos the listener therefore receives 0, 1 and 2.
     */
    private int completed = 0;
    /**
     * Holds the count as it was at each publishProgress call, because onProgressUpdate runs later
     * on the main thread while completed keeps changing. The queue is concurrent because adds
     * happen on the background thread and polls on the main thread. One add per publish keeps a
     * value waiting for each poll.
     */
    private final Queue<Integer> publishedCounts = new ConcurrentLinkedQueue<>();
    private OnProgressListener onProgressListener;

    public DownloadThumbTask(List<GalleryPhoto> photoList, OnProgressListener onProgressListener) {
        this.photoList.addAll(photoList);
        this.onProgressListener = onProgressListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "doInBackground " + photoList.size());

        for (GalleryPhoto photo : photoList) {
            if (isCancelled()) {
                break;
            }

            File file = new File(photo.getThumbPath());

            Log.i(TAG, "doInBackground: file = " + file.getAbsolutePath() + " exists = " + file.exists());

            if (file.exists() && file.length() > 0) {
                // Check bitmap dimensions and convert category according to width & height of the bitmap
                if (photo.getProvider() == GalleryPhoto.Provider.INSTAGRAM) {
                    BitmapFactory.Options bitBmpOptions = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    bitBmpOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(),bitBmpOptions);
                    int width = bitBmpOptions.outWidth;
                    int height = bitBmpOptions.outHeight;

                    Log.i(TAG, "doInBackground: bitmap = " + width + " x " + height);

                    // Multiplying by 4 matches the inSampleSize of 4 this task applies before
                    // saving Instagram thumbnails. For example, a 270 x 270 file gives 1080 x
                    // 1080.
                    photo.setWidth(width * 4);
                    photo.setHeight(height * 4);

                    // Equal sides give SQUARE, and width at least twice height gives PANORAMA
                    // (e.g. 200 x 100). Otherwise a wider image gives WIDE (150 x 100) and the
                    // rest give TALL (100 x 150). The PANORAMA test has to come before the plain
                    // width > height test, or panoramas would become WIDE.
                    if (width == height) {
                        photo.setCategory(MediaPicker.Category.SQUARE);
                    } else if (width >= height * 2) {
                        photo.setCategory(MediaPicker.Category.PANORAMA);
                    } else if (width > height) {
                        photo.setCategory(MediaPicker.Category.WIDE);
                    } else {
                        photo.setCategory(MediaPicker.Category.TALL);
                    }
                }
            } else {
                try {
                    // For Instagram use insamplesize to reduce the memory allocation
                    BitmapFactory.Options bitBmpOptions = new BitmapFactory.Options();
                    if (photo.getProvider() == GalleryPhoto.Provider.INSTAGRAM) {
                        // A sample size of 4 keeps every fourth pixel on each side, so the bitmap
                        // holds a sixteenth of the pixels.
                        bitBmpOptions.inSampleSize = 4;
                    }

                    URL url = new URL(photo.getThumbUrl());
                    Bitmap photoBitmap;
                    try (InputStream inputStream = FirebasePerfUrlConnection.openStream(url)) {
                        photoBitmap = BitmapFactory.decodeStream(inputStream, null, bitBmpOptions);
                    }
                    // A null decode writes nothing and throws nothing, and the photo still counts
                    // toward completed.
                    if (photoBitmap != null) {
                        int width = photoBitmap.getWidth();
                        int height = photoBitmap.getHeight();

                        Log.i(TAG, "doInBackground: bitmap = " + width + " x " + height);

                        if (photo.getProvider() == GalleryPhoto.Provider.INSTAGRAM) {
                            photo.setWidth(width * 4);
                            photo.setHeight(height * 4);

                            if (width == height) {
                                photo.setCategory(MediaPicker.Category.SQUARE);
                            } else if (width >= height * 2) {
                                photo.setCategory(MediaPicker.Category.PANORAMA);
                            } else if (width > height) {
                                photo.setCategory(MediaPicker.Category.WIDE);
                            } else {
                                photo.setCategory(MediaPicker.Category.TALL);
                            }
                        }

                        // Save image to storage
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                }
            }

            publishedCounts.add(completed);
            publishProgress();

            completed++;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... voids) {
        // Takes the oldest snapshot, which pairs this update with its own publishProgress call.
        int progress = publishedCounts.poll();
        Log.i(TAG, "DownloadPhotoTask: onProgressUpdate " + progress);
        onProgressListener.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i(TAG, "DownloadPhotoTask: onPostExecute " + completed);
    }

    public interface OnProgressListener {
        void onProgressUpdate(int progress);
    }
}
