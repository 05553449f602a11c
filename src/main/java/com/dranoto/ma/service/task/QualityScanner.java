/*
 * Scores image quality for one file and stores it with the media's salient face regions. scan
 * decodes the bitmap and runs an AccurateSalientScanner inline so the database holds salient face
 * regions. It reads those regions back to feed getAccurateQualityScore on the shared
 * MVImageAnalyser, then computes salient regions itself and writes the media with
 * Medias.insertOrUpdate. Each instance draws a sequence number at construction, and that number
 * picks both its worker thread name and the QualityScannerRunningService slot it is pushed to.
 * When run through the service only the file path travels in the intent, so afterRunOnService
 * copies the stored quality and memo-pic state back into the caller's Media.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer.Status;
import com.dranoto.ma.service.QualityScannerRunningService;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mddb.MediaDescriptorDatabase.Medias;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.opencv.core.Rect;

public class QualityScanner extends SingleFileScanner {

    private static final String TAG = QualityScanner.class.getSimpleName();

    public static final String ANALYZER_NAME = "quality.scanner";
    private static final String ANALYZER_VERSION = "1.0.1";
    private static final String ANALYZER_EXTRA = "sharpnessexposurequality";

    /**
     * One analyser shared by every QualityScanner instance; it is built lazily on the first scan
     * that decodes a bitmap and reused afterwards.
     */
    private static MVImageAnalyser imageAnalyser;

    private static final String THREAD_NAME = "thread.name.quality.scanner";
    private static final String KEY_FILE_PATH = "file.path";

    /**
     * Counts constructed instances across the process; only assignCount reads or changes it.
     */
    private static int instanceCount;
    /**
     * This instance's sequence number, fixed at construction; taken modulo the service class
     * count, it selects both the thread name and the service slot.
     */
    private int count;

    private Media media = null;
    /**
     * Either "v1" or "v2"; it is set to "v1" before the metadata lookup, so a null bundle, a
     * missing key or any exception during the lookup leaves "v1".
     */
    private String modelArchitecture;

    /**
     * Path-only constructor, used by createFromIntent, so media stays null until scan builds a
     * record from the file.
     */
    public QualityScanner(Context context, String filePath) {
        super(context, filePath);
        assignCount(this);

        try {
            this.modelArchitecture = "v1";
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                String value = bundle.getString("documents.model.version", "v1");
                // The comparison ignores case, so "V2" also selects v2; any other value keeps v1.
                if (value.equalsIgnoreCase("v2")) {
                    this.modelArchitecture = "v2";
                }
            } else {
                Log.i(TAG, "QualityScanner: metaData is null");
            }

            Log.i(TAG, "QualityScanner: modelArchitecture: " + modelArchitecture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class so scanners built on different threads never receive the same
     * number; the first instance gets 0, the next 1, and so on.
     */
    private synchronized static void assignCount(QualityScanner qualityScanner) {
        qualityScanner.count = instanceCount;
        instanceCount ++;
    }

    /**
     * Keeps the caller's Media so scan updates it in place and afterRunOnService can refresh it;
     * the metadata lookup follows the same rules as the path-only constructor.
     */
    public QualityScanner(Context context, Media media, boolean runOnService) {
        super(context, media.getFilePath(), runOnService);
        assignCount(this);

        this.media = media;

        try {
            this.modelArchitecture = "v1";
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                String value = bundle.getString("documents.model.version", "v1");
                if (value.equalsIgnoreCase("v2")) {
                    this.modelArchitecture = "v2";
                }
            } else {
                Log.i(TAG, "QualityScanner: metaData is null");
            }

            Log.i(TAG, "QualityScanner: modelArchitecture: " + modelArchitecture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void setAnalyzerInfo(Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    private void saveBitmapTest(Bitmap bitmap, Rect salientObjectRegion) {
        // Create a new Bitmap to hold the bitmap and the rectangle.
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Create a new canvas to draw on the Bitmap.
        Canvas canvas = new Canvas(mutableBitmap);

        // Draw the bitmap on the canvas.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // Draw the rectangle on the canvas.
        canvas.drawRect(salientObjectRegion.x, salientObjectRegion.y, salientObjectRegion.x + salientObjectRegion.width, salientObjectRegion.y + salientObjectRegion.height, paint);

        // Save the bitmap to a file.
        File folder = new File(Environment.getExternalStorageDirectory(), "SalientObjects");
        folder.mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(folder, media.get_id() + ".png"));
            boolean result = mutableBitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            Log.i(TAG, "saveBitmapTest: media = " + media.getFilePath());
            Log.i(TAG, "saveBitmapTest: result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void scan() {
        Log.d(TAG, "scan: + " + Process.getThreadPriority(Process.myTid()));
        long t = System.currentTimeMillis();
        Bitmap bitmap = MediaUtils.getImage(getContext(), getFilePath());
        // A null bitmap skips the whole scan, so nothing is written to the database.
        if (bitmap != null) {
            Log.d(TAG, "scan: " + imageAnalyser);
            if (imageAnalyser == null) {
                imageAnalyser = new MVImageAnalyser(getContext());
            }
            // Without a caller-supplied Media, a fresh image record is built from the path, and
            // the final insertOrUpdate stores it.
            if (media == null) {
                media = Media.createFromFile(getFilePath(), MediaType.IMAGE);
            }

            long startTime = System.currentTimeMillis();
            // Runs synchronously on this thread rather than being posted, so its salient face
            // regions are already stored when the query below reads them back by path.
            new AccurateSalientScanner(getContext(), media, false).run();
            //get salientFaceRegion

            Media salientFaceMedia = Medias.query(getContext(), media.getFilePath());

            // The stored regions are converted against this bitmap and passed to
            // getAccurateQualityScore; the elapsed time and a call count are added to the
            // JobLogger totals.
            media.setQuality(imageAnalyser.getAccurateQualityScore(
                    bitmap,
                    Media.Rect.createToRectList(salientFaceMedia.getSalientFaceRegionList(), bitmap)
            ));

            JobLogger.pictureQualityScanTime += (System.currentTimeMillis() - startTime);
            JobLogger.numOfPictureQualityScan++;

            startTime = System.currentTimeMillis();
            Log.d(TAG, "scan: TimeTaken 01 = " + (System.currentTimeMillis() - t));
            // The memo-pic state is set to 0 on every scan, and the time around it is recorded
            // separately in JobLogger.
            media.setMemoPicState(0);

            JobLogger.memopicScanTime += (System.currentTimeMillis() - startTime);
            JobLogger.numOfMemopicScan++;

            startTime = System.currentTimeMillis();
            List<Rect> salientObjectRegionList = imageAnalyser.getSalientFaceRegionList(bitmap);
            Log.i(TAG, "scan: salientFaceRegion = " + salientObjectRegionList);
            // The analyser's own regions replace the media's list only when non-null; a null
            // result leaves whatever list the media already carries.
            if (salientObjectRegionList != null) {
                media.setSalientFaceRegionList(Media.Rect.createFromRectList(salientObjectRegionList, bitmap));
            }
            Log.d(TAG, "scan: TimeTaken 01.01 = " + (System.currentTimeMillis() - t));

            JobLogger.saliencyScanTime += (System.currentTimeMillis() - startTime);
            JobLogger.numOfSaliencyScan++;

            // One write stores quality, memo-pic state and regions together; every TimeTaken log
            // measures from the start of scan.
            Medias.insertOrUpdate(getContext(), media);
            Log.d(TAG, "scan: TimeTaken 02 = " + (System.currentTimeMillis() - t));
        }
    }

    @Override
    protected String getThreadName() {
        // With a three-entry CLASSES array, instance 4 maps to 4 % 3 = 1 and gets a thread name
        // ending in 1, the same slot that push uses.
        return THREAD_NAME + count % QualityScannerRunningService.CLASSES.length;
    }

    @Override
    public boolean isSupported(MediaType type) {
        return (type == MediaType.IMAGE);
    }

    @Override
    protected void afterRunOnService() {
        Log.d(TAG, "afterRunOnService: " + media);
        // Only a caller-supplied Media needs refreshing; the service-side run stored its results
        // under the same path, so they are read back from the database.
        if (media != null) {
            Media modifiedMedia = Medias.query(getContext(), getFilePath());
            media.setQuality(modifiedMedia.getQuality());
            media.setMemoPicState(modifiedMedia.getMemoPicState());
        }
        Log.d(TAG, "afterRunOnService: " + media);
        super.afterRunOnService();
    }

    @Override
    protected Intent getIntentForTaskRunningService() {
        // Only the class and file path are added, so the scanner rebuilt by createFromIntent has
        // no Media object.
        return super.getIntentForTaskRunningService()
                .putExtra("runnable.class", QualityScanner.class)
                .putExtra(KEY_FILE_PATH, getFilePath());
    }

    public static QualityScanner createFromIntent(Context context, Intent intent) {
        return new QualityScanner(context, intent.getStringExtra(KEY_FILE_PATH));
    }

    @Override
    protected void push() {
        // Uses the same modulo as getThreadName, so consecutive instances are spread round-robin
        // across the service classes.
        QualityScannerRunningService.push(getContext(), getIntentForTaskRunningService(),
                count % QualityScannerRunningService.CLASSES.length);
    }
}
