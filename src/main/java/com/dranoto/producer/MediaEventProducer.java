/*
 * Prepares every cluster of one media event for production. It clears old producer items, scans
 * each media, wraps each media in a one-media item and generates text per cluster. In accurate
 * mode images are quality-scanned in place. In fast mode their quality and label scans run as
 * LockRunnables posted to named background threads, and a similarity-cluster job over those images
 * is posted after all media have been visited. Text generation runs on the calling thread while
 * that work proceeds. process then blocks on the collected runnables, reports progress after each
 * one and quits the threads.
 */
package com.dranoto.producer;

import android.content.Context;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.director.component.BasicQualitativeFilterForAlbumStory;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.service.task.FastLabelScanner;
import com.dranoto.ma.service.task.FastQualityScanner;
import com.dranoto.ma.service.task.QualityScanner;
import com.dranoto.ma.service.task.VideoSegmentScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.LockRunnable;
import com.dranoto.os.ThreadFactory;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.text.TextProcessor;

import java.util.ArrayList;
import java.util.List;

public class MediaEventProducer {

    private static final String TAG = MediaEventProducer.class.getSimpleName();
    private static final boolean ENABLE_PARALLEL_SCANNER = true;
    private Context context;
    /**
     * Controls the final wait. In fast mode the per-image scanner jobs are collected for waiting
     * only in the FINAL phase; in other phases they are posted but process does not block on them.
     */
    private EventEngine.Phase phase = EventEngine.Phase.FINAL;
    private MediaEvent mediaEvent;
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;
    private OnProgressUpdateListener onProgressUpdateListener;
    /**
     * Prefix of the thread name used for the similarity-cluster job; it is suffixed with this
     * producer's hash code.
     */
    public static final String SIMILAR_GROUP = "SIMILAR_GROUP";

    /**
     * Receives a percentage after each awaited job finishes, ending at 100. It is called on the
     * thread that runs process.
     */
    public interface OnProgressUpdateListener {
        void onProgressUpdate(float percent);
    }

    public MediaEventProducer(Context context, MediaEvent mediaEvent, AnalysisMode analysisMode, OnProgressUpdateListener onProgressUpdateListener, EventEngine.Phase phase) {

        this.context = context;
        this.mediaEvent = mediaEvent;
        this.analysisMode = analysisMode;
        this.onProgressUpdateListener = onProgressUpdateListener;
        this.phase = phase;

    }

    public void process() {
        Log.d(TAG, "process: 00+" + phase);

        // remove producer items left from a previous run
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            // Clearing first lets process run again on the same event without duplicating the
            // items added below.
            mediaCluster.getProducerItems().clear(); //clear old data if reentry
        }
        LockRunnable lockRunnable;
        // Filled only in fast mode, with every image. It is read by the similarity job, which is
        // posted only after this list is complete.
        final List<MediaDescriptorDatabase.Media> forSimilarityScanner = new ArrayList<>();
        final List<LockRunnable> runnableList = new ArrayList<>();
        // media scanning
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            for (int i = 0; i < mediaCluster.getMediaList().size(); i++) {
                final MediaDescriptorDatabase.Media media = mediaCluster.getMediaList().get(i);
                long start = System.currentTimeMillis();
                switch (media.getMediaType()) {
                    case IMAGE:
                        switch (analysisMode) {
                            case ACCURATE:
                                QualityScanner qualityScanner = new QualityScanner(context, media, false);
                                qualityScanner.run();
                                break;
                            case FAST:
                                // media is final so the anonymous runnable can capture it; each
                                // image gets its own quality job and its own label job.
                                lockRunnable = new LockRunnable() {
                                    @Override
                                    protected Object execute() {
                                        FastQualityScanner fastQualityScanner = new FastQualityScanner(context, media);
                                        fastQualityScanner.run();
                                        return null;
                                    }
                                };
                                if (phase == EventEngine.Phase.FINAL) {
                                    runnableList.add(lockRunnable);
                                }
                                // hashCode here belongs to this producer, so all jobs of one run
                                // share thread names, and the quit calls at the end use the same
                                // names.
                                ThreadFactory.post("thread.name.fast.quality.scanner" + hashCode(), lockRunnable);

                                //label scanner
                                lockRunnable = new LockRunnable() {
                                    @Override
                                    protected Object execute() {
                                        FastLabelScanner fastLabelScanner = new FastLabelScanner(context, media);
                                        fastLabelScanner.run();
                                        return null;
                                    }
                                };
                                if (phase == EventEngine.Phase.FINAL) {
                                    runnableList.add(lockRunnable);
                                }
                                ThreadFactory.post("thread.name.label.scanner" + hashCode(), lockRunnable);

                                forSimilarityScanner.add(media);
                                break;
                        }
                        break;
                    case VIDEO:
                        VideoSegmentScanner videoSegmentScanner = new VideoSegmentScanner(context, media);
                        // Video scanning runs synchronously in both modes, and scan is forced only
                        // when run left no segments. The elapsed time, including any forced scan,
                        // is added to a shared counter in JobLogger.
                        videoSegmentScanner.run();
                        if (media.getSegmentList() == null || media.getSegmentList().isEmpty()) {
                            try {
                                videoSegmentScanner.scan();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        JobLogger.videoQualityScanTime += System.currentTimeMillis() - start;
                        break;
                }
                //collect media
                ProducerItem producerItem = new ProducerItem();
                producerItem.getMediaList().add(media);
                mediaCluster.getProducerItems().add(producerItem);
            }
        }
        // cluster analysis
        switch (analysisMode) {
            // Posted after the loop so it sees the complete image list. Unlike the per-image jobs,
            // it is awaited in every phase. In accurate mode nothing is posted, so the wait loop
            // below has nothing to wait on.
            case FAST:
                lockRunnable = new LockRunnable() {
                    @Override
                    protected Object execute() {
                        BasicQualitativeFilterForAlbumStory.prepareSimilarityClusters(forSimilarityScanner, analysisMode, mediaEvent, context);
                        return null;
                    }
                };
                runnableList.add(lockRunnable);
                ThreadFactory.post(SIMILAR_GROUP + hashCode(), lockRunnable);
                break;
        }

        //text generation
        long start = System.currentTimeMillis();
        // Runs on the calling thread while posted jobs may still be working, with each cluster in
        // fast mode. A failure in one cluster is printed, and the next cluster still gets its
        // text.
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            TextProcessor textProcessor = new TextProcessor(context, mediaCluster);
            textProcessor.setFastMode(true);
            try {
                textProcessor.process();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "process: " + (System.currentTimeMillis()-start));

        //wait for complete
        int index = 0;
        int total = runnableList.size();
        // get blocks until that job finishes, taking jobs in the order they were added. Example:
        // with 3 jobs the listener sees 33.3, 66.7 and 100. With no jobs the loop is skipped, so a
        // total of 0 is never divided by.
        for (LockRunnable runnable : runnableList) {
            runnable.get();
            if (onProgressUpdateListener != null) {
                float percent = (++index) * 100f / total;
                onProgressUpdateListener.onProgressUpdate(percent);
            }
        }
        // The quit calls use the same name plus hashCode as the posts above and run after the
        // wait, in both modes.
        ThreadFactory.quit("thread.name.fast.quality.scanner" + hashCode());
        ThreadFactory.quit("thread.name.label.scanner" + hashCode());
        ThreadFactory.quit(SIMILAR_GROUP + hashCode());
        Log.d(TAG, "process: -");
    }


}
