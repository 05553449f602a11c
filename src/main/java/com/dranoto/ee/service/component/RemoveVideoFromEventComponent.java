/*
 * Drops every media item that is not an image from each cluster of the input event, then either
 * rejects the event or passes it on as the output. Status changes go through static helpers on
 * OnCompletionComponentAlbumStory. The status is set to ON_PROGRESS first, and to REJECTED with
 * the analysis mode name if the trimmed event can no longer move on.
 */
package com.dranoto.ee.service.component;

import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoveVideoFromEventComponent extends AbstractMediaEventComponent {
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;

    public RemoveVideoFromEventComponent(AnalysisMode analysisMode) {
        this.analysisMode = analysisMode;
    }

    @Override
    public void process(Component.ProcessHandler progressCancel, Component.OnProcessUpdateListener progressUpdate) {
        setOutput(null);

        try {
            // The event is marked ON_PROGRESS, with a null reason, before its media lists are
            // changed.
            OnCompletionComponentAlbumStory.updateEventProgress(getContext(), StoryMediaDescriptorDatabase.StoryStatus.ON_PROGRESS, null, getInput());

            MediaEvent mediaEvent = getInput();
            final long startTime = System.currentTimeMillis();

            JobLogger.logText("Remove Video" + "\n");
            for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
                // Items are collected first and removed after the loop. Removing from the same
                // list inside its for-each loop throws ConcurrentModificationException on standard
                // Java lists.
                List<MediaDescriptorDatabase.Media> toBeRemoved = new ArrayList<>();

                for (MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()) {
                    // Every type other than IMAGE is removed, not only video.
                    if (media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE) {
                        toBeRemoved.add(media);
                    }
                }

                mediaCluster.getMediaList().removeAll(toBeRemoved);
            }

            // After the videos are stripped, the event is checked with index 0. On rejection the
            // output stays null and the database is updated before returning.
            if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(getInput(), 0)) {
                OnCompletionComponentAlbumStory.updateEventProgress(getContext(), StoryMediaDescriptorDatabase.StoryStatus.REJECTED, analysisMode.name(), getInput());
                OnCompletionComponentAlbumStory.updateEventDatabase(getContext(), getInput());
                return;
            }

            this.setOutput(mediaEvent);

            // The time covers the stripping and the check, not the first progress update.
            float calculatingVideoConfidenceTimeMs = System.currentTimeMillis() - startTime;
            JobLogger.logText(String.format("Total time: %.3f seconds\n", (calculatingVideoConfidenceTimeMs) / 1000f));
            JobLogger.logPowerStatus(getContext());
        } catch (Throwable e) {
            e.printStackTrace();

            JobLogger.logText("Exception occurred!!\n");
            JobLogger.logPowerStatus(getContext());

            if (getInput() != null && getInput().getMediaEvent() != null) {
                VideoStoryUtils.updateEventDatabaseForFailed(getContext(), getInput().getMediaEvent());
            }
        }
    }
}
