/*
 * Builds media clusters from the image and video rows of the media descriptor database. process
 * keeps DCIM rows not tagged cluster-01 and hands their MV items to MVMediaClusteringEngine. Each
 * resulting group becomes a MediaCluster whose images are quality-scanned when needed and kept
 * only at or above qualityThreshold, while videos are kept as they are. Clusters are ordered by
 * expected duration, longest first, and read back through getMediaClusters. Each run also writes
 * the input and grouping to a text file and a CSV under the app's videostory folder.
 */
package com.dranoto.ee.cm;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ma.service.task.QualityScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MVClusterBuilder
{
    private static final String TAG = MVClusterBuilder.class.getSimpleName();

    private long dayInterval = -1;
    private float qualityThreshold = 50;

    /**
     * Result of the last process call; cleared when it starts and handed out as the same list by
     * getMediaClusters.
     */
    private List<MediaCluster> mediaClusters = new ArrayList<>();

    public MVClusterBuilder(long dayInterval, float qualityThreshold)
    {
        this.dayInterval = dayInterval;
        this.qualityThreshold = qualityThreshold;
    }

    public void process(Context context)
    {
        mediaClusters.clear();

        String selection = "media_type in ('" + MediaDescriptorDatabase.MediaType.VIDEO +  "','" + MediaDescriptorDatabase.MediaType.IMAGE + "') ";

        Cursor cursor = context.getContentResolver().query(MediaDescriptorDatabase.Medias.URI.getContentUri(context), null, selection, null, null);

        ArrayList<MVMediaItem> mvMediaItemList = new ArrayList<>();
        // Maps file path back to the full row so clustered MV items can be turned into Media
        // again; a duplicate path keeps the last row read.
        Map<String, MediaDescriptorDatabase.Media> mediaMap = new HashMap<>();

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                long dayStartTimeInMillis = System.currentTimeMillis();

                do
                {
                    MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromCursor(cursor);

                    // Every row read goes into the map, including the one that triggers the stop
                    // below and rows filtered out later.
                    mediaMap.put(media.getFilePath(), media);

                    Log.d(TAG, "process: " + media.getMediaType());
                    Log.d(TAG, "process: " + media);
                    Log.d(TAG, "process: " + dayInterval + " " + media.getDateTime() + " " + dayStartTimeInMillis);

                    // Ends the scan at the first row older than now minus dayInterval, so no later
                    // row is read, whatever its date; a non-positive dayInterval reads all rows.
                    if(dayInterval > 0 && media.getDateTime() < dayStartTimeInMillis - dayInterval)
                    {
                        break;
                    }

                    // The DCIM test looks for the folder name anywhere in the lower-cased path,
                    // not as a path prefix.
                    if((media.getUsedInList() == null
                            || media.getUsedInList().isEmpty()
                            || !media.getUsedInList().contains("cluster-01"))
                            && media.getFilePath().toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())
                            )
                    {
                        mvMediaItemList.add(media.getMvMediaItems());
                    }
                }
                while(cursor.moveToNext());
            }

            cursor.close();
        }

        Log.d(TAG, "process: " + dayInterval + " " + qualityThreshold);
        Log.d(TAG, "process: 00 " + mvMediaItemList.size());

        // No row qualified, so mediaClusters stays empty.
        if(mvMediaItemList.size() <= 0)
        {
            return;
        }

        // A single item bypasses the clustering engine and the quality check and forms a one-item
        // cluster.
        if(mvMediaItemList.size() <= 1)
        {
            MediaCluster mediaCluster = new MediaCluster();

            MediaDescriptorDatabase.Media media = mediaMap.get(mvMediaItemList.get(0).getFilePath());
            mediaCluster.getMediaList().add(media);

            mediaClusters.add(mediaCluster);

            return;
        }

        MVMediaClusteringEngine mediaClusteringEngine = new MVMediaClusteringEngine();
        ArrayList<ArrayList<MVMediaItem>> list = mediaClusteringEngine.clusterMediaItems(mvMediaItemList);

        try
        {
            // One timestamp names both files so a run's .txt and .csv pair up.
            long timeStamp = System.currentTimeMillis();

            File file = new File(context.getFilesDir() + "/videostory", "clusterBuilder" + timeStamp + ".txt");
            file.getParentFile().mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // The text file holds the input items as JSON, a newline, then the grouping as JSON.
            fileOutputStream.write(JsonUtils.createJsonObject(mvMediaItemList).toString().getBytes());
            fileOutputStream.write("\n".getBytes());
            fileOutputStream.write(JsonUtils.createJsonObject(list).toString().getBytes());

            fileOutputStream.close();

            file = new File(context.getFilesDir() + "/videostory", "clusterBuilder" + timeStamp + ".csv");
            fileOutputStream = new FileOutputStream(file);

            for(int i = 0; i < list.size(); i++)
            {
                ArrayList<MVMediaItem> mediaItemList = list.get(i);

                for(int j = 0; j < mediaItemList.size(); j++)
                {
                    MVMediaItem mvMediaItem = mediaItemList.get(j);

                    // Path, timestamp and duration without decimals, latitude, longitude, and the
                    // index of the item's group in the engine output.
                    String record = String.format("%s,%.0f,%.0f,%f,%f,%d", mvMediaItem.getFilePath(), mvMediaItem.getTimestamp(), mvMediaItem.getDuration(), mvMediaItem.getLatitude(), mvMediaItem.getLongitude(), i);
                    fileOutputStream.write(record.getBytes());
                    fileOutputStream.write("\n".getBytes());
                }
            }

            fileOutputStream.close();
        }
        catch(Throwable e)
        {
            // A failure while writing these files is printed and ignored; the clusters are still
            // built below.
            e.printStackTrace();
        }

        Log.d(TAG, "process: 01 " + list.size());

        for(ArrayList<MVMediaItem> mvMediaItems : list)
        {
            MediaCluster mediaCluster = new MediaCluster();

            // Added before it is filled, so a group whose images all fall below the threshold
            // still yields an empty cluster.
            mediaClusters.add(mediaCluster);

            for(MVMediaItem mvMediaItem : mvMediaItems)
            {
                // Found because every clustered item came from a row stored in mediaMap.
                MediaDescriptorDatabase.Media media = mediaMap.get(mvMediaItem.getFilePath());
                Log.d(TAG, "process: " + media.getMediaType());

                // Rows of any other media type are left out of the cluster.
                switch(media.getMediaType())
                {
                    case IMAGE:

                        QualityScanner qualityScanner = new QualityScanner(context, media.getFilePath());
                        if(qualityScanner.needToRun())
                        {
                            qualityScanner.run();
                            media = MediaDescriptorDatabase.Medias.query(context, media.getFilePath());
                        }

                        // With threshold 50, an image of quality 49.5 is dropped and one of 50 is
                        // kept.
                        if(media.getQuality() >= qualityThreshold)
                        {
                            mediaCluster.getMediaList().add(media);
                        }

                        break;

                    case VIDEO:
                        mediaCluster.getMediaList().add(media);
                        break;
                }
            }
        }
        Log.d(TAG, "process: 02 " + mediaClusters.size());

        // Longest expected duration first
        Collections.sort(mediaClusters, new Comparator<MediaCluster>()
        {
            @Override
            public int compare(MediaCluster o1, MediaCluster o2)
            {
                // calculateExpectedTimeSec(0) is the sort key; clusters with equal values keep
                // their order because Collections.sort is stable.
                long value1 = o1.calculateExpectedTimeSec(0);
                long value2 = o2.calculateExpectedTimeSec(0);

                int ret = 0;

                if(value1 == value2)
                {
                    ret = 0;
                }
                else if(value1 > value2)
                {
                    ret = -1;
                }
                else
                {
                    ret = 1;
                }

                return ret;
            }
        });

        for(MediaCluster mediaCluster : mediaClusters)
        {
            Log.d(TAG, "process: " + mediaCluster.calculateExpectedTimeSec(0));
        }
    }

    public List<MediaCluster> getMediaClusters()
    {
        return mediaClusters;
    }
}
