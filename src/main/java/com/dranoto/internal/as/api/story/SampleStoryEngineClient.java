/*
 * Calls every StoryEngine method once, in order from initialize through close. Each call gets
 * fresh params from that type's builder, and every result is discarded.
 */
package com.dranoto.internal.as.api.story;

import android.app.Activity;

import com.dranoto.as.api.story.StoryEngine;

public class SampleStoryEngineClient extends Activity {
    public void sample() {
        StoryEngine engine = StoryEngine.BUILDER.create();
        engine.initialize(StoryEngine.Initialize.Params.BUILDER.create());
        engine.prepareStoryList(StoryEngine.PrepareStoryList.Params.BUILDER.create());
        engine.retrieveStoryList(StoryEngine.RetrieveStoryList.Params.BUILDER.create());
        engine.retrieveStory(StoryEngine.RetrieveStory.Params.BUILDER.create());
        engine.createStory(StoryEngine.CreateStory.Params.BUILDER.create());
        // cancelCreateStory takes no params and runs only after createStory has returned.
        engine.cancelCreateStory();
        engine.previewIxritra(StoryEngine.PreviewIxritra.Params.BUILDER.create());
        engine.renderIxritra(StoryEngine.RenderIxritra.Params.BUILDER.create());
        // close comes last, and no engine call follows it.
        engine.close();
    }
}
