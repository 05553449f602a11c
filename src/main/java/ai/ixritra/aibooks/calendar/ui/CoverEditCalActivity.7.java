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
import android.annotation.SuppressLint;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoverEditCalActivity extends AppCompatActivity {

    private static final String TAG = CoverEditCalActivity.class.getSimpleName();

    private Product product;

    /**
     * Builds local copies of a product's overlay images in getFilesDir(), then derives pressed,
     * crop-mask and rotated variants from them. Every step skips any output that already exists,
     * so the files act as a permanent cache: changing a transform below does not refresh images
     * already on disk.
     */
    private class DownloadOverlaysTaskV2 extends AsyncTask<Void, Void, Void> {

        private OverlaysPreviews overlaysPreviews;

        /**
         * Every image to fetch. The lists below name which of these files get which derived
         * variants.
         */
        private List<String> downloadList = new ArrayList<>();
        private List<String> rotateList = new ArrayList<>();
        private List<String> pressedList = new ArrayList<>();

        private List<String> cropMaskList = new ArrayList<>();

        /**
         * Only filled for rotatable products. These are built from rotated/<name>, so they depend
         * on rotateList having produced that file first.
         */
        private List<String> rotatedPressedList = new ArrayList<>();
        private List<String> rotatedCropMaskList = new ArrayList<>();

        public DownloadOverlaysTaskV2(OverlaysPreviews overlaysPreviews) {
            this.overlaysPreviews = overlaysPreviews;
        }

        /**
         * Runs on the main thread before doInBackground, so the lists are complete before any
         * background loop reads them. The file scan here only decides whether to show the progress
         * dialog.
         */
        @SuppressLint("LongLogTag")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Mask mask = overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());
                // Only the mask and the main overlay get rotated copies. The overlay's own rotated
                // version is downloaded as is and gets no derived files.
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(mask.getSource());
                    rotatedCropMaskList.add(mask.getSource());
                }
            }

            OverlayV2 overlay = overlaysPreviews.getOverlay();
            if (overlay != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: overlay = " + overlay.getSource());
                downloadList.add(overlay.getSource());
                pressedList.add(overlay.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(overlay.getSource());
                    rotatedPressedList.add(overlay.getSource());
                }

                OverlayV2 rotated = overlay.getRotated();
                if (rotated != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + rotated.getSource());
                    downloadList.add(rotated.getSource());
                }
            }

            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            if (thumbnail != null) {
                Background background = thumbnail.getBackground();
                if (background.getSource() != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: background = " + background.getSource());
                    downloadList.add(background.getSource());
                }
            }

            PreviewV2 preview = overlaysPreviews.getPreview();
            if (preview != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: preview = " + preview.getSource());
                downloadList.add(preview.getSource());
                if (preview.getAssets() != null) {
                    for (PreviewAsset previewAsset : preview.getAssets()) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: previewAsset = " + previewAsset.getName());
                        downloadList.add(previewAsset.getName());
                    }
                }
            }

            // Stops at the first missing file. One absent image is enough to show the dialog.
            boolean needToDownload = false;
            for (String fileName : downloadList) {
                File file = new File(getFilesDir(), fileName);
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
         * The loop order matters. Downloads come first, then variants of the originals, then the
         * rotation, and last the variants of the rotated files, which read rotated/<name> and
         * would find nothing if run before rotateFile. Each step checks exists(), so a failed
         * download just drops its derived files.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            Log.i(TAG, "DownloadOverlaysTaskV2: downloadList.size = " + downloadList.size());
            Log.i(TAG, "DownloadOverlaysTaskV2: rotateList.size = " + rotateList.size());

            for (String downloadFile : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + downloadFile);
                File file = new File(getFilesDir(), downloadFile);
                if (!file.exists()) {
                    downloadFile(downloadFile);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
                }
            }

            for (String pressedFile : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + pressedFile);

                File file = new File(getFilesDir(), pressedFile);
                if (file.exists()) {
                    createPressedFile(getFilesDir(), pressedFile);
                }
            }

            for (String cropMaskFile : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + cropMaskFile);

                File file = new File(getFilesDir(), cropMaskFile);
                if (file.exists()) {
                    createCropMask(getFilesDir(), cropMaskFile);
                }
            }

            for (String rotateFile : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + rotateFile);

                File file = new File(getFilesDir(), rotateFile);
                if (file.exists()) {
                    rotateFile(rotateFile);
                }
            }

            for (String rotatedCropMaskFile : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + rotatedCropMaskFile);

                File rotatedDir = new File(getFilesDir(), "rotated");
                File file = new File(rotatedDir, rotatedCropMaskFile);
                if (file.exists()) {
                    createCropMask(rotatedDir, rotatedCropMaskFile);
                }
            }

            for (String rotatedPressedFile : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + rotatedPressedFile);

                File rotatedDir = new File(getFilesDir(), "rotated");
                File file = new File(rotatedDir, rotatedPressedFile);
                if (file.exists()) {
                    createPressedFile(rotatedDir, rotatedPressedFile);
                }
            }

            return null;
        }

        /**
         * The URL is the base URL with the relative file name appended as is. The image is decoded
         * and re-encoded as PNG, where the quality value 90 has no effect. Any Throwable is only
         * logged, so the task carries on with the next file.
         */
        @SuppressLint("LongLogTag")
        private void downloadFile(String fileName) {
            File file = new File(getFilesDir(), fileName);
            String url = ProductUtils.getBaseURL() + fileName;

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + url);

            try {
                if (!file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(url)));
                    FileOutputStream outputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                    outputStream.close();
                }

            } catch (Throwable e){
                Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
            }

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes dir/pressed/<last name segment> as a copy drawn at alpha 192/255, about 75%
         * opacity. For example, an opaque pixel ends with alpha 192 and a half-transparent one
         * (128) with about 96.
         */
        @SuppressLint("LongLogTag")
        private void createPressedFile(File dir, String fileName) {
            File file = new File(dir, fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();

                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(alphaBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, paint);

                    try {
                        FileOutputStream outputStream = new FileOutputStream(pressedFile);
                        alphaBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    } catch (Throwable throwable) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Writes into the same dir/pressed folder as createPressedFile. The result is a 50% black
         * veil with the mask's opaque area cut out.
         */
        @SuppressLint("LongLogTag")
        private void createCropMask(File dir, String fileName) {
            File file = new File(dir, fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();

                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap maskBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap cropBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(cropBitmap);
                    // Fills the whole canvas with black at alpha 128 before the mask is applied.
                    canvas.drawRect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), paint);
                    // DST_OUT keeps the veil scaled by (1 - mask alpha). An opaque mask pixel
                    // gives 0, a clear one keeps 128, and a mask alpha of 128 leaves about 64.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(maskBitmap, 0, 0, paint);

                    try {
                        FileOutputStream outputStream = new FileOutputStream(pressedFile);
                        cropBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    } catch (Throwable throwable) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Always reads from the root of getFilesDir() and writes rotated/<last name segment>.
         */
        @SuppressLint("LongLogTag")
        private void rotateFile(String fileName) {
            File file = new File(getFilesDir(), fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File rotatedDir = new File(getFilesDir(), "rotated");
                rotatedDir.mkdirs();

                File rotatedFile = new File(rotatedDir, file.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    // Rotates 90 degrees clockwise, so width and height swap: a 400x600 image
                    // becomes 600x400. The true flag turns on bilinear filtering.
                    matrix.postRotate(90);

                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    try {
                        FileOutputStream outputStream = new FileOutputStream(rotatedFile);
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    } catch (Throwable throwable) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        /**
         * Back on the main thread. The preview is built even if some downloads failed, using
         * whatever files exist.
         */
        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            init2DPreviewV2();
        }
    }

    /**
     * Older variant that maps each local file name to its full download URL. It creates no
     * pressed, crop or rotated files.
     */
    @SuppressLint("LongLogTag")
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The try sits inside the loop, so one failed image does not stop the others.
            // publishProgress is reached only after a file is present or was written.
            for (String fileName : downloadMap.keySet()) {
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                try {

                    File file = new File(getFilesDir(), fileName);
                    if (!file.exists()) {
                        String url = downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + url);

                        Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(url)));

                        FileOutputStream outputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    }

                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());

                    publishProgress();

                } catch (Throwable e){
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unlike the V2 scan this one does not break early. Any exception is only printed and
            // the dialog is then not shown.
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
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        /**
         * Adds no behaviour to the default, so published progress has no visible effect.
         */
        @SuppressLint("LongLogTag")
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            init2DPreview();
        }
    }

}
