/*
 * Runs the director pipeline for one media event. It wraps every producer item of every cluster in
 * a director item, passes the event through seven component stages in a fixed order, then turns
 * each cluster's director items into timed entries measured in the theme's bars. Every stage gets
 * the same MediaEvent and works on it in place, so each one sees what the earlier stages left. The
 * final step reads the theme and its bar length, so the theme must be set on the event by then.
 * After each stage the whole event is appended to one text file named by the run's start time.
 */
package com.dranoto.director;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.component.BasicQualitativeFilter;
import com.dranoto.director.component.CollageBuilder;
import com.dranoto.director.component.MediaReadjust;
import com.dranoto.director.component.MusicChooser;
import com.dranoto.director.component.ThemeBasedTextProcessor;
import com.dranoto.director.component.ThemeChooser;
import com.dranoto.director.component.VideoSegmentBuilder;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.producer.item.ProducerItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaEventDirector {
    private static final String TAG = MediaEventDirector.class.getSimpleName();

    private MediaEvent mediaEvent;
    private Context context;

    static {
        System.loadLibrary("mmap_jni_vs");
    }

    public MediaEventDirector(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        // One timestamp for the whole run, so every stage dump goes into the same file.
        long timestamp = System.currentTimeMillis();

        Log.d(TAG, "process: +" + mediaEvent);
        logMediaEvent(timestamp, "process: +", mediaEvent);
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            for (ProducerItem producerItem : mediaCluster.getProducerItems()) {
                DirectorItem directorItem = new DirectorItem();
                directorItem.getProducerItemList().add(producerItem);
                // Unlike the producer's first-media view, each director item starts with all of
                // the producer item's media.
                directorItem.getMediaList().addAll(producerItem.getMediaList());
                mediaCluster.getDirectorItems().add(directorItem);
            }
        }
        Log.d(TAG, "process: +0" + mediaEvent);
        logMediaEvent(timestamp, "process: +0", mediaEvent);

        //Filter media based on quality (basic)
        BasicQualitativeFilter basicQualitativeFilter = new BasicQualitativeFilter(context, mediaEvent);
        basicQualitativeFilter.process();
        Log.d(TAG, "process: +1" + mediaEvent);
        logMediaEvent(timestamp, "process: +1", mediaEvent);

        //Build collage
        CollageBuilder collageBuilder = new CollageBuilder(context, mediaEvent);
        collageBuilder.process();
        Log.d(TAG, "process: +2" + mediaEvent);
        logMediaEvent(timestamp, "process: +2", mediaEvent);

        //Build a video segment stack
        VideoSegmentBuilder videoSegmentBuilder = new VideoSegmentBuilder(context, mediaEvent);
        videoSegmentBuilder.process();
        Log.d(TAG, "process: +3" + mediaEvent);
        logMediaEvent(timestamp, "process: +3", mediaEvent);

        //Readjust the media with the segment
        MediaReadjust mediaReadjust = new MediaReadjust(context, mediaEvent);
        mediaReadjust.process();
        Log.d(TAG, "process: +3.0" + mediaEvent);
        logMediaEvent(timestamp, "process: +3.0", mediaEvent);


        //Choose theme
        ThemeChooser themeChooser = new ThemeChooser(context, mediaEvent);
        themeChooser.process();
        Log.d(TAG, "process: +4" + mediaEvent);
        logMediaEvent(timestamp, "process: +4", mediaEvent);

        ThemeBasedTextProcessor themeBasedTextProcessor = new ThemeBasedTextProcessor(context, mediaEvent);
        themeBasedTextProcessor.process();
        Log.d(TAG, "process: +4.0" + mediaEvent);
        logMediaEvent(timestamp, "process: +4.0", mediaEvent);

        //Choose final music track
        MusicChooser musicChooser = new MusicChooser(context, mediaEvent);
        musicChooser.process();
        Log.d(TAG, "process: +5" + mediaEvent);
        logMediaEvent(timestamp, "process: +5", mediaEvent);

        // Lengths are bar multiples converted to microseconds, e.g. a 2.0 s bar with an image
        // multiple of 2 gives 4,000,000 µs, and a collage multiple of 3 gives 6,000,000 µs.
        float secsPerBar = mediaEvent.getVideoStoryTheme().getBarDurationSec();
        long singleImageUs = (long)(mediaEvent.getVideoStoryTheme().getBarMultipleMap().get(MediaType.IMAGE) * secsPerBar * 1000000);
        long collageUs = (long)(mediaEvent.getVideoStoryTheme().getBarMultipleMap().get(MediaType.COLLAGE) * secsPerBar * 1000000);

        long minSegmentMs = (long)(secsPerBar * 1000);
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            List<DirectorItem> directorItemList = new ArrayList<>();
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                if (directorItem.getMediaList().isEmpty())
                    continue;
                switch (directorItem.getFirstMediaType()) {
                    case IMAGE:
                        // More than one media means a collage, which gets the collage length; a
                        // single image gets the image length. Both start at 0.
                        if (directorItem.getMediaList().size() > 1) {
                            directorItem.getSegmentList().add(new Media.Segment().setStartTimeUs(0).setEndTimeUs(collageUs));
                        } else {
                            directorItem.getSegmentList().add(new Media.Segment().setStartTimeUs(0).setEndTimeUs(singleImageUs));
                        }
                        directorItemList.add(directorItem);
                        break;
                    case VIDEO:
                        for (Media.Segment segment : directorItem.getSegmentList()) {
                            // Round the segment down to whole bars, in microseconds
                            long value = (long)(segment.getDurationSec() * 1000) / minSegmentMs;
                            // E.g. with a 2000 ms bar, a 5.3 s segment gives 5300 / 2000 = 2 whole
                            // bars, so 2 × 2000 × 1000 = 4,000,000.
                            long durationMs = value * minSegmentMs * 1000;
                            // A segment shorter than one bar rounds to 0 and is dropped.
                            if (durationMs > 0) {
                                // The midpoint is read before start and end are changed, so the
                                // trimmed segment stays centred; e.g. a midpoint of 10,000,000
                                // with 4,000,000 gives 8,000,000–12,000,000. The segment object
                                // itself is changed.
                                long midUs = segment.getMidUs();
                                segment.setStartTimeUs(midUs - (durationMs / 2));
                                segment.setEndTimeUs(midUs + (durationMs / 2));
                                // One new item per kept segment, holding only the first media; the
                                // producer item list is not carried over.
                                DirectorItem directorItem1 = new DirectorItem();
                                directorItem1.getMediaList().add(directorItem.getFirstMedia());
                                directorItem1.getSegmentList().add(segment);
                                directorItemList.add(directorItem1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Replaces the cluster's list: items with no media, types other than image and video,
            // and the original video items are all left out.
            mediaCluster.getDirectorItems().clear();
            mediaCluster.getDirectorItems().addAll(directorItemList);
            Log.d(TAG, "process: " + mediaCluster);
        }

        Log.d(TAG, "process: -" + mediaEvent);
        logMediaEvent(timestamp, "process: -", mediaEvent);
    }


    /**
     * Appends a stage label, the event, and then for each cluster every media, producer item and
     * director item to the run's file, one per line.
     */
    private void logMediaEvent(long timestamp, String message, MediaEvent mediaEvent) {
        FileOutputStream fileOutputStream = null;
        try {
            // Append mode, so the stage dumps of one run pile up in order in the same file.
            fileOutputStream = new FileOutputStream("/sdcard/videostory/MediaEventDirector-" + timestamp + ".txt", true);
            fileOutputStream.write(message.getBytes());
            fileOutputStream.write("\n".getBytes());
            fileOutputStream.write(mediaEvent.toString().getBytes());
            fileOutputStream.write("\n".getBytes());
            for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
                for (Media media : mediaCluster.getMediaList()) {
                    // A null entry still writes its newline, leaving a blank line that keeps the
                    // count of lines.
                    if (media != null)
                        fileOutputStream.write(media.toString().getBytes());
                    fileOutputStream.write("\n".getBytes());
                }
                for (ProducerItem producerItem : mediaCluster.getProducerItems()) {
                    if (producerItem != null)
                        fileOutputStream.write(producerItem.toString().getBytes());
                    fileOutputStream.write("\n".getBytes());
                }
                for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                    if (directorItem != null)
                        fileOutputStream.write(directorItem.toString().getBytes());
                    fileOutputStream.write("\n".getBytes());
                }
            }
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
