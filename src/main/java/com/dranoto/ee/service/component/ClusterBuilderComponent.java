/*
 * Pipeline step that clusters every stored media descriptor whose path lies under a DCIM folder.
 * It exports those media and the resulting clusters as CSV files in the output folder, then logs
 * the elapsed time and power status. The two try blocks are independent, so a failure while
 * clustering still lets the stored cluster list be exported and timed.
 */
package com.dranoto.ee.service.component;

import android.os.Environment;

import com.dranoto.common.component.Component;
import com.dranoto.common.io.CsvWriter;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.mediaclustering.db.MediaClusteringDataSource;

import java.util.ArrayList;
import java.util.List;

public class ClusterBuilderComponent extends AbstractMediaEventComponent {

    private static final String TAG = ClusterBuilderComponent.class.getSimpleName();

    @Override
    public void process(Component.ProcessHandler processHandler, Component.OnProcessUpdateListener onProcessUpdateListener) {
        setOutput(null);
        updateStatus(EventEngine.JobStatus.CLUSTER_BUILDER_PROCESS);

        final long startTime = System.currentTimeMillis();

        try {
            MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine(getParamsMap().getContext());
            List<MediaDescriptorDatabase.Media> storyMediaList = MediaDescriptorDatabase.Medias.queryAll(getParamsMap().getContext());


            final ArrayList<MediaItem> inputMediaItemArray = new ArrayList<>();
            final List<MediaDescriptorDatabase.Media> dcimMedias = new ArrayList<>();
            for (final MediaDescriptorDatabase.Media storyMedia : storyMediaList) {
                // Matching is a case-insensitive substring test on the DCIM directory's name, so
                // any path containing that name anywhere is kept.
                if (storyMedia.getFilePath().toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {
                    dcimMedias.add(storyMedia);
                    inputMediaItemArray.add(storyMedia.getMediaItems());
                }
            }
            CsvWriter.writeMediaList(getContext(), dcimMedias, getParamsMap().getOutputFolder());
            // The clusters are not taken from this call; the second block reads the stored list
            // back from MediaClusteringDataSource.
            mediaClusteringEngine.clusterMediaItems(inputMediaItemArray);
        } catch (Throwable t) {
            t.printStackTrace();
        }


        try {
            MediaClusteringDataSource mediaClusteringDataSource = new MediaClusteringDataSource(getContext());
            mediaClusteringDataSource.open();
            List<MediaCluster> clusterList = mediaClusteringDataSource.loadClusterList();
            mediaClusteringDataSource.close();
            CsvWriter.writeMediaClusterList(getContext(), clusterList, getParamsMap().getOutputFolder());

            final long endTime = System.currentTimeMillis();
            // Elapsed time runs from before the first block, so it covers filtering, the media
            // export and clustering; for example, 2500 ms logs 2.500 seconds.
            JobLogger.logText(String.format("Clustering data in DCIM folder: %.3f seconds\n", (float) (endTime - startTime) / 1000f));
            JobLogger.logPowerStatus(getContext());
        } catch (Throwable t) {
            t.printStackTrace();
            JobLogger.logText("Exception occurred!!\n");
            JobLogger.logPowerStatus(getContext());
        }
    }
}
