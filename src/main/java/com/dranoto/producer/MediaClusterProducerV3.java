/*
 * Builds a per-media item list for one cluster. Every image first gets face data and every video
 * gets segments, rescanning when they are missing. Images then become one-image items, and videos
 * keep segments of at least 1 s. Items are appended to the cluster's existing list, and text is
 * then generated with TextProcessor switched to fast mode.
 */
package com.dranoto.producer;

import android.content.Context;
import android.util.Log;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ma.service.task.FaceDetectionScanner;
import com.dranoto.ma.service.task.VideoSegmentScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.text.TextProcessor;

import java.util.List;

public class MediaClusterProducerV3 {

    private static final String TAG = MediaClusterProducerV3.class.getSimpleName();
    private Context context;
    private MediaCluster mediaCluster;

    public MediaClusterProducerV3(Context context, MediaCluster mediaCluster) {

        this.context = context;
        this.mediaCluster = mediaCluster;

    }

    public void process() {
        Log.d(TAG, "process: 00+");

        //step1: check if missing media info, must re-scan first
        for (int i = 0; i < mediaCluster.getMediaList().size(); i++) {
            MediaDescriptorDatabase.Media media = mediaCluster.getMediaList().get(i);
            switch (media.getMediaType()) {
                case IMAGE:
                    FaceDetectionScanner faceDetectionScanner = new FaceDetectionScanner(context, media);
                    // run comes first, and scan is forced only if no faces were recorded. Its
                    // failures are printed and ignored, so the loop moves on to the next media.
                    faceDetectionScanner.run();
                    if (media.getFaceList() == null || media.getFaceList().isEmpty()) {
                        try {
                            faceDetectionScanner.scan();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case VIDEO:
                    VideoSegmentScanner videoSegmentScanner = new VideoSegmentScanner(context, media);
                    // Videos fall back to scan the same way when run leaves the segment list null
                    // or empty.
                    videoSegmentScanner.run();
                    if (media.getSegmentList() == null || media.getSegmentList().isEmpty()) {
                        try {
                            videoSegmentScanner.scan();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
        Log.d(TAG, "process: " + mediaCluster.getMediaList());

        //step2: one item per image, one item per video with usable segments
        for (int i = 0; i < mediaCluster.getMediaList().size(); i++) {
            MediaDescriptorDatabase.Media media = mediaCluster.getMediaList().get(i);
            switch (media.getMediaType()) {
                case IMAGE:
                    // Each image gets its own item holding just that media, with no grouping by
                    // faces or by similarity.
                    ProducerItem producerItem = new ProducerItem();
                    producerItem.getMediaList().add(media);
                    mediaCluster.getProducerItems().add(producerItem);
                case VIDEO:
                    List<MediaDescriptorDatabase.Media.Segment> segmentList = media.getSegmentList();
                    // A null or empty segment list produces no item.
                    if (segmentList != null && !segmentList.isEmpty()) {
                        Log.d(TAG, "process: " + segmentList);
                        ProducerItem item = new ProducerItem(media);
                        for (MediaDescriptorDatabase.Media.Segment segment : segmentList) {
                            // The threshold is in microseconds: 1000000 is 1 s, so a 0.8 s segment
                            // is dropped and a 1.2 s segment is kept. If no segment survives, no
                            // item is added.
                            if (segment.getDurationUs() >= 1000000) { //allow min. 1s
                                Log.d(TAG, "process: segment Duration=" + segment.getDurationUs());
                                item.getSegmentList().add(segment);
                            }
                        }
                        if (!item.getSegmentList().isEmpty()) {
                            mediaCluster.getProducerItems().add(item);
                        }
                    }
                    break;
            }
        }

        //step3: summary result
        Log.d(TAG, "process: " + mediaCluster.getProducerItems());

        //step4: generate light text
        TextProcessor textProcessor = new TextProcessor(context, mediaCluster);
        // Set before process so this run uses fast mode.
        textProcessor.setFastMode(true);
        // Any Throwable from text generation is printed and ignored; the items above stay in the
        // cluster.
        try {
            textProcessor.process();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d(TAG, "process: " + mediaCluster.getTextMap());

    }


}
