package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Thumbnail;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MonthEditActivity extends AppCompatActivity {

    private static final String TAG;
    private Product product;

    /**
     * Returns true only when the file's canonical path lies under the folder, so names holding
     * ".." or a symlink that resolves elsewhere are refused. The separator is appended so that a
     * sibling such as "files2" does not pass as being inside "files". If the path cannot be
     * resolved, this returns false and the caller skips the write.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the mask, overlay, background and preview images into the files directory, then
     * writes the derived pressed, crop-mask and rotated copies. Every output is skipped if a file
     * by that name already exists, so a cached image is never regenerated.
     */
    private class DownloadOverlaysTaskV2 extends AsyncTask<Void, Void, Void> {

        private List<String> downloadList = new ArrayList<>();
        private List<String> rotateList = new ArrayList<>();
        private List<String> pressedList = new ArrayList<>();
        private List<String> cropMaskList = new ArrayList<>();
        private List<String> rotatedPressedList = new ArrayList<>();
        private List<String> rotatedCropMaskList = new ArrayList<>();
        private OverlaysPreviews overlaysPreviews;

        public DownloadOverlaysTaskV2(OverlaysPreviews overlaysPreviews) {
            this.overlaysPreviews = overlaysPreviews;
        }

        /**
         * Runs on the UI thread before doInBackground. It fills every list that the background
         * step reads, so all list changes belong here.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Mask mask = this.overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());

                // Only rotatable products get rotated copies. The mask gets a rotated crop mask
                // but never a rotated pressed file.
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(mask.getSource());
                    rotatedCropMaskList.add(mask.getSource());
                }
            }

            OverlayV2 overlay = this.overlaysPreviews.getOverlay();
            if (overlay != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: overlay = " + overlay.getSource());
                downloadList.add(overlay.getSource());
                pressedList.add(overlay.getSource());

                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(overlay.getSource());
                    rotatedPressedList.add(overlay.getSource());
                }

                // The rotated overlay is downloaded as it is and is not put through rotateFile.
                OverlayV2 overlayRotated = overlay.getRotated();
                if (overlayRotated != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + overlayRotated.getSource());
                    downloadList.add(overlayRotated.getSource());
                }
            }

            Thumbnail thumbnail = this.overlaysPreviews.getThumbnail();
            if (thumbnail != null) {
                Background background = thumbnail.getBackground();
                if (background.getSource() != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: background = " + background.getSource());
                    downloadList.add(background.getSource());
                }
            }

            PreviewV2 preview = this.overlaysPreviews.getPreview();
            if (preview != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: preview = " + preview.getSource());
                downloadList.add(preview.getSource());

                List<PreviewAsset> assetList = preview.getAssets();
                if (assetList != null) {
                    for (PreviewAsset asset : assetList) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: previewAsset = " + asset.getName());
                        downloadList.add(asset.getName());
                    }
                }
            }

            // The progress dialog is shown only when at least one file is missing. With everything
            // cached, the task finishes without showing it.
            boolean needToDownload = false;
            for (String name : downloadList) {
                File file = new File(getFilesDir(), name);
                if (!file.exists()) {
                    needToDownload = true;
                    break;
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: needToDownload = " + needToDownload);

            if (needToDownload) {
                showProgressDialog();
            }
        }

        /**
         * The order of these passes matters. Downloads come first. Pressed files and crop masks
         * are built from the originals. The rotated crop-mask and pressed passes read from
         * "rotated", so they must run after rotateFile. Each pass checks that its input exists, so
         * a failed download only skips the later steps for that name.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "DownloadOverlaysTaskV2: downloadList.size = " + downloadList.size());
            Log.i(TAG, "DownloadOverlaysTaskV2: rotateList.size = " + rotateList.size());

            for (String name : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + name);
                File file = new File(getFilesDir(), name);
                if (!file.exists()) {
                    downloadFile(name);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
                }
            }

            for (String name : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + name);
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    createPressedFile(getFilesDir(), name);
                }
            }

            for (String name : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + name);
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    createCropMask(getFilesDir(), name);
                }
            }

            for (String name : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + name);
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    rotateFile(name);
                }
            }

            for (String name : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + name);
                File folder = new File(getFilesDir(), "rotated");
                File file = new File(folder, name);
                if (file.exists()) {
                    createCropMask(folder, name);
                }
            }

            for (String name : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + name);
                File folder = new File(getFilesDir(), "rotated");
                File file = new File(folder, name);
                if (file.exists()) {
                    createPressedFile(folder, name);
                }
            }

            return null;
        }

        /**
         * Saves the image under its own name relative to the files directory. It is fetched from
         * the base URL plus that name and always re-encoded as PNG. The quality value is ignored
         * because PNG is lossless. Errors are logged and swallowed, so the file may still be
         * missing afterwards.
         */
        private void downloadFile(String name) {
            Bitmap bitmap;
            File file = new File(getFilesDir(), name);
            String uri = ProductUtils.getBaseURL() + name;

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + uri);

            if (!file.exists() && isInsideFolder(getFilesDir(), file)) {
                try {
                    bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(uri)));
                    FileOutputStream outStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                    outStream.close();
                } catch (Throwable e) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                }
            }

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes folder/pressed/<name>, a copy of the image drawn at paint alpha 192 of 255, about
         * 75% opacity. A source pixel with alpha 255 becomes 192.
         */
        private void createPressedFile(File folder, String name) {
            Bitmap bitmap;
            File file = new File(folder, name);

            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());

            if (file.exists()) {
                // prepare folder
                File alphaFolder = new File(folder, "pressed");
                alphaFolder.mkdirs();

                // create alpha file
                File alphaFile = new File(alphaFolder, file.getName());
                if (!alphaFile.exists()) {
                    Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bitmap);
                    canvas.drawBitmap(src, 0, 0, paint);

                    // save data on storage
                    try {
                        FileOutputStream outStream = new FileOutputStream(alphaFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    } catch (Throwable e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }

                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + alphaFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + alphaFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + alphaFile.exists());
            }
        }

        /**
         * Writes folder/pressed/<name>, the same path that createPressedFile uses. For any one
         * name, whichever method runs first produces the file, and the other keeps it.
         */
        private void createCropMask(File folder, String name) {
            Bitmap bitmap;
            File file = new File(folder, name);

            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());

            if (file.exists()) {

                // prepare folder
                File alphaFolder = new File(folder, "pressed");
                alphaFolder.mkdirs();

                // create alpha file
                File alphaFile = new File(alphaFolder, file.getName());
                if (!alphaFile.exists()) {
                    Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    // The canvas is first filled with black at alpha 128, about 50%.
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bitmap);
                    canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
                    // DST_OUT leaves destination alpha × (1 − source alpha). The paint still
                    // carries alpha 128, which scales the mask's alpha too. A transparent mask
                    // pixel keeps 128, while an opaque one gives 128 × (1 − 128/255) ≈ 64.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(src, 0, 0, paint);

                    // save data on storage
                    try {
                        FileOutputStream outStream = new FileOutputStream(alphaFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    } catch (Throwable e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }

                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + alphaFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + alphaFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + alphaFile.exists());
            }
        }

        /**
         * Writes rotated/<name>, turned 90° clockwise, so width and height swap. For example,
         * 1000×600 becomes 600×1000. The filter flag smooths resampling.
         */
        private void rotateFile(String name) {
            Bitmap src;
            Bitmap bitmap;
            File file = new File(getFilesDir(), name);

            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());

            if (file.exists()) {
                // prepare folder
                File rotatedFolder = new File(getFilesDir(), "rotated");
                rotatedFolder.mkdirs();

                // create rotated file
                File rotatedFile = new File(rotatedFolder, file.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    src = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

                    // save data to storage
                    try {
                        FileOutputStream outStream = new FileOutputStream(rotatedFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    } catch (Throwable e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }

                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        /**
         * Runs on the UI thread after every pass has finished, even if some downloads failed.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            init2DPreviewV2();
        }

    }

    /**
     * Downloads each map entry to the files directory, skipping names that already exist or that
     * resolve outside it.
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        /**
         * Keys are file names relative to the files directory, and values are the full URLs to
         * fetch them from.
         */
        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (String fileName : downloadMap.keySet()) {
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                // Each file has its own try block, so one failed download does not stop the
                // remaining entries.
                try {
                    File file = new File(getFilesDir(), fileName);
                    if (!file.exists() && isInsideFolder(getFilesDir(), file)) {
                        String url = downloadMap.get(fileName);

                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + url);

                        Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(url)));
                        FileOutputStream outStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    }

                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());

                    // Reached only when the file already existed or the write finished without an
                    // exception. onProgressUpdate adds nothing beyond the superclass call.
                    publishProgress();

                } catch (Throwable e) {
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }

            return null;
        }

        /**
         * Checks only that a file exists, not the folder check applied in doInBackground. A name
         * that resolves outside the folder can therefore show the dialog without ever being
         * downloaded.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                boolean needToDownload = false;
                for (String fileName : downloadMap.keySet()) {
                    File file = new File(getFilesDir(), fileName);
                    if (!file.exists()) {
                        needToDownload = true;
                    }
                }

                Log.i(TAG, "DownloadOverlaysTask: needToDownload = " + needToDownload);

                if (needToDownload) {
                    showProgressDialog();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Called once the loop ends, whether or not every download succeeded.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            init2DPreview();
        }

    }

}
