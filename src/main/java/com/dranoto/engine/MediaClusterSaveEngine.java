/*
 * Renders a media timeline to a video file, either directly or through a background task service.
 * process() builds save parameters from the current settings and calls save(). save() initialises
 * the inherited editor, applies any duration limit and optional preview size, prepares media,
 * builds the timeline and saves through save or saveEx, closing the editor in every case. push()
 * writes the media event as JSON beside the output, packs its path, the extra save parameters and
 * the output path into an intent, and queues it on the nested service. There createFromIntent
 * reads the same extras back into a fresh engine and runs process().
 */
package com.dranoto.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewParam;
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
import com.dranoto.dsg.mmap.api.videoeditor.TimelineType;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaEvent;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.service.AbstractTaskRunningService;
import com.dranoto.util.JNIUtil;
import com.dranoto.videostory.VideoStorySettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class MediaClusterSaveEngine extends RenderEngine {
    private static final String TAG = MediaClusterSaveEngine.class.getSimpleName();

    private String outputFile;
    /**
     * Starts as a non-null instance; when it is set to null, or does not enable the extended save,
     * save() takes the plain save path.
     */
    private EngineUtils.SaveExParams saveExParams = new EngineUtils.SaveExParams();
    /**
     * Replaced by EngineUtils.getMaxOutputDuration in each save(), so setMaxDuration does not
     * decide the limit passed to the editor.
     */
    private int maxDuration = -1;


    @Override
    public void process() {
        SaveParam saveParam = new SaveParam();
        // mkdir creates only the immediate parent folder, and outputFile must be set and have a
        // parent before process() runs.
        new File(outputFile).getParentFile().mkdir();
        saveParam.setSavePath(outputFile);
        VideoStorySettings.Settings settings = VideoStorySettings.getCurrentSettings(context);
        // Output size comes from the current settings; bit rate is fixed at 3,000,000 bit/s and
        // frame rate at 24.
        saveParam.setWidth(settings.getOutputWidth());
        saveParam.setHeight(settings.getOutputHeight());
        saveParam.setBitRate(3000000);
        saveParam.setFrameRate(24);
        Log.d(TAG, "process: " + this.videoStoryTheme.getThemeFileName());
        save(saveParam);
    }

    public void cancel(Context context) {
        if(videoEditor != null) {
            videoEditor.cancel();
        }
    }

    /**
     * Runs one complete render; editor failures are printed and rethrown wrapped in a
     * RuntimeException, and the editor is closed and resources released however the save ends.
     */
    public void save(SaveParam saveParam) {

        Log.i(TAG, "::save: ");
        ManualVideoStoryEngineApi.logBuildVersion();
        com.dranoto.dsg.sdk.Engine.getInstance().setSingleVideoMode(true);

        if (videoEditor == null) {
            videoEditor = new VideoEditor();
            videoEditor.init();
            JNIUtil.setLogPriorityLevel(Log.INFO);
        } else if (videoEditor.isNeedToInit()) {
            videoEditor.init();
        }

        Engine.getInstance().setSupportFastMotion(false);

        maxDuration = EngineUtils.getMaxOutputDuration(context);
        Log.i(TAG, "::save: maxDuration: " + maxDuration);
        if ( maxDuration > 0) {
            videoEditor.setMaxDranotoDuration(maxDuration);
        }

        String processor = Build.BOARD;
        Log.i(TAG, "::save: processor: " + processor + ", System.getProperty(\"ro.board.platform\"): " + System.getProperty("ro.board.platform"));
        // With the extended save enabled, the preview size becomes the extended size and takes its
        // frame rate from the given save parameters.
        if (saveExParams != null && saveExParams.isEnableSaveEx()) {
            PreviewParam previewParam = new PreviewParam();
            previewParam.frameRate = saveParam.frameRate;
            previewParam.height = saveExParams.getPreviewHeight();
            previewParam.width = saveExParams.getPreviewWidth();
            videoEditor.setPreviewParam(previewParam);
        }

        prepareMedia();


        videoEditor.useBarAnalyzer(1);


        Log.i(TAG, "::before buildTimeline: ");
        if (videoStoryTheme != null) {
            videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_AUTO);
        } else {
            videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_MANUAL);
        }

        Log.i(TAG, "::before VE save: ");
        try {
            // The extended branch builds its own SaveParam and shares only the output path with
            // the caller's parameters: size comes from saveExParams, and bit rate and frame rate
            // are fixed. For example, an extended size of 1280 x 720 yields a 1280 x 720 file
            // whatever the settings hold.
            if (saveExParams != null && saveExParams.isEnableSaveEx()) {
                Log.i(TAG, "::save: Ex processor: " + processor + ", save resolution: " + saveExParams.getPreviewWidth() + " x " + saveExParams.getPreviewHeight());
                SaveParam saveEx = new SaveParam();

                File fPath = new File(outputFile);
                new File(fPath.getParent()).mkdir();
                saveEx.setSavePath(outputFile);
                saveEx.setWidth(saveExParams.getPreviewWidth());
                saveEx.setHeight(saveExParams.getPreviewHeight());
                saveEx.setBitRate(3000000);
                saveEx.setFrameRate(24);

                videoEditor.saveEx(saveEx, listener);
            } else {
                Log.i(TAG, "::save: processor: " + processor + ", save resolution: " + saveParam.width + " x " + saveParam.height);
                videoEditor.save(saveParam, listener);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            throw new RuntimeException(th);
        } finally {
            Log.i(TAG, "::before VE close: ");
            videoEditor.close();
            releaseResources();
        }

    }

    public String getOutputFile() {
        return outputFile;
    }

    public MediaClusterSaveEngine setOutputFile(String outputFile) {
        this.outputFile = outputFile;
        return this;
    }

    public EngineUtils.SaveExParams getSaveExParams() {
        return saveExParams;
    }

    public MediaClusterSaveEngine setSaveExParams(EngineUtils.SaveExParams saveExParams) {
        this.saveExParams = saveExParams;
        return this;
    }

    /**
     * Writes the media event as JSON to the output path plus ".json" (/v/out.mp4 gives
     * /v/out.mp4.json) and returns an intent naming that file; a failed write is only logged, and
     * the intent is still returned.
     */
    @Override
    protected Intent getIntentForTaskRunningService() {
        File eventFile = new File(getOutputFile() + ".json");
        eventFile.getParentFile().mkdirs();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(eventFile);
            fileOutputStream.write(JsonUtils.createJsonObject(getMediaEvent()).toString().getBytes());
            fileOutputStream.close();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return new Intent().putExtra("runnable.class", MediaClusterSaveEngine.class)
                .putExtra(MEDIA_EVENT, eventFile.getAbsolutePath())
                .putExtra(SAVE_EX_PARAMAS, getSaveExParams())
                .putExtra(OUTPUT_PATH, getOutputFile());
    }

    /**
     * Extra keys shared by getIntentForTaskRunningService and createFromIntent; writer and reader
     * must use the same strings.
     */
    public static final String MEDIA_EVENT = "media.event";
    public static final String SAVE_EX_PARAMAS = "save.ex.paramas";
    public static final String OUTPUT_PATH = "output.path";

    /**
     * Rebuilds an engine inside the service process from the extras written by
     * getIntentForTaskRunningService. If the event file cannot be read, the error is logged and
     * processing is skipped. Every Throwable is logged and swallowed.
     */
    public static Runnable createFromIntent(final Context context, final Intent intent) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "run: +");
                    MediaClusterSaveEngine engine = new MediaClusterSaveEngine();
                    engine.setContext(context);
                    String mediaEventPath = intent.getStringExtra(MEDIA_EVENT);
                    try {
                        // available() is taken as the whole file size and the file is read in one
                        // call; any read or parse failure ends this run without processing.
                        FileInputStream fileInputStream = new FileInputStream(new File(mediaEventPath));
                        byte[] json = new byte[fileInputStream.available()];
                        fileInputStream.read(json);
                        fileInputStream.close();
                        MediaEvent mediaEvent = (MediaEvent) JsonUtils.createObject(MediaEvent.class, new JSONObject(new String(json)));
                        engine.setMediaEvent(mediaEvent);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        return;
                    }

                    // Each progress update is stored on the current job through EventEngine and
                    // logged, so the job record tracks the latest progress.
                    engine.setListener(new OnProgressUpdateListener() {
                        @Override
                        public void onProgressUpdate(int index, float progress) {
                            EventEngine.Job job = EventEngine.getCurrentJob(context);
                            job.setCurrentProgress(progress);
                            EventEngine.Jobs.insertOrUpdate(context, job);
                            JobLogger.log(TAG, job.toString());
                        }
                    });

                    // A missing extra yields null here, which sends save() down the plain save
                    // path.
                    engine.setSaveExParams((EngineUtils.SaveExParams) intent.getSerializableExtra(SAVE_EX_PARAMAS));
                    engine.setOutputFile(intent.getStringExtra(OUTPUT_PATH));
                    engine.process();
                    Log.d(TAG, "run: -");
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };
    }

    /**
     * Task-running service that runs the queued intents; it registers under its canonical class
     * name.
     */
    public static class MCSE extends AbstractTaskRunningService {
        public MCSE() {
            super(MCSE.class.getCanonicalName());
        }

        /**
         * Synchronized on the class, so concurrent pushes reach the parent push one at a time.
         */
        public static synchronized void push(Context context, Intent intent) {
            push(context, MCSE.class, intent);
        }
    }

    /**
     * Building the intent reads the context, media event and output file, so all three must be set
     * before this call; it also writes the event file.
     */
    public void push() {
        MCSE.push(getContext(), getIntentForTaskRunningService());
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }
}
