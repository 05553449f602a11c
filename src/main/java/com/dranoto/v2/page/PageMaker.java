/*
 * Analyzes a list of media files in the background and writes one comma-separated line per file to
 * media_list.txt on external storage. The work runs on the singleton's single handler thread, so
 * calls to start are queued and performed one after another. For each path, perform loads or
 * creates the media record and runs the bitmap, EXIF and quality scanners on it. It then groups
 * all the records with both an accurate and a fast similarity scanner. The output lists grouped
 * media first, each tagged with its group index, and then the rest.
 */
package com.dranoto.v2.page;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.ma.service.task.AccurateSimilarityScanner;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.FastSimilarityScanner;
import com.dranoto.ma.service.task.QualityScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.ma.service.task.ExifScannerV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageMaker {
    private static final String TAG = PageMaker.class.getCanonicalName();

    private static final PageMaker INSTANCE = new PageMaker();

    public static PageMaker getInstance() {
        return INSTANCE;
    }

    private Handler handler;

    private PageMaker() {
        // The thread is started before its looper is read, because HandlerThread.getLooper returns
        // null for a thread that has not been started.
        HandlerThread handlerThread = new HandlerThread(PageMaker.class.getSimpleName());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void start(final Context context, final List<String> pathList) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only IOException from perform is caught here.
                    perform(context, pathList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void perform(Context context, List<String> pathList) throws IOException {
        Log.d(TAG, "perform: +");
        List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<>();
        for(String mediaPath : pathList) {
            Log.d(TAG, "perform: " + mediaPath);
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, mediaPath);
            // A path with no database record gets a new one built from the file, so every path in
            // the list yields a record.
            if (media == null) {
                media = MediaDescriptorDatabase.Media.createFromFile(mediaPath);
            }
            BitmapFactoryScanner.scan(media);
            ExifScannerV2.scan(media);
            QualityScanner scanner = new QualityScanner(context, media, false);
            scanner.run();
            mediaList.add(media);
        }
        Log.d(TAG, "perform: ++");
        AccurateSimilarityScanner accurateSimilarityScanner = new AccurateSimilarityScanner(context, mediaList);
        accurateSimilarityScanner.scan();
        List<List<MediaDescriptorDatabase.Media>> groupedMediaList = accurateSimilarityScanner.getSimilarityGroupedMediaList();
        FastSimilarityScanner fastSimilarityScanner = new FastSimilarityScanner(context, mediaList);
        fastSimilarityScanner.scan();
        List fastSimilarityList = fastSimilarityScanner.getSimilarityGroupedMediaList();
        Log.d(TAG, "perform: -- " + fastSimilarityList.size());
        // Without an append flag, FileOutputStream replaces any earlier media_list.txt.
        FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "media_list.txt"));
        try {
        int index = 0;
        for (List<MediaDescriptorDatabase.Media> group : groupedMediaList) {
            for (MediaDescriptorDatabase.Media m : group) {
                // Linear search for the first fast-similarity group that holds this record; -1
                // means it is in none.
                int fastGroupIdx = -1;
                for(int i = 0; i < fastSimilarityList.size(); i ++) {
                    List fastGroup = (List) fastSimilarityList.get(i);
                    if(fastGroup.contains(m)) {
                        fastGroupIdx = i;
                        break;
                    }
                }
                // Columns are: path, date-time, quality, latitude and longitude (0 when null),
                // accurate group index, two fixed -1 columns, memo-pic state (0 when null), food
                // and panorama flags as 1 or 0, and fast group index.
                String str = String.format("%s,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d", m.getFilePath(),
                        m.getDateTime(), m.getQuality(),
                        (double)(m.getLatitude() == null ? 0 : m.getLatitude()),
                        (double)(m.getLongitude() == null ? 0 : m.getLongitude()),
                        index, -1, -1,
                        m.getMemoPicState() == null ? 0 : m.getMemoPicState(),
                        m.isFood() ? 1 : 0,
                        m.isPanorama() ? 1 : 0,
                        fastGroupIdx);
                Log.d(TAG, "perform: " + str);
                fos.write(str.getBytes());
                fos.write("\n".getBytes());
                // Removing each grouped record leaves mediaList holding only the ungrouped ones
                // for the loop below. For example, groups [[a,b],[c]] over [a,b,c,d] give a and b
                // index 0 and c index 1, and d is then written with -1.
                mediaList.remove(m);
            }
            index ++;
        }
        for (MediaDescriptorDatabase.Media m : mediaList) {
            int fastGroupIdx = -1;
            for(int i = 0; i < fastSimilarityList.size(); i ++) {
                List fastGroup = (List) fastSimilarityList.get(i);
                if(fastGroup.contains(m)) {
                    fastGroupIdx = i;
                    break;
                }
            }
            String str = String.format("%s,%d,%f,%f,%f,%d,%d,%d,%d,%d,%d,%d", m.getFilePath(),
                    m.getDateTime(), m.getQuality(),
                    (double)(m.getLatitude() == null ? 0 : m.getLatitude()),
                    (double)(m.getLongitude() == null ? 0 : m.getLongitude()),
                    -1, -1, -1,
                    m.getMemoPicState() == null ? 0 : m.getMemoPicState(),
                    m.isFood() ? 1 : 0,
                    m.isPanorama() ? 1 : 0,
                    fastGroupIdx);
            Log.d(TAG, "perform: " + str);
            fos.write(str.getBytes());
            fos.write("\n".getBytes());
        }
        } finally {
            // Closing in finally releases the file even when a write fails partway.
            fos.close();
        }
        Log.d(TAG, "perform: -");
    }
}
