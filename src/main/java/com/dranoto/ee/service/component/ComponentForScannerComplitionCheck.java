/*
 * Pipeline step that waits until the media analyzer reports that all scanners have finished. It
 * then dumps every stored media descriptor to media-detail.csv in the output folder and logs the
 * elapsed time and power status. The wait runs first so the file reflects the finished scan.
 */
package com.dranoto.ee.service.component;

import android.database.Cursor;

import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ComponentForScannerComplitionCheck extends AbstractMediaEventComponent {

    private static final String TAG = ComponentForScannerComplitionCheck.class.getSimpleName();

    @Override
    public void process(Component.ProcessHandler processHandler,
                        Component.OnProcessUpdateListener onProcessUpdateListener) {
        setOutput(null);
        updateStatus(EventEngine.JobStatus.WAITING_FOR_MEDIA_ANALYZER);
        final long startTime = System.currentTimeMillis();
        waitForAllScannerComplete();
        saveMediaDetails();
        final long endTime = System.currentTimeMillis();
        // Elapsed time covers both the wait and the CSV export.
        JobLogger.logText(String.format("Media DB Building: %.3f seconds\n",
                (float) (endTime - startTime) / 1000f));
        JobLogger.logPowerStatus(getContext());
    }

    // Returns once all scanners have reported completion on more than 10 consecutive checks,
    // or early with the interrupt status kept when the thread is interrupted.
    private void waitForAllScannerComplete() {
        int completeCount = 0;
        while (true) {
            if (MediaAnalyzer.Statuses.allScannerCompleted(getContext())) {
                completeCount++;
            } else {
                completeCount = 0;
            }
            // Eleven consecutive completed checks are needed, with a sleep after each of the first
            // ten. With a 500 ms interval that takes at least about 5 seconds, and any incomplete
            // check restarts the count.
            if (completeCount > 10) {
                break;
            } else {
                try {
                    Thread.sleep(getParamsMap().getSaveExParams().getMediaAnalyzerWaitInterval());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag before leaving; process still goes on to write
                    // the CSV.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void saveMediaDetails() {
        // Null projection and selection fetch every column of every descriptor row.
        Cursor cursor = getContext().getContentResolver().query(MediaDescriptorDatabase.Medias.URI.getContentUri(getContext()), null, null, null, null);
        if (cursor != null) {
            // An empty table creates no file at all.
            if (cursor.moveToFirst()) {
                BufferedWriter writer = null;
                try {
                    final File f = new File(getParamsMap().getOutputFolder(), "media-detail.csv");
                    // Creates the output folder if it is absent so FileWriter can open the file.
                    f.getParentFile().mkdirs();
                    writer = new BufferedWriter(new FileWriter(f));
                    do {
                        // A row that fails to convert or write is printed, and the loop carries on
                        // with the next row.
                        try {
                            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromCursor(cursor);
                            writer.write(media.getFilePath());
                            writer.write(",");
                            // Each line holds path, date time (empty when null) and quality, with
                            // no header line.
                            writer.write(media.getDateTime() != null ? media.getDateTime().toString() : "");
                            writer.write(",");
                            writer.write(media.getQuality() + "");
                            writer.newLine();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    writer.close();
                    // Nulling the writer after a successful close keeps the finally block from
                    // closing it twice; finally only closes it when an IOException cut the write
                    // short.
                    writer = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
            cursor = null;
        }
    }
}
