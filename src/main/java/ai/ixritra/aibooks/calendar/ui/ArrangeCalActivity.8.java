package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Thumbnail;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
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
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ArrangeCalActivity extends AppCompatActivity {

    private static final String TAG = ArrangeCalActivity.class.getSimpleName();

    /**
     * Indexed in the same order as the calendar photo targets used in updateCropRect.
     */
    private List<PrintItem> printItems = new ArrayList<>();

    private PrintProject project;
    private Product product;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private GetTemplateResponse templateResponse;

    private ArrangeCalAdapter arrangeCalAdapter;

    /**
     * For the print item at index k, fits its crop rectangle to the aspect ratio of calendar
     * target k. A target 400 wide and 200 tall gives 2. Items without a target keep their crop.
     * Nothing happens until startView has set ixriTra and templateResponse. Any exception is
     * printed and ends the pass.
     */
    private void updateCropRect() {
        try {
            if (ixriTra == null) {
                return;
            }
            if (templateResponse == null) {
                return;
            }
            if (printItems == null) {
                Log.i(TAG, "updateCropRect: ixriTra is null!");
                return;
            }
            for (int k = 0; k < printItems.size(); k++) {
                PrintItem printItem = printItems.get(k);
                Log.i(TAG, "updateCropRect: project.getIxritraId(): " + project.getIxritraId() + ", templateResponse: " + templateResponse);

                Target target = ProductUtils.getCalendarPhotoTarget(this, k, templateResponse);
                if (target == null) {
                    continue;
                }

                if (target != null && target.getPx() != null) {
                    // Width over height of the target box in px.
                    float pr = (target.getPx().getRight() - target.getPx().getLeft()) / (target.getPx().getBottom() - target.getPx().getTop());
                    Log.i(TAG, "updateCropRect: targetAspectRatio: " + pr);
                    IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
                    printItem.setCropRect(engine.prepareSourceRect(printItem.getCropRect(), printItem.getWidth(), printItem.getHeight(), printItem.getRotation(), pr));
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Shows the three help steps in this order, 250 ms after posting, on the UI thread through the
     * spotlight view. Each key string names its step to HelpUtils.
     */
    private void startHelp() {
        SpotLightView scv = findViewById(R.id.spotlight);
        scv.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> items = new ArrayList<>();
                items.add(new HelpJourneyItem(getRvArrange(), getString(R.string.txt_tap_on_the_month_and_then_the_photo_that_you_want_to_place), "calendar_arrange"));
                items.add(new HelpJourneyItem(getButtonNext(), getString(R.string.txt_preview_and_customize_each_month_further), "calendar_arrange_next"));
                items.add(new HelpJourneyItem(getButtonGallery(), getString(R.string.txt_go_to_photo_picker_to_re_select_photos), "calendar_arrange_photo_picker"));
                HelpUtils.startHelpJourney(ArrangeCalActivity.this, items, scv);
            }
        }, 250);
    }

    /**
     * Without a ixritra id (null or empty), a new ixritra is created with templateId as its
     * cover, stored, and its id written back to the project. Otherwise the stored ixritra is
     * loaded and templateId is not used. In both cases the template comes from the cache by the
     * ixritra's cover template.
     */
    private void startView(String templateId) {
        try {
            if ((project != null && project.getIxritraId() == null)
                    || (project.getIxritraId() != null && project.getIxritraId().length() == 0)) {
                Log.i(TAG, "startView: project.getIxritraId(): " + project.getIxritraId());
                ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
                String ixritraId = ProductUtils.createIxriTraId(project);
                ixriTra.setIxriTraId(ixritraId);
                ixriTra.setCoverTemplate(templateId);
                if (getStoryApplication().getCurrentSourceCollectionId() != null) {
                    ixriTra.setSourceCollectionId(getStoryApplication().getCurrentSourceCollectionId());

                }
                CollectionMediaDescriptorDatabase.PhotoBooks.insert(this, ixriTra);
                Log.i(TAG, "startView: new ixritra: ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
                project.setIxritraId(ixriTra.getIxriTraId());
                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
            } else {
                Log.i(TAG, "startView: project.getIxritraId() is not null: " + project.getIxritraId());
                ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
                Log.i(TAG, "startView: ixriTra: " + ixriTra);
                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
            }

            if (ixriTra != null) {
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
            }

            // A missing extra defaults to 1001, so photos are loaded from the intent unless
            // request_code is exactly 1000.
            if (getIntent() != null && getIntent().getIntExtra("request_code", 1001) == 1000) {
                Log.i(TAG, "startView: already data loaded");
            } else {
                loadPhotosFromIntent();

            }

            // Runs after photos are loaded, so the counts reflect them.
            Utils.makeNumOfPhotosInSurfaceMap(this, ixriTra);

            initRecyclerView();
            hideProgressDialogTemplate();

            startHelp();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the overlay assets of one product, then derives pressed, crop-mask and rotated
     * bitmaps from them. All files live under getFilesDir(), and a file that already exists is
     * never fetched or rebuilt.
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
         * Runs on the UI thread and only fills the lists. The mask feeds the crop-mask steps and
         * the overlay feeds the pressed steps. Both also get rotated forms when the product is
         * rotatable. The overlay's own rotated variant, the background, the preview and its assets
         * are only downloaded.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Mask mask = overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());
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

                OverlayV2 rotatedOverlay = overlay.getRotated();
                if (rotatedOverlay != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + rotatedOverlay.getSource());
                    downloadList.add(rotatedOverlay.getSource());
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

            // The progress dialog is shown only if at least one listed file is missing locally. If
            // every file is cached, the task finishes without it.
            boolean needToDownload = false;
            for (String item : downloadList) {
                File file2Download = new File(getFilesDir(), item);
                if (!file2Download.exists()) {
                    needToDownload = true;
                    break;
                }
            }

            Log.i(TAG, "DownloadOverlaysTaskV2: needToDownload = " + needToDownload);
            if (needToDownload) {
                showProgressDialog();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "DownloadOverlaysTaskV2: downloadList.size = " + downloadList.size());
            Log.i(TAG, "DownloadOverlaysTaskV2: rotateList.size = " + rotateList.size());
            for (String item : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + item);
                File file2Download = new File(getFilesDir(), item);
                if (!file2Download.exists()) {
                    downloadFile(item);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file2Download.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file2Download.exists());
                }

            }

            // Derived files are made only from originals that exist. If a download failed, its
            // pressed, crop and rotated forms are skipped without error.
            for (String item : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + item);
                File originalFile2Press = new File(getFilesDir(), item);
                if (originalFile2Press.exists()) {
                    createPressedFile(getFilesDir(), item);
                }
            }

            for (String item : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + item);
                File originalFile2Mask = new File(getFilesDir(), item);
                if (originalFile2Mask.exists()) {
                    createCropMask(getFilesDir(), item);
                }
            }

            // Rotation must run before the two loops below, because they read from the "rotated"
            // folder that rotateFile fills.
            for (String item : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + item);
                File originalFile2Rotate = new File(getFilesDir(), item);
                if (originalFile2Rotate.exists()) {
                    rotateFile(item);
                }
            }

            // Reads the rotated copy, so a mask is only processed here if rotateFile produced it
            // in this or an earlier run.
            for (String item : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + item);
                File originalFile2Mask = new File(new File(getFilesDir(), "rotated"), item);
                if (originalFile2Mask.exists()) {
                    createCropMask(new File(getFilesDir(), "rotated"), item);
                }
            }

            for (String item : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + item);
                File originalFile2Mask = new File(new File(getFilesDir(), "rotated"), item);
                if (originalFile2Mask.exists()) {
                    createPressedFile(new File(getFilesDir(), "rotated"), item);
                }
            }
            return null;
        }

        /**
         * Fetches getBaseURL() + item and stores it under filesDir at the same relative path. The
         * image is decoded and re-encoded, so the saved file is always PNG; the quality value 90
         * has no effect for PNG. Failures are only logged.
         */
        private void downloadFile(String item) {
            File file = new File(getFilesDir(), item);

            String urlString = ProductUtils.getBaseURL() + item;
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + urlString);
            if (!file.exists()) {
                try {
                    URL url = new URL(urlString);
                    Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(url));
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                    fileOutputStream.close();
                } catch (Throwable ex) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes a copy of the image at roughly 75% opacity into parent/pressed under the item's
         * base name. An opaque pixel ends with alpha 192 and a pixel at alpha 100 ends near 75. An
         * existing output is never regenerated.
         */
        private void createPressedFile(File parent, String item) {
            File file = new File(parent, item);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedFolder = new File(parent, "pressed");
                pressedFolder.mkdirs();
                File pressedFile = new File(pressedFolder, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    // 192 of 255 scales every source alpha by about 0.75 when drawn onto the
                    // transparent ARGB_8888 bitmap.
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(newBitmap);
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream fos = new FileOutputStream(pressedFile);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Throwable ex) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Builds a shade for the crop area in parent/pressed under the item's base name. A black
         * fill at alpha 128 is laid down first, then the mask is cut out of it with DST_OUT. The
         * paint still carries alpha 128 during that cut, so a fully transparent mask pixel leaves
         * 128 and a fully opaque one leaves about 64 (128 * (1 - 128/255)).
         */
        private void createCropMask(File parent, String item) {
            File file2Crop = new File(parent, item);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file2Crop.getAbsolutePath());
            if (file2Crop.exists()) {
                File pressedFolder = new File(parent, "pressed");
                pressedFolder.mkdirs();
                File pressedFile = new File(pressedFolder, file2Crop.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file2Crop.getAbsolutePath());
                    Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(newBitmap);
                    canvas.drawRect(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), paint);
                    // DST_OUT keeps the destination scaled by one minus the source alpha. The
                    // source here is the mask, weakened by the paint's alpha of 128.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream fos = new FileOutputStream(pressedFile);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Throwable ex) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Saves a copy turned 90 degrees clockwise to filesDir/rotated under the base name, which
         * swaps the sides: 100x200 becomes 200x100. Existing rotated files are kept as they are.
         */
        private void rotateFile(String item) {
            File file2Rotate = new File(getFilesDir(), item);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file2Rotate.getAbsolutePath());
            if (file2Rotate.exists()) {
                File rotatedFolder = new File(getFilesDir(), "rotated");
                rotatedFolder.mkdirs();
                File rotatedFile = new File(rotatedFolder, file2Rotate.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    Bitmap originalBitmap = BitmapFactory.decodeFile(file2Rotate.getAbsolutePath());
                    Bitmap newBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                    try {
                        FileOutputStream fos = new FileOutputStream(rotatedFile);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Throwable ex) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        /**
         * Refreshes the cells so they pick up the new files, then builds the 2D preview.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            arrangeCalAdapter.notifyDataSetChanged();
            init2DPreviewV2();
        }
    }



    private class PreviewMPSSTask extends AsyncTask<Void, Void, Void> {

        public PreviewMPSSTask() {

        }

        /**
         * Does no work off the UI thread. It only posts the preview start to the UI thread. That
         * runnable is queued before the task's result, so the preview starts before
         * hideProgressDialog runs.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            ArrangeCalActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mop 1 and 2 choose between the two preview paths. Any other value starts
                    // neither, but the frame is still made visible.
                    if (product.getMop() == 1) {
                        ArrangeCalActivity.this.startPreview2D();
                    } else if (product.getMop() == 2) {
                        ArrangeCalActivity.this.startPreview2DV2();
                    }
                    getFrmPreview2D().setVisibility(View.VISIBLE);
                }
            });
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                showProgressDialog();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {

                hideProgressDialog();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

}
