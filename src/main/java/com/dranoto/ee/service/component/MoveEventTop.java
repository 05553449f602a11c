/*
 * Takes the first story, in the order the full query returns them, whose status is not COMPLETED.
 * It stamps that story's request time with the current time, saves it and stops; other stories are
 * untouched, and nothing is read from input.
 */
package com.dranoto.ee.service.component;

import com.dranoto.common.component.Component;
import com.dranoto.story.StoryMediaDescriptorDatabase;

import java.util.List;

public class MoveEventTop extends AbstractMediaEventComponent {
    @Override
    public void process(Component.ProcessHandler processHandler, Component.OnProcessUpdateListener onProcessUpdateListener) {

        List<StoryMediaDescriptorDatabase.Story> stories = StoryMediaDescriptorDatabase.Stories.queryAll(getContext());
        for (StoryMediaDescriptorDatabase.Story story : stories) {
            if (story.getCurrentStatus() != StoryMediaDescriptorDatabase.StoryStatus.COMPLETED) {
                story.setRequestTime(System.currentTimeMillis());
                StoryMediaDescriptorDatabase.Stories.insertOrUpdate(getContext(), story);
                break;
            }
        }
    }
}
