/*
 * Saves each album's cover image to its local cover file path on a worker thread and skips covers
 * already on disk. Each cover is fetched from its URL, decoded and re-encoded as JPEG at quality
 * 90. The folder adapter is told to redraw whenever the count of finished albums is a multiple of
 * five, and once more at the end.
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
import java.util.List;

public class DownloadAlbumTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG ="DownloadAlbumTask";
    private List<FBAlbum> albumList;
    private FBFoldersAdapter adapter;
    /**
     * Counts albums whose cover was already cached or was fetched; albums that fail with an
     * exception are not counted.
     */
    private int completed = 0;

    public DownloadAlbumTask(List<FBAlbum> albumList, FBFoldersAdapter adapter) {
        this.albumList = albumList;
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "DownloadAlbumTask: doInBackground albums = " +albumList.size());
        for (FBAlbum album : albumList) {
            if(!isCancelled()) {
                Log.i(TAG, "DownloadAlbumTask: doInBackground: album = " + album.getName());
                //download thumb cover
                File mFile = new File(album.getCoverFilePath());
                // A file of zero bytes is treated as missing and fetched again.
                if (mFile.exists() && mFile.length() > 0) {
                    completed++;
                } else {
                    try {
                        URL url = new URL(album.getCoverURL());
                        InputStream in = url.openStream();
                        Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // A stream that BitmapFactory cannot decode gives null: nothing is
                        // written, yet the album still counts as completed.
                        if (bmp != null) {
                            Log.i(TAG, "DownloadAlbumTask: doInBackground: bitmap = " + bmp.getWidth() + " x " + bmp.getHeight());
                            FileOutputStream out = new FileOutputStream(mFile);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        }
                        completed++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Removes a partly written file, so the size check above does not take it
                        // for a cached cover on a later run.
                        if (mFile.exists()) mFile.delete();//corrupt thumb
                    }
                }
                // With 12 albums that all succeed, progress fires after the 5th and 10th, and
                // onPostExecute covers the last two. A failed album leaves completed unchanged, so
                // this check repeats with the previous count; for example, a first album that
                // fails publishes at 0.
                if (completed%5 == 0 ) publishProgress();
            } else {
                // After cancel the loop still walks the remaining albums, but it only logs them.
                Log.i(TAG,"DownloadAlbumTask: Cancelled!");
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Log.i(TAG, "DownloadAlbumTask: onProgressUpdate "+ completed);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i(TAG, "DownloadAlbumTask: onPostExecute "+ completed);
        adapter.notifyDataSetChanged();
    }

}
