/*
 * Turns the event carried by the input into a stored story, but only when no output path is set
 * yet. It counts the media across all clusters and reserves the next manual video story output
 * path. It then builds a story with a cover photo, a title and a date subtitle, and writes one
 * story media row per file. The story row is saved only if
 * OnCompletionComponentAlbumStory.canMoveToNextAlbumStory allows it. The event is marked with its
 * output path either way, and the input always passes through unchanged as output.
 */
package com.dranoto.ee.service.component;

import android.text.format.DateFormat;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.component.Component;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.story.StoryMediaDescriptorDatabase;

import java.util.Date;
import java.util.List;

public class CreateStoryComponent extends AbstractMediaEventComponent {
    // constants
    private static final String TAG = CreateStoryComponent.class.getName();

    // public methods
    @Override
    public void process(Component.ProcessHandler ph, Component.OnProcessUpdateListener opl) {
        MediaEvent mediaEvent = getInput();
        Log.d(TAG, "process: " + mediaEvent.getOutputPath());

        // An event that already has an output path is only forwarded, so a second story is not
        // built for it.
        if(mediaEvent.getOutputPath() == null) {
            com.dranoto.mediaevents.MediaEvent eventOutput = mediaEvent.getMediaEvent();
            Log.d(TAG, "process: " + eventOutput + " " + eventOutput.getEventStartTimeMs() + " " + eventOutput.getEventType());

            // Total file count over every cluster, stored as the story's number of photos;
            // clusters of 2 and 3 paths give 5.
            int sum = 0;
            for(MediaCluster cluster : eventOutput.getMediaClusterList()) {
                sum += cluster.getMediaFilePathsList().size();
            }
            // This one path is used both as the story id and as the owner id of every media row,
            // which ties the rows to the story.
            final AlbumStoryUtils.OutputFile outputFile = AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(getContext());
            List list = AlbumStoryUtils.getCoverPhotoList(getContext(), eventOutput);
            String coverPhoto = (String) list.get(0);
            Log.d(TAG, "process: " + coverPhoto);
            StoryMediaDescriptorDatabase.Story story = new StoryMediaDescriptorDatabase.Story()
                    .setStoryId(outputFile.getFilePath())
                    .setStoryType(StoryMediaDescriptorDatabase.StoryType.AUTO)
                    .setCurrentStatus(StoryMediaDescriptorDatabase.StoryStatus.NEW)
                    .setRequestTime(Long.MIN_VALUE)
                    .setStoryCoverPhoto(coverPhoto)
                    .setStoryTitle(AlbumStoryUtils.getAlbumTitle(getContext(), eventOutput))
                    .setStorySubtitle(DateFormat.format("dd MMM yyyy", new Date(eventOutput.getEventStartTimeMs())).toString())
                    .setNumberOfPhotos((long) sum);
            // A 1-based position that runs across all clusters; each media's three small values
            // are index / 2 in integer division, so positions 1, 2, 3 and 4 give 0, 1, 1 and 2.
            int index = 1;
            Log.d(TAG, "process: 00001 ");
            MediaDescriptorDatabase.Media row;
            long currentTime = System.currentTimeMillis();
            for(MediaCluster cluster : eventOutput.getMediaClusterList()) {
                for(String path : cluster.getMediaFilePathsList()) {
                    StoryMediaDescriptorDatabase.Media media;
                    // The stored descriptor for the path is preferred; when the lookup returns
                    // null, the media is built from the file itself.
                    row = MediaDescriptorDatabase.Medias.query(getContext(), path);
                    if(row != null) {
                        media = new StoryMediaDescriptorDatabase.Media(outputFile.getFilePath(), row);
                    } else {
                        media = new StoryMediaDescriptorDatabase.Media(outputFile.getFilePath(), MediaDescriptorDatabase.Media.createFromFile(path));
                    }
                    story.getMediaList().add(media);
                    media.setSmallQuality((long) (index / 2));
                    media.setSmallValue((long) (index / 2));
                    media.setSmallRevenue((long) (index / 2));
                    // One timestamp, taken before the loop, is shared by every row of this story.
                    media.setLastUpdate(currentTime);
                    StoryMediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
                    index++;
                }
            }
            Log.d(TAG, "process: 00002 ");
            // After the loop, index is the file count + 1, so each count is (files + 2) / 2; with
            // 3 files, index ends at 4 and each count is 2.
            story.setSmallQualityCount((long) ((index + 1) / 2));
            story.setSmallValueCount((long) ((index + 1) / 2));
            story.setSmallRevenueCount((long) ((index + 1) / 2));
            if(OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 0)) {
                StoryMediaDescriptorDatabase.Stories.insertOrUpdate(getContext(), story);
            }

            // The event is marked created even when the story row above was not saved, and that
            // status is then persisted.
            eventOutput.setVsOutputFilePath(outputFile.getFilePath());
            eventOutput.setVsCreated(true);
            new MediaEventsDataSource(getContext()).updateVSCreationStatusForEvent(eventOutput);
            Log.d(TAG, "process: 00003 ");
        }
        setOutput(getInput());
    }

}
