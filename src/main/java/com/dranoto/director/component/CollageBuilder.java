/*
 * Runs face detection on each image item of the event's clusters, then folds single-face images
 * into collage items. Face detection comes first because the grouping step reads each first
 * media's face list. Each cluster's item list is changed in place.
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

public class CollageBuilder {
    private Context context;
    private MediaEvent mediaEvent;

    public CollageBuilder(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            // Detection time and count are added to the static JobLogger counters. startTime is
            // reset for each item so that each scan is timed on its own.
            long startTime = System.currentTimeMillis();
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                startTime = System.currentTimeMillis();
                switch (directorItem.getFirstMediaType()) {
                    case IMAGE:
                        new FaceDetectionScanner(context, directorItem.getFirstMedia(), true).run();
                        JobLogger.faceDetectionScanTime += System.currentTimeMillis() - startTime;
                        ++JobLogger.numOfFaceDetectionScan;
                        break;
                }
            }
            DirectorItem collageDirectorItem = null;
            // The isEmpty check keeps get(i) from running on an empty cluster. The loop ends once
            // i passes the last item.
            for (int i = 0; !mediaCluster.getDirectorItems().isEmpty(); ) {
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                if (directorItem.getFirstMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                    List<MediaDescriptorDatabase.Media.Face> faceList = directorItem.getFirstMedia().getFaceList();
                    // The first item whose image has exactly one face becomes the anchor, and
                    // later single-face items are removed with their first media appended to it.
                    // With items A, B, C and D, each showing one face and A holding one media, B
                    // and C join A. A's list then reaches 3, the anchor is closed, and D starts a
                    // new one.
                    if (faceList != null && faceList.size() == 1) {
                        if (collageDirectorItem == null) {
                            collageDirectorItem = directorItem;
                        } else {
                            mediaCluster.getDirectorItems().remove(directorItem);
                            // Removing an item shifts the next item into slot i, so i is stepped
                            // back here and advanced below to that same slot.
                            --i;
                            collageDirectorItem.getMediaList().add(directorItem.getFirstMedia());
                            if (collageDirectorItem.getMediaList().size() > 2) {
                                collageDirectorItem = null;
                            }
                        }
                    }
                }
                if (++i >= mediaCluster.getDirectorItems().size()) {
                    break;
                }
            }
        }
    }
}
