/*
 * Suggests replacement media for a photo in a collection, turns coordinates into place text, and
 * exports album-story material. getReplaceSuggestionList picks other media of the same collection
 * by similarity group, by nearest date and by nearest date among media with faces. The export
 * methods all work in the single folder from getOutputFile. saveMediaThumbnails writes annotated
 * JPEG thumbnails plus a text list of metadata, and saveLayouts renders IxriTra pages as JPEGs.
 * archiveOutputFolder copies database and debug files into that folder and zips it, so what lands
 * in the archive depends on which writers ran before it.
 */
package com.dranoto.v2.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.common.zip.ZipUtil;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlbumStoryUtils {
    public static final String AUTO_ALBUM_STORY_FOLDER = "albumstory";
    /**
     * Builds the timestamp that fills ALBUM_STORY_ZIP: date digits, an underscore, then time
     * digits down to seconds, in the device's default locale.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    /**
     * The %s is replaced by the timestamp, so each archive of a separate second gets its own name.
     */
    public static final String ALBUM_STORY_ZIP = "AlbumStory_%s.zip";
    public static final String TAG = "AlbumStoryUtils";

    /**
     * Collects file paths of other media in the same collection: first every item sharing the
     * current item's similarity group, then the one whose date is nearest, then the nearest one
     * that has salient faces. Returns null when the current media or the collection's media list
     * cannot be found, and an empty list when the collection holds only the current item.
     */
    public static List<String> getReplaceSuggestionList(Context context, CollectionMediaDescriptorDatabase.Collection collection, String mediaFilePath) {
        Log.i(TAG, "getReplaceSuggestionList: ++");
        long t0 = System.currentTimeMillis();
        List<String> mReplaceSuggestionList = new ArrayList<>();
        CollectionMediaDescriptorDatabase.Media currentMedia = CollectionMediaDescriptorDatabase
                .Medias.query(context, collection.getCollectionId(), mediaFilePath);
        if (currentMedia == null) {
            Log.i(TAG, "getReplaceSuggestionList: media is null!");
            return null;
        }
        List<CollectionMediaDescriptorDatabase.Media> mediaList =
                CollectionMediaDescriptorDatabase.Medias.queryAll(context, collection.getCollectionId());
        if (mediaList == null) {
            Log.i(TAG, "getReplaceSuggestionList: mediaList is null!");
            return null;
        }
        // A missing date counts as 0, so distances are then measured from the epoch rather than
        // from a real capture time.
        long dateTime = 0;
        if (currentMedia.getMedia(context).getDateTime() != null) {
            dateTime = currentMedia.getMedia(context).getDateTime();
        }
        CollectionMediaDescriptorDatabase.Media nearestMedia = null;
        CollectionMediaDescriptorDatabase.Media nearestMediaWithFaces = null;
        List<CollectionMediaDescriptorDatabase.Media> similarMediaList = new ArrayList<>();
        for (CollectionMediaDescriptorDatabase.Media media : mediaList) {
            long d = 0;
            // The current item is recognised by its file path and never suggested for itself.
            if (media.getMedia(context).getFilePath()
                    .equals(currentMedia.getMedia(context).getFilePath())) {
                continue;
            }
            try {
                // The current group must be 0 or more to count; a null group on either side makes
                // the unboxing or equals call throw, and the catch skips only the similarity check
                // for this item.
                if (currentMedia != null && currentMedia.getSimilarityGroup() >= 0
                        && media != null && media.getSimilarityGroup().equals(currentMedia.getSimilarityGroup())) {
                    similarMediaList.add(media);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (media.getMedia(context).getDateTime() != null) {
                    d = media.getMedia(context).getDateTime();
                }
                // The comparison is strict, so on a tie the earlier item stays; with a current
                // time of 1000, candidates at 900 and then 1100 are both 100 away and 900 is kept.
                if (nearestMedia == null) {
                    nearestMedia = media;
                } else if (Math.abs((nearestMedia.getMedia(context).getDateTime() != null ? nearestMedia.getMedia(context).getDateTime() : 0) - dateTime)
                        > Math.abs(d - dateTime)) {
                    nearestMedia = media;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Only media with at least one salient face region are candidates here, measured
                // with the same date distance d as above.
                if (media.getMedia(context).getSalientFaceRegionList() != null
                        && media.getMedia(context).getSalientFaceRegionList().size() > 0) {
                    if (nearestMediaWithFaces == null) {
                        nearestMediaWithFaces = media;
                    } else if (Math.abs((nearestMediaWithFaces.getMedia(context).getDateTime() != null ? nearestMediaWithFaces.getMedia(context).getDateTime() : 0) - dateTime)
                            > Math.abs(d - dateTime)) {
                        nearestMediaWithFaces = media;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Similar items come first in the result; the contains checks below keep the nearest and
        // nearest-with-faces picks from being added twice when they are already in the list.
        try {
            for (CollectionMediaDescriptorDatabase.Media media : similarMediaList) {
                mReplaceSuggestionList.add(media.getMedia(context).getFilePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (nearestMedia != null && !mReplaceSuggestionList.contains(nearestMedia.getMedia(context).getFilePath())) {
                mReplaceSuggestionList.add(nearestMedia.getMedia(context).getFilePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (nearestMediaWithFaces != null && !mReplaceSuggestionList.contains(nearestMediaWithFaces.getMedia(context).getFilePath())) {
                mReplaceSuggestionList.add(nearestMediaWithFaces.getMedia(context).getFilePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getReplaceSuggestionList: taken time: " + (System.currentTimeMillis() - t0) + " ms");
        return mReplaceSuggestionList;
    }

    /**
     * Asks the platform Geocoder for one result and returns "locality, country" from it; with no
     * result or an IOException the empty string is returned, so callers must handle "".
     */
    public static String getAddress(Context context, double lat, double lng) {
        StringBuilder result = new StringBuilder();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> list = geocoder.getFromLocation(lat, lng, 1);
            if (list != null && !list.isEmpty()) {
                Address address = list.get(0);
                result.append(address.getLocality());
                result.append(", ");
                result.append(address.getCountryName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }


    /**
     * Saves an annotated thumbnail of each {@link com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Media}
     * and writes their metadata to a text file
     */
    public static void saveMediaThumbnails(final Context context, final CollectionMediaDescriptorDatabase.Collection collection, final Collection<CollectionMediaDescriptorDatabase.Media> medias, final ZipUtil.ZipProgressCallBack callBack, boolean sync) {
        // The work is wrapped in one Runnable so it can run on the caller's thread when sync is
        // true, or on a new "MEDIAS" HandlerThread otherwise.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try {
                    if (callBack != null) {
                        callBack.onStart();
                    }
                    // Removes earlier .jpg files from the output folder, which includes pages from
                    // saveLayouts; listFiles gives null when the folder is missing, and then
                    // nothing is deleted.
                    File[] oldJpgFiles = getOutputFile(context).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".jpg");
                        }
                    });
                    if (oldJpgFiles != null) {
                        for (File file : oldJpgFiles) {
                            file.delete();
                        }
                    }

                    // Every thumbnail is a 128-pixel square; BORDER_SIZE doubles as the text size
                    // and the right margin, SPACING as the distance between text rows.
                    final int THUMBNAIL_SIZE = 128;
                    final int BORDER_SIZE = 8;
                    final int SPACING = 8;

                    // One bitmap and canvas are reused for every media item, so each pass must
                    // first paint the whole canvas white to erase the previous image and text.
                    Bitmap mediaBitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mediaBitmap);

                    Paint mTextPaint = new Paint();
                    mTextPaint.setColor(Color.RED);
                    mTextPaint.setShadowLayer(1f, 1f, 1f, Color.BLUE);
                    mTextPaint.setTextSize(BORDER_SIZE);
                    // With right alignment the x coordinate given to drawText is where each label
                    // ends, so labels line up 8 pixels from the right edge.
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);

                    FileOutputStream textFileOutputStream = null;
                    try {
                    // An IOException here or inside the loop ends the whole export at the outer
                    // catch, while the finally block below still closes the text file and recycles
                    // the bitmap.
                    textFileOutputStream = new FileOutputStream(new File(getOutputFile(context), new File(collection.getCollectionId()).getName() + "_media_list.txt"));

                    Log.d(TAG, "process: saving ");
                    int index = 0;
                    for (CollectionMediaDescriptorDatabase.Media media : medias) {
                        Log.d(TAG, "process: " + media);
                        canvas.drawColor(Color.WHITE);

                        Bitmap original = MediaUtils.getImage(context, media.getMedia(context).getFilePath());
                        if (original != null) {
                            // Scaling keeps the aspect ratio: a 400x300 image gets height
                            // 300*128/400 = 96 and fills a 128x96 area at the top; a 300x400 image
                            // gets width 96; a square image takes the else branch at 128x128.
                            if (original.getWidth() > original.getHeight()) {
                                //fit to thumbnail width, anchored at top left
                                int height = original.getHeight() * THUMBNAIL_SIZE / original.getWidth();
                                Rect destinationRect = new Rect(0, 0, THUMBNAIL_SIZE, height);
                                canvas.drawBitmap(original, null, destinationRect, null);
                            } else {
                                //fit to thumbnail height, anchored at top left
                                int width = original.getWidth() * THUMBNAIL_SIZE / original.getHeight();
                                Rect destinationRect = new Rect(0, 0, width, THUMBNAIL_SIZE);
                                canvas.drawBitmap(original, null, destinationRect, null);
                            }
                        }

                        // The four labels stack upward from the bottom: on a 128 canvas their
                        // baselines sit at 120, 112, 104 and 96; a null group is drawn as the text
                        // null, while the text file below writes -1.
                        canvas.drawText("S=" + media.getSimilarityGroup(), canvas.getWidth() - BORDER_SIZE, canvas.getHeight() - SPACING, mTextPaint);
                        canvas.drawText("L=" + media.getLocationGroup(), canvas.getWidth() - BORDER_SIZE, canvas.getHeight() - SPACING * 2, mTextPaint);
                        canvas.drawText(String.format("Q=%.2f", media.getMedia(context).getQuality()), canvas.getWidth() - BORDER_SIZE, canvas.getHeight() - SPACING * 3, mTextPaint);
                        canvas.drawText("" + media.getMedia(context).getShortLabelList(), canvas.getWidth() - BORDER_SIZE, canvas.getHeight() - SPACING * 4, mTextPaint);

                        // The name is the last segment of the collection id, an underscore and the
                        // source file's name, so the source extension is kept even though the
                        // content is JPEG, and the .jpg cleanup above only matches names whose
                        // source already ended in .jpg.
                        FileOutputStream os = new FileOutputStream(new File(getOutputFile(context), new File(media.getCollectionId()).getName() + "_" + new File(media.getMedia(context).getFilePath()).getName()));

                        mediaBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                        os.close();
                        // Each media row is written back to the database after its thumbnail is
                        // saved, before the text line for it is written.
                        CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, media);

                        // One comma-separated line per item: index, date, quality, latitude,
                        // longitude, similarity group, location group, cluster index, memo-pic
                        // state and a 1/0 food flag, with -1 standing in for null groups.
                        textFileOutputStream.write(
                                String.format("%d,%d,%f,%f,%f,%d,%d,%d,%d,%d\n",
                                        index,
                                        media.getMedia(context).getDateTime(),
                                        media.getMedia(context).getQuality(),
                                        media.getMedia(context).getLatitude(),
                                        media.getMedia(context).getLongitude(),
                                        media.getSimilarityGroup() == null ? -1 : media.getSimilarityGroup(),
                                        media.getLocationGroup() == null ? -1 : media.getLocationGroup(),
                                        media.getMedia(context).getMediaClusterIndex(),
                                        media.getMedia(context).getMemoPicState(),
                                        (media.getMedia(context).isFood() ? 1 : 0)).getBytes()
                        );
                        index++;
                        if (callBack != null) {
                            // Progress is the share of items done as a percentage, e.g. the third
                            // of four items reports 75.0; an empty collection never enters the
                            // loop, so no division by zero happens.
                            callBack.onProgress(index * 100.0f / medias.size());
                        }
                    }
                    } finally {
                        if (textFileOutputStream != null) {
                            textFileOutputStream.close();
                        }
                        mediaBitmap.recycle();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // onComplete runs even when an IOException stopped the export early, and it
                // receives the collection id.
                if (callBack != null) {
                    callBack.onComplete(collection.getCollectionId());
                }
            }
        };
        if (sync) {
            runner.run();
        } else {
            // The quit runnable is posted after the work, and a Handler runs posted messages in
            // order, so the thread stops only once the export has finished.
            final HandlerThread thread = new HandlerThread("MEDIAS");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            handler.post(runner);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    thread.quit();
                }
            });
        }
    }

    /**
     * Renders the pages of an IxriTra two at a time on a "LAYOUT" HandlerThread and saves each
     * rendered bitmap as a JPEG in the output folder.
     */
    public static void saveLayouts(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final ZipUtil.ZipProgressCallBack callBack) {
        final HandlerThread thread = new HandlerThread("LAYOUT");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onStart();
                }

                final int numOfPages = ixriTra.getNumberOfPages().intValue();
                // Steps start at -1 and advance by 2, so with 6 pages i takes -1, 1, 3, 5; even a
                // zero page count runs once, for i = -1.
                for (int i = -1; i < numOfPages; i += 2) {
                    // Only the first element of the returned array is used, and it is cast to a
                    // Bitmap.
                    Bitmap bitmap = (Bitmap) IxriTraEngine.getInstance().createPageBitmap(context,
                            ixriTra.getIxriTraId(), i, new boolean[]{false, false},
                            null, null, null)[0];

                    try {
                        // The name is the id's last segment followed by "_" and "_%04d.jpg",
                        // giving a double underscore; i = -1 formats as "-001", i = 3 as "0003".
                        FileOutputStream fos = new FileOutputStream(new File(getOutputFile(context),
                                new File(ixriTra.getIxriTraId()).getName() + "_" + String.format("_%04d.jpg", i)));

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                        bitmap.recycle();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (callBack != null) {
                        // Integer division counts finished steps: with 6 pages the divisor is 8/2
                        // = 4 and i = -1, 1, 3, 5 reports 25, 50, 75, 100; with 5 pages the
                        // divisor is 3 and reports are about 33, 67, 100.
                        callBack.onProgress(((i + 3) / 2) * 100.0f / ((numOfPages + 2) / 2));
                    }
                }
                if (callBack != null) {
                    callBack.onComplete(ixriTra.getIxriTraId());
                }
                // The thread quits itself from inside its last task, after onComplete has run.
                thread.quit();
            }
        });
    }

    /**
     * Archive the output folder into AlbumStory_&lt;timestamp&gt;.zip inside the app's files directory
     *
     * @param callBack Zipping progress callback
     */
    public static void archiveOutputFolder(final Context context, final String collectionId, final ZipUtil.ZipProgressCallBack callBack) {
        // The copying and zipping run on a "ZIPPING" HandlerThread, while handlerUi sends dialog
        // work to the main thread, because a ProgressDialog must be created and updated there.
        HandlerThread thread = new HandlerThread("ZIPPING");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        final Handler handlerUi = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The copies are made before zipping so the filter's "database_" rule and the
                // collection-name rule can pick them up from the output folder.
                copyDatabase(context);
                copyDranotoDebug(context);
                // The archive goes to the internal files directory, outside the folder being
                // zipped, so it is never packed into itself.
                final File output = new File(context.getFilesDir(), String.format(ALBUM_STORY_ZIP, SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS.format(new Date())));
                ZipUtil.zip(getOutputFile(context), output, new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Keeps files tied to this collection by the last path segment of
                        // collectionId, plus text, csv and log files and the database copies. The
                        // dranotoDebug_ copies are included only when one of these rules matches
                        // their name.
                        return collectionId != null ? (name.contains(new File(collectionId).getName())
                                || name.endsWith(".txt")
                                || name.endsWith(".csv")
                                || name.endsWith(".log")
                                || name.startsWith("database_")
                        ) : (name.endsWith(".txt")
                                || name.endsWith(".csv")
                                || name.endsWith(".log")
                                || name.startsWith("database_")
                        );
                    }
                }, new ZipUtil.ZipProgressCallBack() {
                    // The dialog is set on the main thread but read from the zipping thread; until
                    // the runnable posted by onStart has run it is null, so early progress updates
                    // skip the dialog and go only to callBack.
                    private ProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        handlerUi.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog = new ProgressDialog(context);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setTitle("Create Archive");
                                progressDialog.setMessage("Exporting : " + output.getAbsolutePath() + " ...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        });

                        if (callBack != null) {
                            callBack.onStart();
                        }
                    }

                    @Override
                    public void onProgress(final float progress) {
                        // A UI update is posted only when the rounded percent differs from what
                        // the dialog shows; 41.2 and 41.4 both round to 41 and post nothing new.
                        if (progressDialog != null && progressDialog.getProgress() != Math.round(progress)) {
                            handlerUi.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setProgress(Math.round(progress));
                                }
                            });
                        }

                        if (callBack != null) {
                            callBack.onProgress(progress);
                        }
                    }

                    @Override
                    public void onComplete(final String output) {
                        handlerUi.post(new Runnable() {
                            @Override
                            public void run() {
                                // This runs after any progress updates posted earlier, since the
                                // main-thread queue keeps posting order.
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        });
                        if (callBack != null) {
                            callBack.onComplete(output);
                        }
                    }
                });
                // The thread is told to quit once ZipUtil.zip returns, and its looper stops after
                // this message.
                thread.quit();
            }
        });
    }

    /**
     * Get the album story output folder
     */
    public static File getOutputFile(Context context) {
        File outputDir = context.getExternalFilesDir(null);
        Log.d(TAG, "getOutputFile: " + outputDir);
        return new File(outputDir, AUTO_ALBUM_STORY_FOLDER);
    }

    public static void copyDatabase(Context context) {
        // Asking for the path of any database name and taking its parent yields the app's
        // databases directory without naming a real database.
        File autoGenDatabaseDir = context.getDatabasePath("a").getParentFile();
        File[] autoGenDatabaseFiles = autoGenDatabaseDir.listFiles();

        File outputDir = getOutputFile(context);
        // Every file in that directory, journals included, is copied with a "database_" prefix,
        // and a failure on one file is logged without stopping the others.
        for (File autoGenDatabaseFile : autoGenDatabaseFiles) {
            File fileDest = new File(outputDir, "database_" + autoGenDatabaseFile.getName());
            Log.d(TAG, "copyDatabase: " + autoGenDatabaseFile + " " + fileDest);
            try (FileInputStream reader = new FileInputStream(autoGenDatabaseFile);
                 FileOutputStream writer = new FileOutputStream(fileDest)) {
                byte[] buffer = new byte[8192];
                int size;
                // Copies in 8 KB blocks until read returns -1 at end of file; try-with-resources
                // closes both streams even when a copy fails.
                while ((size = reader.read(buffer)) > 0) {
                    writer.write(buffer, 0, size);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void copyDranotoDebug(Context context) {
        File autoDranotoDebugDir = new File(context.getFilesDir(), "dranotoDebug");
        // listFiles returns null when the dranotoDebug folder does not exist. In that case nothing
        // is copied.
        File[] autoDranotoDebugFiles = autoDranotoDebugDir.listFiles();

        File outputDir = getOutputFile(context);
        if (autoDranotoDebugFiles != null) {
            for (File autoDranotoDebugFile : autoDranotoDebugFiles) {
                // The "dranotoDebug_" prefix keeps these copies apart from the database copies and
                // the exported media in the shared output folder.
                File fileDest = new File(outputDir, "dranotoDebug_" + autoDranotoDebugFile.getName());
                Log.d(TAG, "copyDranotoDebug: " + autoDranotoDebugFile + " " + fileDest);
                try (FileInputStream reader = new FileInputStream(autoDranotoDebugFile);
                     FileOutputStream writer = new FileOutputStream(fileDest)) {
                    byte[] buffer = new byte[8192];
                    int size;
                    // The same 8 KB block loop as in copyDatabase, stopping when read returns -1;
                    // a failed file is logged and the next one is tried.
                    while ((size = reader.read(buffer)) > 0) {
                        writer.write(buffer, 0, size);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
