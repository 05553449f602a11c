/*
 * Builds the producer items of one media cluster by grouping runs of similar neighbouring images
 * and keeping long video segments, then runs TextProcessor on the cluster. process first runs the
 * accurate similarity scan and fills in missing video segments. It then rebuilds the item list in
 * repeated passes, lowering a similarity threshold from 95 by 5 each pass until a stop condition
 * holds. The items of the last pass stay in the cluster.
 */
package com.dranoto.producer;

import android.content.Context;
import android.util.Log;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.service.task.SimilarityScanner;
import com.dranoto.ma.service.task.VideoSegmentScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.text.TextProcessor;

import java.util.List;
import java.util.Map;

/**
 * Holds the context and cluster given at construction. process changes the cluster's producer item
 * list in place, and each grouping pass clears that list before refilling it.
 */
public class MediaClusterProducer {

    private static final String TAG = MediaClusterProducer.class.getSimpleName();
    private Context context;
    private MediaCluster mediaCluster;

    public MediaClusterProducer(Context context, MediaCluster mediaCluster) {

        this.context = context;
        this.mediaCluster = mediaCluster;

    }

    public void process() {
        Log.d(TAG, "process: 00+");

        // This is the similarity percentage a neighbour's score must reach to join a group. It
        // drops by 5 per pass, so passes run at 95, 90 and so on down to 60, eight at most, before
        // the 55 check ends the loop.
        double threshold = 95.0;
        int nSingleItem, nGroupItem, nVideoItem;
        //step1: SimilarityScanner to get accurate similarity score map
        new SimilarityScanner(context, mediaCluster.getMediaList(), AnalysisMode.ACCURATE).run();

        //step1a: if detected video has no segments, try to scan video first
        for (int i = 0; i < mediaCluster.getMediaList().size(); i++) {
            MediaDescriptorDatabase.Media media = mediaCluster.getMediaList().get(i);
            switch (media.getMediaType()) {
                case VIDEO:
                    VideoSegmentScanner videoSegmentScanner = new VideoSegmentScanner(context, media);
                    // run may already supply the segments. scan is forced only when the list is
                    // still null or empty, and any Throwable from it is printed and dropped so
                    // that one bad video does not stop the cluster.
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

        //step2: prepare item for media correspond to the similarity score spec
        do {
            Log.d(TAG, "process: do+");
            //clear old items if re-do
            mediaCluster.getProducerItems().clear();

            nSingleItem = 0;
            nGroupItem = 0;
            nVideoItem = 0;
            for (int i = 0; i < mediaCluster.getMediaList().size(); i++) {
                MediaDescriptorDatabase.Media media = mediaCluster.getMediaList().get(i);
                if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) {
                    Log.d(TAG, "process: 000 ");
                    ProducerItem producerItem = new ProducerItem();
                    producerItem.getMediaList().add(media);
                    // Grows a run of consecutive images. Each next media joins when its score
                    // against the previous run member reaches the threshold; the first miss, or a
                    // missing score map, ends the run.
                    for (int j = i + 1; j < mediaCluster.getMediaList().size(); j++) {
                        MediaDescriptorDatabase.Media nextMedia = mediaCluster.getMediaList().get(j);
                        if (media.getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE) //similarity scan on image only
                        {
                            //compare current media with next media
                            Map<String, Double> map = nextMedia.getSimilarityScore();
                            Log.d(TAG, "process: " + map + " " + media.getFilePath());
                            if (map == null || map.isEmpty()) {
                                //no any score break the inner loop, to check next media
                                break;
                            }
                            // Scores are looked up on the later media, keyed by the file path of
                            // the earlier one. Example: with a threshold of 90, a score of 92.5
                            // extends the run, while 89.9 or a missing key ends it.
                            Double score = map.get(media.getFilePath());
                            Log.d(TAG, "process: " + score);
                            if (score != null && score >= threshold) {
                                producerItem.getMediaList().add(nextMedia);
                                // Moving i to j makes the outer loop resume after the last merged
                                // image. media becomes the new comparison base, so the chain
                                // compares neighbours rather than comparing each image with the
                                // run's first image.
                                i = j;
                                media = nextMedia;
                            } else {
                                break;
                            }
                        } else {
                            mediaCluster.getProducerItems().add(new ProducerItem(nextMedia));
                            i = j;
                        }
                    }
                    //check number of media in producer items
                    if (producerItem.getMediaList().size() > 1) {
                        nGroupItem++;
                    } else {
                        nSingleItem++;
                    }
                    mediaCluster.getProducerItems().add(producerItem);
                } else if (media.getMediaType() == MediaDescriptorDatabase.MediaType.VIDEO) {
                    List<MediaDescriptorDatabase.Media.Segment> segmentList = media.getSegmentList();
                    if (segmentList != null && !segmentList.isEmpty()) {
                        Log.d(TAG, "process: " + segmentList);
                        ProducerItem producerItem = new ProducerItem(media);
                        for (MediaDescriptorDatabase.Media.Segment segment : segmentList) {
                            // Durations are in microseconds, so only segments of at least 3 s are
                            // kept. A video whose segments are all shorter adds no item and is not
                            // counted.
                            if (segment.getDurationUs() >= 3000000) {
                                Log.d(TAG, "process: segment Duration=" + segment.getDurationUs());
                                producerItem.getSegmentList().add(segment);
                            }
                        }
                        if (!producerItem.getSegmentList().isEmpty()) {
                            mediaCluster.getProducerItems().add(producerItem);
                            nVideoItem++;
                        }
                    }
                } else {
                    // Media that is neither image nor video becomes its own item and does not
                    // change the counters.
                    mediaCluster.getProducerItems().add(new ProducerItem(media));
                }
            }
            Log.d(TAG, "process: " + threshold + " " + nGroupItem + " " + nSingleItem + " " + nVideoItem);

            //keep looping until setting available or hit the minimum condition
            if ((nGroupItem + nSingleItem) == 0)  //no any media
                break;
            if (nGroupItem > 1)                   //limit only 1 group
                break;
            if (nSingleItem < 20)                 //fewer than 20 single items
                break;
            // The break below fires after the pass at 60, which leaves that pass's items in place
            // instead of building a pass at 55.
            threshold -= 5.0;  //lower the threshold following setting
            if (threshold < 60.0)   //lowest threshold
                break;

            Log.d(TAG, "process: do-");
        } while (true);

        //step3: summary result
        Log.d(TAG, "process: " + mediaCluster.getProducerItems());

        //step4: generate text
        TextProcessor textProcessor = new TextProcessor(context, mediaCluster);
        // A failure in text generation is printed and swallowed; the items already built stay in
        // the cluster.
        try {
            textProcessor.process();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d(TAG, "process: " + mediaCluster.getTextMap());

    }


}
