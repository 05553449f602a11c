/*
 * Produces layout images for an album story: one set for the base config and one set for each
 * supported config. All image names derive from the event's output path. The event database is
 * updated first. The event is then checked with index 2, and if it cannot move on it is marked
 * REJECTED and the method returns with a null output. When no output path is set, one is
 * allocated, and an empty file is created there if none exists.
 */
package com.dranoto.ee.service.component;

import android.util.Log;

import com.dranoto.albumstory.Config;
import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ixritra.LayoutEngineV3;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.io.File;

public class RendererComponentForAlbumStory extends AbstractMediaEventComponent {
    private static final String TAG = "RendererComponentForAlbumStory";
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;

    public RendererComponentForAlbumStory(AnalysisMode analysisMode) {
        this.analysisMode = analysisMode;
    }

    @Override
    public void process(Component.ProcessHandler progressCancel, Component.OnProcessUpdateListener progressUpdate) {
        try {
            Log.d(TAG, "process: 00");
            this.setOutput(null);

            JobLogger.logText("Renderer" + "\n");

            // The database is written before the check and written again on rejection.
            OnCompletionComponentAlbumStory.updateEventDatabase(getContext(), getInput());

            // The start time is taken after the database update, so the logged total excludes it.
            final long startTime = System.currentTimeMillis();

            if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(getInput(), 2)) {
                OnCompletionComponentAlbumStory.updateEventProgress(getContext(), StoryMediaDescriptorDatabase.StoryStatus.REJECTED, analysisMode.name(), getInput());
                OnCompletionComponentAlbumStory.updateEventDatabase(getContext(), getInput());
                return;
            }

            // A path set by an earlier stage is kept. A new one is allocated only when none is
            // set.
            if (getInput().getOutputPath() == null) {
                File outputFile = new File(AlbumStoryUtils.getNextAutoVideoStoryOutputFilePath(getContext(), getInput().getShortType().getShortName(), getInput().getMediaEvent().getEventStartTimeMs()).getFilePath());
                getInput().setOutputPath(outputFile.getAbsolutePath());
            }

            File outputFile = new File(getInput().getOutputPath());
            if (!outputFile.exists()) {
                // createNewFile returns false when the file already exists. Its result is ignored
                // here, since the exists check already covers that case.
                outputFile.createNewFile();
            }

            Log.d(TAG, "process: 01");

            // The %04d placeholder in this pattern suggests zero-padded frame numbers. For an
            // output path "/d/a.mp4", the names begin "/d/a.mp4_layout." and end ".jpg".
            LayoutEngineV3 baseLayoutEngine = new LayoutEngineV3(getContext(), getInput().getMediaClusterList(Config.BASE), getInput().getOutputPath() + "_layout.%04d.jpg");
            baseLayoutEngine.process();

            // Each supported config gets its own engine, run one after another. The config's
            // simple id is inserted into the file names so the sets do not collide.
            for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
                LayoutEngineV3 layoutEngine = new LayoutEngineV3(getContext(), getInput().getMediaClusterList(config), getInput().getOutputPath() + "_" + config.getSimpleId() + "_layout.%04d.jpg");
                layoutEngine.process();
            }

            Log.d(TAG, "process: 02");

            this.setOutput(getInput());

            // The recorded path is the output file itself, not one of the layout images.
            JobLogger.outputVideoPath = outputFile.getAbsolutePath();

            float renderingTimeMs = System.currentTimeMillis() - startTime;
            JobLogger.logText(String.format("Total time: %.3f seconds\n", (renderingTimeMs) / 1000f));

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

    @Override
    public boolean canProcess() {
        Log.d(TAG, "canProcess: ");
        // Unlike the other components, only a non-null input is required; the stage check happens
        // inside process.
        return (getInput() != null);
    }

    @Override
    public AbstractMediaEventComponent.ParamsMap getParamsMap() {
        return super.getParamsMap();
    }

    public EngineUtils.SaveExParams getSaveExParams() {
        return getParamsMap().getSaveExParams();
    }
}
