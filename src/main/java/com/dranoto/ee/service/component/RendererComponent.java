/*
 * Renders the input event to a video file. It picks the collage video maker or the media cluster
 * save engine according to how many videos and images the event holds. The output path is
 * requested first and stored on the input only after rendering returns; the input then becomes the
 * output. Progress from the save engine is written into the job and persisted on each update.
 * canProcess admits only inputs with a positive expected time for index 2.
 */
package com.dranoto.ee.service.component;

import android.util.Log;

import com.dranoto.common.component.Component;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.CollageVideoMakerEngine;
import com.dranoto.engine.MediaClusterSaveEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.util.Map;

/**
 * Media Event Renderer
 */

public class RendererComponent extends AbstractMediaEventComponent {
    private static final String TAG = "RendererComponent";

    @Override
    public void process(Component.ProcessHandler progressCancel, Component.OnProcessUpdateListener progressUpdate) {
        // The start time is taken before the try block, so the total time includes the output path
        // lookup.
        long startTime = System.currentTimeMillis();
        try {
            Log.d(TAG, "perform: 03 ");
            this.setOutput(null);

            updateStatus(EventEngine.JobStatus.RENDERER_PROCESS);
            JobLogger.logText("Renderer" + "\n");

            // The path is fetched before the counts are checked, so it is requested even when the
            // method returns early below.
            VideoStoryUtils.OutputFile outputFile = VideoStoryUtils.getNextAutoVideoStoryOutputFilePath(getContext(), getInput().getShortType().getShortName(), getInput().getMediaEvent().getEventStartTimeMs());

            boolean renderWithCollageVideoMaker = false;
            Map<MediaDescriptorDatabase.MediaType, Integer> directorMediaCount = getInput().getDirectorMediaCount();
            // Any video, or more than 12 images, sends the event to the save engine. With no
            // video, 3 to 12 images choose the collage. For example, 0 videos and 5 images choose
            // the collage, while 0 videos and 2 images return with a null output and no failure
            // recorded. A count missing from the map unboxes null and throws, and the catch then
            // marks the event failed.
            if (directorMediaCount.get(MediaDescriptorDatabase.MediaType.VIDEO) > 0 || directorMediaCount.get(MediaDescriptorDatabase.MediaType.IMAGE) > 12) {
                renderWithCollageVideoMaker = false;
            } else if (directorMediaCount.get(MediaDescriptorDatabase.MediaType.IMAGE) >= 3) {
                renderWithCollageVideoMaker = true;
            } else {
                return;
            }

            // Even when the collage is chosen, the save engine is used instead if the save params
            // do not support the collage maker.
            if (renderWithCollageVideoMaker && getSaveExParams().isSupportCollageVideoMaker()) {
                CollageVideoMakerEngine collageVideoMakerEngine = new CollageVideoMakerEngine(getInput(), outputFile.getFilePath());
                collageVideoMakerEngine.process();
            } else {
                invokeVERendering(outputFile);
            }

            getInput().setOutputPath(outputFile.getFilePath());

            this.setOutput(getInput());

            // A static JobLogger field receives the path, so it reflects the latest render.
            JobLogger.outputVideoPath = outputFile.getFilePath();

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

    /**
     * Configures the save engine with the context, the event, a progress listener, the save params
     * and the output file, then starts it with push. Each progress update stores the percentage on
     * the job, persists the job and logs it. layoutIndex is not used.
     */
    private void invokeVERendering(VideoStoryUtils.OutputFile outputPath) {
        MediaClusterSaveEngine mMediaClusterSaveEngine = new MediaClusterSaveEngine();
        mMediaClusterSaveEngine.setContext(getContext());
        mMediaClusterSaveEngine.setMediaEvent(getInput());
        mMediaClusterSaveEngine.setListener(new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(int layoutIndex, float percentage) {
                getJob().setCurrentProgress(percentage);
                EventEngine.Jobs.insertOrUpdate(getContext(), getJob());
                JobLogger.log(TAG, getJob().toString());
            }
        });
        mMediaClusterSaveEngine.setSaveExParams(getSaveExParams());

        Log.i(TAG, "::process: outputPath: " + outputPath);
        mMediaClusterSaveEngine.setOutputFile(outputPath.getFilePath());
        mMediaClusterSaveEngine.push();
    }

    @Override
    public boolean canProcess() {
        return (getInput() != null && getInput().calculateExpectedTimeSec(2) > 0);
    }

    @Override
    public AbstractMediaEventComponent.ParamsMap getParamsMap() {
        return super.getParamsMap();
    }

    /**
     * The save params come from the shared params map.
     */
    public EngineUtils.SaveExParams getSaveExParams() {
        return getParamsMap().getSaveExParams();
    }
}
