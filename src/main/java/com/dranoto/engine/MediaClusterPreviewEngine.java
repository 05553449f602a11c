/*
 * Plays a media timeline onto a GL surface view with live audio. process() passes the configured
 * surface and the inherited listener to preview(). preview() initialises or reuses the inherited
 * editor, prepares media, and sets the preview size, frame rate and any duration limit. It then
 * builds the timeline, starts a 44.1 kHz stereo 16-bit AudioTrack and calls playWithAudio with
 * callbacks that send frames to the surface and PCM to the track. After playWithAudio returns, the
 * track, the editor and the engine resources are released, so each call sets everything up again.
 */
package com.dranoto.engine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.dranoto.dsg.mmap.api.videoeditor.AudioOutCallback;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewParam;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewSurface;
import com.dranoto.dsg.mmap.api.videoeditor.TimelineType;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.studio.view.MmsaGLSurfaceView;
import com.dranoto.util.JNIUtil;

public class MediaClusterPreviewEngine extends RenderEngine {


    private static String TAG = MediaClusterPreviewEngine.class.getSimpleName();
    /**
     * Handed to the editor through getMaximumAudioOutprogressDifferent; the field is static and
     * not final, so all instances share one value.
     */
    private static int AUDIO_DROP_FRAME_INTERVAL = 50;

    private MmsaGLSurfaceView surface;

    private int width = 1280;

    private int height = 720;

    /**
     * Counts failed AudioTrack starts; preview() retries itself while this is below 5 and resets
     * it to 0 once it moves past the audio setup.
     */
    private int countRetryPreview = 0;

    /**
     * Overwritten at the start of each preview() by EngineUtils.getMaxOutputDuration, so a value
     * from setMaxDuration does not reach the editor; -1 means no limit.
     */
    private int maxDuration = -1;

    @Override
    public void process() {
        preview(surface, listener);
    }



    /**
     * Media must be prepared and the timeline built before playWithAudio starts, and all teardown
     * happens at the end of this method; it returns early, before any audio work, when surface is
     * null.
     */
    private void preview(final MmsaGLSurfaceView surface, final OnProgressUpdateListener listener) {

        ManualVideoStoryEngineApi.logBuildVersion();
        com.dranoto.dsg.sdk.Engine.getInstance().setSingleVideoMode(true);
        // A new editor is created and initialised once; a reused editor is initialised again only
        // when it reports that it needs it.
        if (videoEditor == null) {
            videoEditor = new VideoEditor();
            videoEditor.init();
            JNIUtil.setLogPriorityLevel(Log.INFO);
        } else if (videoEditor.isNeedToInit()) {
            videoEditor.init();
        }

        Engine.getInstance().setSupportFastMotion(false);

        prepareMedia();

        // Frame rate is fixed at 24; width and height come from the fields, 1280 x 720 unless the
        // setters changed them.
        PreviewParam previewParam = new PreviewParam();
        previewParam.frameRate = 24;
        String processor = Build.BOARD;
        previewParam.width = width;
        previewParam.height = height;
        Log.i(TAG, "::preview: processor: " + processor + ", previewParam.width: " + previewParam.width + ", previewParam.height: " + previewParam.height);
        Log.i(TAG, "::preview: System.getProperty(\"ro.board.platform\"): " + System.getProperty("ro.board.platform") +
                ", System.getProperty(\"ro.boot.hardware\"): " + System.getProperty("ro.boot.hardware") +
                ", System.getProperty(\"ro.hardware\"): " + System.getProperty("ro.hardware"));

        try {
            // A null surface ends the preview here, before it is registered with the engine; an
            // exception while checking validity is only logged and setup continues.
            if (surface != null) {

                Log.i(TAG, "::preview: surface.getHolder().getSurface().isValid(): " + surface.getHolder().getSurface().isValid());
            } else {
                Log.i(TAG, "::preview: surface is null!!");
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Engine.getInstance().setMmsaGLSurfaceView(surface);

        // duration
        maxDuration = EngineUtils.getMaxOutputDuration(context);
        Log.i(TAG, "::preview: maxDuration: " + maxDuration);
        // Zero or negative values leave the editor's duration limit untouched.
        if (maxDuration > 0) {
            videoEditor.setMaxDranotoDuration(maxDuration);
        }

        videoEditor.setPreviewParam(previewParam);
        videoEditor.useBarAnalyzer(1);


        Log.i(TAG, "::preview >> buildTimeline: ");
        // A theme on the engine selects the automatic timeline; without one the manual timeline is
        // built.
        if (videoStoryTheme != null) {
            videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_AUTO);
        } else {
            videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_MANUAL);
        }

        Log.i(TAG, "::preview >> AudioTrack: ");
        // The minimum buffer size for 44,100 Hz, two channels, 16-bit PCM becomes the stream
        // buffer of the track.
        int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        try {
            audioTrack.play();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The failed track is released and the thread waits 50 ms before a retry creates a new
            // track.
            try {
                audioTrack.release();
                Thread.sleep(50);
            } catch (Exception err) {
                err.printStackTrace();
            }
            // retry preview when the audio track fails to start
            if (countRetryPreview < 5) {
                // Each retry reruns preview() from the start, repeating editor setup and timeline
                // build; after five retries the method goes on to playback without another
                // attempt.
                Log.i(TAG, "::preview: >> preview() countRetryPreview: " + countRetryPreview);
                countRetryPreview ++;
                preview(surface, listener);
                return;
            }
        }
        // Reached both after a successful start and after the retries run out, so the next
        // preview() again gets five attempts.
        countRetryPreview = 0;

        Log.i(TAG, "::preview >> playWithAudio: ");
        // Playback starts at position 0; the surface callbacks hand EGL setup (with argument 0),
        // buffer swaps and EGL teardown to the GL view.
        videoEditor.playWithAudio(0, new PreviewSurface() {
            boolean firstSwap = false;

            @Override
            public void swap() {
                surface.swap();
            }

            @Override
            public void setUpEgl() {
                surface.setUpEGL(0);
            }

            @Override
            public void closeEgl() {
                surface.closeEGL();
            }
        }, listener, new AudioOutCallback() {
            @Override
            public void onAudioFrameUpdate(byte buffer[], int bytes, long timestamp) {
                try {
                    // Writes exactly the byte count reported by the editor from offset 0; a
                    // failing write is logged and dropped so later audio frames still arrive.
                    audioTrack.write(buffer, 0, bytes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public int getMaximumAudioOutprogressDifferent() {
                return AUDIO_DROP_FRAME_INTERVAL;
            }
        });

        // Teardown order is the audio track, then the editor, then the inherited resources.
        audioTrack.release();
        Log.i(TAG, "::preview >> videoEditor.close: ");
        videoEditor.close();
        releaseResources();
    }

    public void pause(Context context) {
        // Does nothing when no editor has been created yet.
        if(videoEditor != null) {
            videoEditor.pause();
        }
    }

    public MmsaGLSurfaceView getSurface() {
        return surface;
    }

    /**
     * Returns this so the setters chain before process().
     */
    public MediaClusterPreviewEngine setSurface(MmsaGLSurfaceView surface) {
        this.surface = surface;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public MediaClusterPreviewEngine setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public MediaClusterPreviewEngine setHeight(int height) {
        this.height = height;
        return this;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }
}
