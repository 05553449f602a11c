/*
 * Builds a test event from the .jpg files in a folder named TEST_EVENT at the root of external
 * storage, and tracks attempts in a status.txt file in that folder. needToRun uses the folder
 * contents and the status file to decide whether to build anything. process then puts every
 * matching file into one cluster, spans the event from the earliest to the latest media time, and
 * stores it as the result. Each process call that passes needToRun updates the status file through
 * onRetry, while onCompleted ends the cycle and reSetFolderEvent restarts it.
 */
package com.dranoto.ee.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.ma.service.task.MediaMetadataRetrieverScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaevents.MediaEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FolderEventFinder extends EventFinder {
    private static final String TAG = FolderEventFinder.class.getName();

    /**
     * TEST_EVENT is a constant string, so it is available while this field initialises even though
     * it is declared further down.
     */
    private static final File TEST_EVENT_FOLDER = new File(Environment.getExternalStorageDirectory(), FolderEventFinder.TEST_EVENT);
    /**
     * Holds three lines: a fixed header, a status string and a retry count; see readStatus and
     * writeStatus.
     */
    private static final File TEST_EVENT_FOLDER_STATUS_TXT = new File(TEST_EVENT_FOLDER, "status.txt");
    private static final boolean SCOPE_ENABLE = true;

    public FolderEventFinder() {
        // Passes TEST_EVENT as the event type, so the result's short type is looked up from it.
        super(TEST_EVENT);
    }

    @Override
    public void process() {
        if (!needToRun())
            return;

        // The extension check ignores case, so IMG.JPG is included; other media in the folder are
        // skipped.
        File[] files = TEST_EVENT_FOLDER.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".jpg");
            }
        });
        if (files != null) {
            Log.d(TAG, "process: " + files.length);
            MediaEvent mediaEvent = new MediaEvent();
            // -1 marks both bounds as unset; the first media sets both, and later media only widen
            // them.
            mediaEvent.setEventStartTimeMs(-1);
            mediaEvent.setEventEndTimeMs(-1);
            mediaEvent.setMediaClusterList(new ArrayList<MediaCluster>());
            MediaCluster mediaCluster = new MediaCluster();
            mediaEvent.getMediaClusterList().add(mediaCluster);
            mediaCluster.setMediaFilePathsList(new ArrayList<String>());
            for (File file : files) {
                mediaCluster.getMediaFilePathsList().add(file.getAbsolutePath());

                MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(getContext(), file.getAbsolutePath());
                // A file unknown to the database is inserted synchronously, scanned according to
                // its type, and queried again so the record reflects what the scanners stored.
                if (media == null) {
                    media = MediaDescriptorDatabase.Media.createFromFile(file.getAbsolutePath());
                    MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
                    String filePath = file.getAbsolutePath();
                    switch (media.getMediaType()) {
                        case IMAGE:
                            new BitmapFactoryScanner(getContext(), filePath).run();
                            new ExifScanner(getContext(), filePath).run();
                            break;
                        case VIDEO:
                            new MediaMetadataRetrieverScanner(getContext(), filePath).run();
                            break;
                    }
                    media = MediaDescriptorDatabase.Medias.query(getContext(), file.getAbsolutePath());
                }

                // Example: dates 500, 300, 800 set the start to 500 then 300 and the end to 500
                // then 800, so the event spans 300 to 800.
                if (mediaEvent.getEventStartTimeMs() < 0) {
                    mediaEvent.setEventStartTimeMs(media.getDateTime());
                }

                if (media.getDateTime() < mediaEvent.getEventStartTimeMs()) {
                    mediaEvent.setEventStartTimeMs(media.getDateTime());
                }

                if (mediaEvent.getEventEndTimeMs() < 0) {
                    mediaEvent.setEventEndTimeMs(media.getDateTime());
                }
                if (media.getDateTime() > mediaEvent.getEventEndTimeMs()) {
                    mediaEvent.setEventEndTimeMs(media.getDateTime());
                }
            }
            // The single cluster shares the event's bounds.
            mediaCluster.setStartTimestampMs(mediaEvent.getEventStartTimeMs());
            mediaCluster.setEndTimestampMs(mediaEvent.getEventEndTimeMs());
            mediaEvent.setEventType(TEST_EVENT);

            // Face scanning is turned off before building, so the base createMediaEvent only
            // resolves media records here.
            setFaceRecognizerScanner(false);
            setResult(createMediaEvent(mediaEvent, getEventType(), getContext(), isFaceRecognizerScanner()));
        }
        // Runs even when listFiles returned null, so every call that passed needToRun counts as an
        // attempt.
        onRetry();
    }

    /**
     * Returns false when the folder is missing, holds no .jpg files, or the status file reads
     * COMPLETED or a retry count above 4. Example: with no status file, the first run writes count
     * 0 and each later run adds one; once the file reads 5, the folder is skipped, giving six runs
     * in all.
     */
    public static boolean needToRun() {
        if (SCOPE_ENABLE && !TEST_EVENT_FOLDER.exists()) {
            Log.d(TAG, "needToRun: 6");
            return false;
        }

        if (SCOPE_ENABLE) {
            File[] files = TEST_EVENT_FOLDER.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".jpg");
                }
            });

            if (files == null || files.length <= 0) {
                Log.d(TAG, "needToRun: 2");
                return false;
            }

            if (TEST_EVENT_FOLDER_STATUS_TXT.exists()) {
                Object[] status = readStatus();
                Integer retryCount = (Integer) status[1];
                if (status[0].equals(COMPLETED) || retryCount > 4) {
                    Log.d(TAG, "needToRun: 3");
                    return false;
                } else {
                    Log.d(TAG, "needToRun: 4");
                }
            } else
                Log.d(TAG, "needToRun: 5");

        } else {
            Log.d(TAG, "needToRun: 1");
        }
        return true;
    }

    public static final String COMPLETED = "COMPLETED";
    public static final String TEST_EVENT = "Test Event";

    /**
     * Defaults to NEW and 0. The header line is skipped, a missing line keeps its default, and any
     * read or parse error is only printed, leaving whatever values were filled so far.
     */
    public static Object[] readStatus() {
        Object[] status = {"NEW", 0};
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(TEST_EVENT_FOLDER_STATUS_TXT)));
            {
                br.readLine();
                String statusStr = br.readLine();
                String retryStr = br.readLine();
                if (statusStr != null) {
                    status[0] = statusStr;
                }
                if (retryStr != null) {
                    status[1] = Integer.valueOf(retryStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Overwrites the file with the header, status and count; status must hold two non-null entries
     * because toString is called on each.
     */
    public static void writeStatus(Object[] status) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(TEST_EVENT_FOLDER_STATUS_TXT)));
            bw.write("This is a status file");
            bw.newLine();
            bw.write(status[0].toString());
            bw.newLine();
            bw.write(status[1].toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null)
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Starts from PROCESS with count 0 when no file exists; otherwise it keeps the stored status
     * and adds one to the count.
     */
    public static void onRetry() {
        Object[] status = {"PROCESS", 0};
        if (TEST_EVENT_FOLDER_STATUS_TXT.exists()) {
            status = readStatus();
            status[1] = ((Integer) status[1]) + 1;
        }
        writeStatus(status);
    }

    /**
     * Marks the file COMPLETED while keeping its retry count, which stops needToRun from running
     * the folder again.
     */
    public static void onCompleted() {
        Object[] status = {COMPLETED, 0};
        if (TEST_EVENT_FOLDER_STATUS_TXT.exists()) {
            status = readStatus();
            status[0] = COMPLETED;
        }
        writeStatus(status);
    }

    public static void reSetFolderEvent(Context context) {
        // The delete happens inside the log message; exists is evaluated first because string
        // concatenation runs left to right, so the message reports the state before deletion.
        Log.d(TAG, "reSetFolderEvent: exists = " + TEST_EVENT_FOLDER_STATUS_TXT.exists() + " delete = " + TEST_EVENT_FOLDER_STATUS_TXT.delete());
    }

}
