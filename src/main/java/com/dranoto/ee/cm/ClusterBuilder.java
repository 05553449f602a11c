/*
 * Deprecated builder of a single cluster from the image and video rows of the media descriptor
 * database, running the quality scanner on rows that need it. It groups consecutive rows whose
 * date gap to the previous row is below intervalLimit, adding only rows not tagged cluster-01,
 * stored under Pictures or DCIM, and with quality 75 or more. A gap at or above the limit ends the
 * scan if more than min items are held, otherwise it discards them and starts over. The collected
 * list is reversed before returning.
 */
package com.dranoto.ee.cm;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ma.service.task.QualityScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.Collections;

@Deprecated
public class ClusterBuilder
{
    private static final String TAG = ClusterBuilder.class.getSimpleName();

    /**
     * A non-positive value turns off the date stop inside process.
     */
    private long dayInterval = -1;
    private long intervalLimit;
    private int min;
    private float qualityThreshold = 50;

    public ClusterBuilder(long dayInterval, long intervalLimit, int min)
    {
        this.dayInterval = dayInterval;
        this.intervalLimit = intervalLimit;
        this.min = min;
    }

    public MediaCluster process(Context context)
    {
        MediaCluster mediaCluster = new MediaCluster();

        String selection = "media_type in ('" + MediaDescriptorDatabase.MediaType.VIDEO +  "','" + MediaDescriptorDatabase.MediaType.IMAGE + "') ";

        Cursor cursor = context.getContentResolver().query(MediaDescriptorDatabase.Medias.URI.getContentUri(context), null, selection, null, null);

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                // Taken once, so every row is compared against the same moment.
                long dayStartTimeInMillis = System.currentTimeMillis();

                long dateTime = -1;
                long dateTimeOffset = -1;

                while(true)
                {
                    MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromCursor(cursor);

                    QualityScanner qualityScanner = new QualityScanner(context, media.getFilePath());
                    if(qualityScanner.needToRun())
                    {
                        qualityScanner.run();

                        media = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                    }

                    // The first row has no predecessor, so its own date is used and its gap is 0.
                    if(dateTime < 0)
                    {
                        dateTime = media.getDateTime();
                    }

                    // Previous row's date minus this row's date, positive when this row is older;
                    // with previous 10,000 and current 7,000 the gap is 3,000, which stays in the
                    // run if intervalLimit is 5,000.
                    long newDateTimeOffset = dateTime - media.getDateTime();

                    if(dateTimeOffset < 0)
                    {
                        dateTimeOffset = newDateTimeOffset;
                    }

                    long offsetOffset = dateTimeOffset - newDateTimeOffset;

                    if(newDateTimeOffset < intervalLimit)
                    {
                        Log.d(TAG, String.format("process: %20d,%20d,%b,%b,%s,%s,%s", newDateTimeOffset, offsetOffset, newDateTimeOffset < intervalLimit, Math.abs(offsetOffset) < intervalLimit, media.getFilePath(), media.getUsedInList(), media.getQuality()));

                        if((media.getUsedInList() == null || media.getUsedInList().isEmpty() || !media.getUsedInList().contains("cluster-01"))
                                && (
                                media.getFilePath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString())
                                        || media.getFilePath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()))
                                && media.getQuality() >= 75
                                )
                        {
                            mediaCluster.getMediaList().add(media);
                        }
                    }
                    else
                    {
                        Log.d(TAG, "process: nMaxSelection = " + min);

                        // With min 3, four held items end the scan; three are cleared and
                        // collection restarts. The row that caused the gap is never added.
                        if (mediaCluster.getMediaList().size() > min)
                        {
                            break;
                        }
                        else
                        {
                            mediaCluster.getMediaList().clear();
                        }
                    }

                    // Stored even when this row was skipped, so the next gap is measured from this
                    // row.
                    dateTime = media.getDateTime();

                    // Stops once a row is dated after now plus dayInterval; here at least min
                    // items are kept, unlike the gap case, which needs more than min.
                    if(dayInterval > 0 && media.getDateTime() > dayInterval + dayStartTimeInMillis)
                    {
                        if (mediaCluster.getMediaList().size() < min)
                        {
                            mediaCluster.getMediaList().clear();
                        }

                        break;
                    }

                    if(!cursor.moveToNext())
                    {
                        break;
                    }

                    dateTimeOffset = newDateTimeOffset;
                }
            }

            cursor.close();
        }

        // Reverses the order in which rows were added.
        Collections.reverse(mediaCluster.getMediaList());

        Log.d(TAG, "process: " + mediaCluster.getMediaList().size());

        return mediaCluster;
    }
}
