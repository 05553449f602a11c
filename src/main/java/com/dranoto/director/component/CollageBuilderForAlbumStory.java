/*
 * Runs face detection on every image media inside every item of the given clusters, not only on
 * each item's first media. It adds the time and count of each scan to the static JobLogger
 * counters. Items and clusters are left unchanged.
 */
package com.dranoto.director.component;

import android.content.Context;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.service.task.FaceDetectionScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.List;

public class CollageBuilderForAlbumStory {
    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;

    public CollageBuilderForAlbumStory(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                for (MediaDescriptorDatabase.Media media: directorItem.getMediaList()) {
                    switch (media.getMediaType()) {
                        case IMAGE:
                            // Each scan is timed on its own, from just before the scanner runs to
                            // just after it.
                            long startTime = System.currentTimeMillis();
                            new FaceDetectionScanner(context, media, true).run();
                            JobLogger.faceDetectionScanTime += System.currentTimeMillis() - startTime;
                            ++JobLogger.numOfFaceDetectionScan;
                            break;
                    }
                }
            }
        }
    }
}
