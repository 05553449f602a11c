/*
 * Builds the producer items of one media cluster by face count. First it makes sure each image has
 * face data and each video has segments. It then merges images showing exactly one face into items
 * of up to three, keeps video segments of at least 3 s, and wraps any other media in its own item.
 * Images absorbed into an earlier group are tracked in a local list so they are not handled twice.
 * Items are appended to the cluster's existing list, and TextProcessor then runs on the cluster.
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

import java.util.ArrayList;
import java.util.List;

public class MediaClusterProducerV2 {

    private static final String TAG = MediaClusterProducerV2.class.getSimpleName();
    private Context context;
    private MediaCluster mediaCluster;

    public MediaClusterProducerV2(Context context, MediaCluster mediaCluster) {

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
                    // run comes first, and detection is forced with scan only when the face list
                    // is still null or empty. A Throwable from scan is printed and ignored, so
                    // such an image is later treated as not having a single face.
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
                    // Videos use the same fallback: scan runs only if run left no segments.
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

        //step2: group images showing a single face, up to 3 per item
        List<MediaDescriptorDatabase.Media> addedMediaList = new ArrayList<>();
        for (int i = 0; i < mediaCluster.getMediaList().size(); i++) {
            MediaDescriptorDatabase.Media media = mediaCluster.getMediaList().get(i);
            if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                Log.d(TAG, "process: 000 ");
                if (addedMediaList.contains(media)) //already added, no need to process
                {
                    continue;
                }
                ProducerItem producerItem = new ProducerItem();
                producerItem.getMediaList().add(media);
                // Only an image with exactly one detected face starts a group. Images with zero
                // faces, several faces or a null face list stay as one-image items.
                if (media.getFaceList() != null && media.getFaceList().size() == 1) //1 person only
                {
                    // The search does not stop at a gap: it passes over images that are already
                    // used or not single-face and keeps scanning toward the end of the list.
                    // Example: A(1 face), B(2), C(1), D(1), E(1) gives the items [A, C, D], [B]
                    // and [E].
                    for (int j = i + 1; j < mediaCluster.getMediaList().size(); j++) {
                        MediaDescriptorDatabase.Media nextMedia = mediaCluster.getMediaList().get(j);
                        if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                            if (!addedMediaList.contains(nextMedia)) { //already added, no need to process
                                if (nextMedia.getFaceList() != null && nextMedia.getFaceList().size() == 1) {
                                    addedMediaList.add(nextMedia);
                                    producerItem.getMediaList().add(nextMedia);
                                }
                            }
                        }
                        // The size is checked after every candidate, so a group closes as soon as
                        // it holds three images, counting the starting one.
                        if (producerItem.getMediaList().size() >= 3) {
                            break;
                        }
                    }
                }
                // The starting image itself is never put into addedMediaList. That is enough,
                // because the outer loop only moves forward past it.
                mediaCluster.getProducerItems().add(producerItem);
            } else if (media.getMediaType() == MediaDescriptorDatabase.MediaType.VIDEO) {
                List<MediaDescriptorDatabase.Media.Segment> segmentList = media.getSegmentList();
                if (segmentList != null && !segmentList.isEmpty()) {
                    Log.d(TAG, "process: " + segmentList);
                    ProducerItem producerItem = new ProducerItem(media);
                    for (MediaDescriptorDatabase.Media.Segment segment : segmentList) {
                        // Segment durations are in microseconds, so 3000000 keeps segments of 3 s
                        // or more. A video left with no such segment adds no item.
                        if (segment.getDurationUs() >= 3000000) {
                            Log.d(TAG, "process: segment Duration=" + segment.getDurationUs());
                            producerItem.getSegmentList().add(segment);
                        }
                    }
                    if (!producerItem.getSegmentList().isEmpty()) {
                        mediaCluster.getProducerItems().add(producerItem);
                    }
                }
            } else {
                //collect normal media
                mediaCluster.getProducerItems().add(new ProducerItem(media));
            }
        }

        //step3: summary result
        Log.d(TAG, "process: " + mediaCluster.getProducerItems());

        //step4: generate text
        TextProcessor textProcessor = new TextProcessor(context, mediaCluster);
        // A TextProcessor failure is printed and ignored; the items built above stay in the
        // cluster.
        try {
            textProcessor.process();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d(TAG, "process: " + mediaCluster.getTextMap());

    }


}
