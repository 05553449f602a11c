/*
 * Picks a burst of recent pictures from the media descriptor content provider and tags them as
 * used. Rows are read in provider order and split into runs whose neighbouring timestamps differ
 * by less than a gap. The scan stops at the first run found to be larger than nMaxSelection;
 * otherwise it keeps the run in progress when the rows run out. If the scan reaches media older
 * than the current time window, it restarts with a wider gap, then a wider window. The result
 * lives in a static list read through getMediaListImage, and analyze then calls filter steps whose
 * bodies are empty.
 */
package com.dranoto.producer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.location.LocationTextDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class MediaSelection {
    private static final String TAG = "MediaSelection";
    boolean SCOPE_ENABLE_DETAIL_LOG = true;
    /**
     * context, the image list and nMaxSelection are static. Each new instance therefore overwrites
     * them for every other instance and for getMediaListImage.
     */
    private static Context context;
    private LocationTextDB locationTextDB;
    private static List<MediaDescriptorDatabase.Media> mediaListImage = new ArrayList<>();
    private static int nMaxSelection;

    public MediaSelection(Context appContent, int imageNum) {
        context = appContent;
        this.nMaxSelection = imageNum;

        //initial locationTextDB
        locationTextDB = new LocationTextDB(context);
    }

    public void process() {

        //prepare image media
        if (mediaListImage.size() > 0) {
            mediaListImage.clear();
        }
        getMediaFromDatabase();

        //assume get some location text
        locationTextDB.getLocationTextList();

        //filter media for recommendations
        analyze();
    }

    private void getMediaFromDatabase() {
        Log.d(TAG, "getMediaFromDatabase: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Log.d(TAG, "getMediaFromDatabase: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaDescriptorDatabase.Medias.URI.getContentUri(null);

        // No selection or sort order is passed. The run logic below treats a positive
        // previous-minus-current timestamp as a gap, so it expects rows newest first.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        MediaDescriptorDatabase.Media item;
        long previousTimestamp = -1;
        long previousGap = -1;
        // Time windows reach back from now: 2 days, 8 days, 32 days, then -1 for no limit. Each of
        // the first three windows is tried with gaps of 5, 10 and 15 minutes, and the open window
        // is reached with the 5-minute gap, giving up to ten scans in all.
        long[] range = new long[]{2L * 24 * 60 * 60 * 1000, 8L * 24 * 60 * 60 * 1000, 30L * 24 * 60 * 60 * 1000 + 2L * 24 * 60 * 60 * 1000, -1/* any */};
        long[] gap = new long[]{5 * 60 * 1000, 10 * 60 * 1000, 15 * 60 * 1000};
        int rangeIndex = 0;
        int gapIndex = 0;
        if (cursor != null) {
            try {
            if (cursor.moveToFirst()) {
                long now = System.currentTimeMillis();
                do {
                    item = MediaDescriptorDatabase.Media.createFromCursor(cursor);
                    // On the first row of a scan both trackers start from that row, so diff is 0
                    // and the row opens the run if it passes the filters.
                    if (previousTimestamp < 0) {
                        previousTimestamp = item.getDateTime();
                    }
                    if (previousGap < 0) {
                        previousGap = previousTimestamp - item.getDateTime();
                    }
                    long diff = previousTimestamp - item.getDateTime();
                    long changed = previousGap - diff;
                    // Example with a 5-minute gap: rows at 10:00, 9:58 and 9:50 give diffs of 2
                    // and 8 minutes. 9:58 joins the run, and 9:50 starts a new one unless the run
                    // already exceeds nMaxSelection.
                    if (diff < gap[gapIndex]) {
                        Log.d(TAG, String.format("getMediaFromDatabase: %20d,%20d,%b,%b,%s,%s", diff, changed, diff < gap[gapIndex], Math.abs(changed) < gap[gapIndex], item.getFilePath(), item.getUsedInList()));
                        // Rows whose usedInList contains cluster-01 are skipped. Only files under
                        // the public Pictures or DCIM directories are collected.
                        if (item.getUsedInList() == null || item.getUsedInList().isEmpty() || !item.getUsedInList().contains("cluster-01")) { //tag for skip re-use in demo
                            if (item.getFilePath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString())
                                    || item.getFilePath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString())) {
                                mediaListImage.add(item);
                            }
                        }
                    } else {
                        Log.d(TAG, "getMediaFromDatabase: nMaxSelection = " + nMaxSelection);
                        // A run is kept only if it is strictly larger than nMaxSelection;
                        // otherwise it is discarded and the current row starts a new run. A run
                        // still open when the rows run out is kept whatever its size.
                        if (mediaListImage.size() > nMaxSelection) {
                            break;
                        }
                        mediaListImage.clear();
                        if (item.getUsedInList() == null || item.getUsedInList().isEmpty() || !item.getUsedInList().contains("cluster-01")) { //tag for skip re-use in demo
                            if (item.getFilePath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString())
                                    || item.getFilePath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString())) {
                                mediaListImage.add(item);
                            }
                        }
                    }
                    previousTimestamp = item.getDateTime();
                    previousGap = diff;

                    //media beyond the current range: restart the scan with the next gap/range
                    if (range[rangeIndex] > 0 && item.getDateTime() < now - range[rangeIndex]) {
                        mediaListImage.clear(); //not big enough, try next range
                        cursor.moveToPosition(-1);
                        previousTimestamp = -1;
                        previousGap = -1;
                        if (++gapIndex >= gap.length) {
                            gapIndex = 0;
                            ++rangeIndex;
                        }
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }
        }

        //update usedInList tag first
        for (MediaDescriptorDatabase.Media media : mediaListImage) {
            // Every selected media is tagged with cluster-01- plus the first collected item's date
            // time and written back through insertOrUpdate before the order is reversed. An empty
            // list skips the loop, so get(0) is never reached on it.
            media.setUsedInList("cluster-01-"+mediaListImage.get(0).getDateTime());
            MediaDescriptorDatabase.Medias.insertOrUpdate(this.context, media);
        }

        //reverse the collected media order
        Collections.reverse(mediaListImage);

        Log.d(TAG, "getMediaFromDatabase: " + mediaListImage.size());
    }

    /**
     * Returns the shared static list itself, so a later process call on any instance clears and
     * refills what callers hold.
     */
    public static List<MediaDescriptorDatabase.Media> getMediaListImage() {
        return mediaListImage;
    }

    /*
     * Filter media by criteria
     */
    private void analyze() {
        // The five steps run in this order but have empty bodies, so the result is the list
        // collected above.
        supportedTypesFilters();
        checkForSpecialMedia();
        qualityFilters();
        patternDescriptors();
        priorityFilters();
    }

    //supported types filters (no-op)
    private void supportedTypesFilters() {

    }

    //special media check (no-op)
    private void checkForSpecialMedia() {

    }

    //pattern descriptors (no-op)
    private void patternDescriptors() {

    }

    //prioritized selections (no-op)
    private void priorityFilters() {

    }

    //quality filters (no-op)
    private void qualityFilters() {

    }

}
