/*
 * Drives a VideoEditor preview of a producer's segments on a GL surface view with audio played
 * through an AudioTrack. preview creates or re-initializes the editor, then prepareMedia turns
 * each segment into a MediaDescriptor, attaches collage effects from the producer's collage items,
 * and sets music and theme from params. preview then sizes the output to the surface, builds an
 * automatic timeline when a theme filename is set or a manual one otherwise, and starts playback.
 * A finally block closes the editor and releases the audio track whether preparation fails or
 * playback returns. Helper methods build crop and caption effect descriptors that attach renderers
 * or parameter segments to a descriptor.
 */
package com.dranoto.engine;

import android.content.Context;
import android.media.AudioTrack;
import android.util.Log;

import com.dranoto.dsg.mmap.api.videoeditor.AnimSeg;
import com.dranoto.dsg.mmap.api.videoeditor.AudioOutCallback;
import com.dranoto.dsg.mmap.api.videoeditor.EffectID;
import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.EffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.Interval;
import com.dranoto.dsg.mmap.api.videoeditor.MediaAspectRatio;
import com.dranoto.dsg.mmap.api.videoeditor.MediaContentType;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MediaType;
import com.dranoto.dsg.mmap.api.videoeditor.MusicDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewParam;
import com.dranoto.dsg.mmap.api.videoeditor.PreviewSurface;
import com.dranoto.dsg.mmap.api.videoeditor.Theme;
import com.dranoto.dsg.mmap.api.videoeditor.TimelineType;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.dsg.text.custom.MultiMediaCustomTextRenderer;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.Producer;
import com.dranoto.producer.item.CollageItem;
import com.dranoto.producer.location.LocationTextRenderer;
import com.dranoto.studio.view.MmsaGLSurfaceView;
import com.dranoto.util.JNIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * This class will be responsible for VE actions
 *
 * Discontinued
 *
 * @hide
 *
 * @deprecated
 */
@Deprecated
class EnginePreview {
    /**
     * Same value as the 30000 literals used for the theme music's media and EDL intervals in
     * prepareMedia.
     */
    private static final long MUSIC_END_DURATION = 30000;
    private static final int OUTPUT_WIDTH = 640;
    private static final String TAG = "EnginePreview";
    private Context context;
    private VideoEditor videoEditor;
    /**
     * Starts empty, so until its fields are set the theme filename is null: prepareMedia then
     * clears the music and preview builds a manual timeline.
     */
    private EngineParams params = new EngineParams();
    /**
     * When true, only the first creation of the editor raises the native log priority to 3;
     * re-initialization of an existing editor does not.
     */
    boolean SCOPE_ENABLE_DETAIL_ENGINE_LOG = false;

    /**
     * Owned by this object: replaced on each playWithAudio call, and released and nulled in
     * preview's finally block.
     */
    private AudioTrack mAudioTrack = null;


    /**
     * Calls pause on the editor only if preview has already created one; otherwise does nothing.
     */
    public void pause(Context context) {

        if (this.videoEditor != null) {
            this.videoEditor.pause();
        }
    }


    /**
     * The surface's context is stored for prepareAddMultiMediaEffect, which loads seqments and the
     * cache directory through it, so it must be set before prepareMedia runs. The editor must be
     * initialized before prepareMedia, because that method sends media, music and theme to it.
     */
    public void preview(final MmsaGLSurfaceView surface, final OnProgressUpdateListener listener, Producer producer) {
        Log.i(TAG, "::save: ");
        this.context = surface.getContext();
        Engine.getInstance().setSingleVideoMode(true);
        // The editor is kept across calls; a reused one is initialized again only when
        // isNeedToInit reports it.
        if (this.videoEditor == null) {
            this.videoEditor = new VideoEditor();


            this.videoEditor.init();


            if (this.SCOPE_ENABLE_DETAIL_ENGINE_LOG) {
                JNIUtil.setLogPriorityLevel(3);
            }
        } else if (this.videoEditor.isNeedToInit()) {
            this.videoEditor.init();
        }
        Engine.getInstance().setSupportFastMotion(false);
        try {
        prepareMedia(producer);


        // Output size matches the surface's current width and height at 30 frames per second, so
        // the surface must already be laid out.
        PreviewParam previewParam = new PreviewParam();
        int previewWidth = surface.getWidth();
        int previewHeight = surface.getHeight();
        previewParam.frameRate = 30;
        previewParam.height = previewHeight;
        previewParam.width = previewWidth;
        this.videoEditor.setPreviewParam(previewParam);

        this.videoEditor.useBarAnalyzer(1);

        Log.i(TAG, "::before buildTimeline: ");

        // A theme lets the editor build the timeline automatically
        if( this.params.getThemeFilename() != null ){
            this.videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_AUTO);
        }else{
            this.videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_MANUAL);
        }

        Log.i(TAG, "::before VE save: ");
        playWithAudio(0, surface, listener);
        } finally {
        Log.i(TAG, "::before VE close: ");
        // Runs after playback returns or any earlier step throws, so the editor is closed and the
        // audio track freed on both paths.
        this.videoEditor.close();
        if (this.mAudioTrack != null) {
            this.mAudioTrack.release();
            this.mAudioTrack = null;
        }
        }
    }

    private void playWithAudio(int seekTime, final MmsaGLSurfaceView surface, final OnProgressUpdateListener listener) {
        Log.i(TAG, "::playWithAudio: seekTime: " + seekTime);
        Engine.getInstance().setMmsaGLSurfaceView(surface);
        // Minimum buffer size for the same rate and format arguments passed to the AudioTrack
        // constructor below.
        int rate = AudioTrack.getMinBufferSize(44100, 12, 2);
        // Releases the earlier track before replacing it, so a repeated call does not leave the
        // old one holding its resources.
        if (this.mAudioTrack != null) {
            this.mAudioTrack.release();
        }
        this.mAudioTrack = new AudioTrack(3, 44100, 12, 2, rate, 1);
        this.mAudioTrack.play();
        // The anonymous PreviewSurface forwards the editor's buffer swap and EGL setup and
        // teardown to the GL view; the audio callback writes the first size bytes of each decoded
        // frame to the track.
        this.videoEditor.playWithAudio(seekTime, new PreviewSurface() {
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
            public void onAudioFrameUpdate(byte[] audioFrame, int size, long timeStamp) {
                try {
                    Log.i(EnginePreview.TAG, "::onAudioFrameUpdate timestamp: " + timeStamp);
                    // Skips the write when preview's finally block has already released and nulled
                    // the track.
                    if (EnginePreview.this.mAudioTrack != null) {
                        EnginePreview.this.mAudioTrack.write(audioFrame, 0, size);
                    }
                } catch (IllegalArgumentException e2) {
                    e2.printStackTrace();
                } catch (SecurityException e3) {
                    e3.printStackTrace();
                } catch (IllegalStateException e4) {
                    e4.printStackTrace();
                }
            }

            @Override
            public int getMaximumAudioOutprogressDifferent() {
                return 0;
            }
        });
    }

    /**
     * Builds one descriptor per segment, reading the media list and the collage item list at the
     * same index, so both lists need at least getSegmentCount entries or get throws. With zero
     * segments, no media is set but the music and theme steps still run. Images get an empty media
     * interval, while videos are trimmed to at most 5000. A collage item with collageType -1 adds
     * nothing; any other type sets the EDL interval to the item's duration and attaches a
     * multi-media effect.
     */
    private void prepareMedia(Producer producer) {
        int totalMedia = producer.getSegmentCount();
        Log.i(TAG, "::prepareMedia: Media total = " + totalMedia);
        if (totalMedia > 0) {
            MediaDescriptor[] mediaDescriptor = new MediaDescriptor[totalMedia];

            List<CollageItem> collageItemList = producer.getCollageItemList();// todo check illegal index for collage

            List<MediaDescriptorDatabase.Media> mediaList = producer.getMediaList();
            for (int i = 0; i < totalMedia; i++) {

                mediaDescriptor[i] = new MediaDescriptor();


                MediaDescriptorDatabase.Media media = mediaList.get(i);
                mediaDescriptor[i].mediaPath = media.getFilePath();
                if (media.getMediaType() == MediaDescriptorDatabase.MediaType.VIDEO) {
                    mediaDescriptor[i].type = MediaType.MV_MVVE_MEDIA_VIDEO;
                    // Example: a duration of 12000 gives Interval(0, 5000), and a duration of 3000
                    // gives Interval(0, 3000).
                    int mediaIntervalEnd = Math.min(media.getDuration().intValue(), 5000);
                    mediaDescriptor[i].mediaInterval = new Interval(0, mediaIntervalEnd);
                    mediaDescriptor[i].volumeLevel = 60;
                } else {
                    mediaDescriptor[i].type = MediaType.MV_MVVE_MEDIA_IMAGE;
                    mediaDescriptor[i].mediaInterval = new Interval(0, 0);
                }
                mediaDescriptor[i].mediaContentType = MediaContentType.MV_MVVE_USER_CONTENT;
                mediaDescriptor[i].edlInterval = new Interval(0, 0);
                mediaDescriptor[i].outputAspectRatio = MediaAspectRatio.MV_MVVE_ASPECT_RATIO_BOX;
                if (mediaDescriptor[i].type == MediaType.MV_MVVE_MEDIA_IMAGE) {
                    mediaDescriptor[i].edlInterval = new Interval(0, 0);
                }



                CollageItem collageItem  = collageItemList.get(i);

                int collageType = collageItem.collageType;
                if (collageType != -1) {

                    mediaDescriptor[i].edlInterval = new Interval(0, collageItem.duration);
                    prepareAddMultiMediaEffect(producer, mediaDescriptor, i, collageItem.sourceIndex, collageType);
                }


            }


            // With no editor this returns before the media, music or theme are set; preview
            // creates the editor before calling here.
            if (this.videoEditor == null) {
                return;
            }
            this.videoEditor.setMedia(mediaDescriptor);
        }
        // Music and theme are applied only when a theme filename is set; otherwise any music is
        // cleared by passing null.
        MusicDescriptor[] musicDescriptor = null;
        if( params.getThemeFilename() !=null){
            if( params.getThemeMusicPath() != null){

                musicDescriptor = new MusicDescriptor[1];
                musicDescriptor[0] = new MusicDescriptor();
                musicDescriptor[0].mediaPath = this.params.getThemeMusicPath();
                musicDescriptor[0].mediaInterval = new Interval(0, 30000);
                musicDescriptor[0].edlInterval = new Interval(0, 30000);
                musicDescriptor[0].fadeInDuration = 0;
                musicDescriptor[0].fadeOutDuration = 1000;
                musicDescriptor[0].volumeLevel = 40;
                // Analysis data lies next to the theme file, named after it without its 3-character extension
                String f = String.copyValueOf(params.getThemeFilename().toCharArray(), 0, params.getThemeFilename().length() - 3);
                // The directory getter already ends in a slash, so the path is the directory, the
                // trimmed filename, then .mmd. A filename shorter than three characters makes
                // copyValueOf throw.
                musicDescriptor[0].mediaAnalysisDataPath = params.getThemeDirectoryPath() + f + ".mmd";

                this.videoEditor.setMusic(musicDescriptor);
            }
            // Passes the slash-terminated theme and credits directories along with the filename.
            if( params.getThemeDirectoryPath() != null) {

                Theme theme = new Theme();
                theme.themeFilename = this.params.getThemeFilename();
                theme.themeDirectoryPath = this.params.getThemeDirectoryPath();
                theme.creditsDirectoryPath = this.params.getCreditsDirectoryPath();
                this.videoEditor.setTheme(theme);

            }
        }else{
            this.videoEditor.setMusic(null);
        }
    }

    /**
     * The start position is stored as an integer percent, truncated: 0.25 gives 25 and 0.257 also
     * gives 25. Only the first two of the four parameter slots are filled. The result replaces any
     * earlier magicMoments on the descriptor at index.
     */
    private void prepareAddCropEffect(Producer producer, MediaDescriptor[] desc, int index, Interval effectInterval, float startTimePercent) {
        Log.d(TAG, "::prepareAddCropEffect");
        EffectsDescriptor cropEffectDesc = new EffectsDescriptor();
        cropEffectDesc.effectID = EffectID.E_MVVE_CROP_EFFECT;
        cropEffectDesc.edlInterval = effectInterval;
        cropEffectDesc.paramList = new EffectParam[4];
        cropEffectDesc.paramList[0] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_StartPosition.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
        cropEffectDesc.paramList[0].seg[0].time = 0;
        cropEffectDesc.paramList[0].seg[0].value = (int) (100.0f * startTimePercent);
        cropEffectDesc.paramList[1] = new EffectParam(ParamIds.MVVEEffects_CropParams.ECrop_IsMagicMoments.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
        cropEffectDesc.paramList[1].seg[0].time = 0;
        cropEffectDesc.paramList[1].seg[0].value = 1;
        desc[index].magicMoments = new EffectsDescriptor[]{cropEffectDesc};
    }

    /**
     * The single parameter segment carries a map holding the renderer under the custom text
     * renderer key, and this descriptor replaces the target's multiSource. Collage types 1 and 2
     * each add a seqment from the matching params file plus an overlay image beside it. Any other
     * type adds only the source media.
     */
    private void prepareAddMultiMediaEffect(Producer producer, MediaDescriptor[] mediaDesc, int index, int sourceIndex, int collageType) {
        Log.d(TAG, "prepareAddMultiMediaEffect");
        // sourceIndex counts in the cluster's media, which the producer keeps in order.
        List<MediaDescriptorDatabase.Media> mediaList = producer.getMediaCluster().getMediaList();
        EffectsDescriptor multiMediaDesc = new EffectsDescriptor();
        multiMediaDesc.effectID = EffectID.E_MVVE_MULTI_MEDIA_EFFECT;
        multiMediaDesc.edlInterval = new Interval(0, 0);
        multiMediaDesc.paramList = new EffectParam[1];
        multiMediaDesc.paramList[0] = new EffectParam(ParamIds.MVVEEffects_MultiMediaParams.EMultiMedia_RendererParam.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
        multiMediaDesc.paramList[0].seg[0].time = 0;
        HashMap<String, Object> objectMap = new HashMap<>();
        final MultiMediaCustomTextRenderer multimediaRenderer = new MultiMediaCustomTextRenderer();
        // Up to three consecutive media starting at sourceIndex feed the collage
        if (sourceIndex < mediaList.size()) {
            multimediaRenderer.getSourcePaths().add(mediaList.get(sourceIndex).getFilePath());
        }
        if (sourceIndex + 1 < mediaList.size()) {
            multimediaRenderer.getSourcePaths().add(mediaList.get(sourceIndex + 1).getFilePath());
        }
        // Example: with four media and sourceIndex 2, only indices 2 and 3 are added and this
        // third check fails.
        if (sourceIndex + 2 < mediaList.size()) {
            multimediaRenderer.getSourcePaths().add(mediaList.get(sourceIndex + 2).getFilePath());
        }
        if (collageType == 1) {
            String srcFilePath = this.params.getCollage1Filename();
            if (srcFilePath != null) {
                Seqment seqment = Seqment.loadSeqment(this.context, srcFilePath);
                multimediaRenderer.getSeqments().add(seqment);
                // The overlay image is looked up in the same directory as the seqment file.
                File animFile = new File(new File(srcFilePath).getParentFile(), "L02.png");
                multimediaRenderer.getSourcePaths().add(animFile.getAbsolutePath());
                Log.d(TAG, "prepareAddMultiMediaEffect: " + srcFilePath + " " + animFile);
            }
        } else if (collageType == 2) {
            String srcFilePath2 = this.params.getCollage2Filename();
            if (srcFilePath2 != null) {
                Seqment seqment2 = Seqment.loadSeqment(this.context, srcFilePath2);
                multimediaRenderer.getSeqments().add(seqment2);
                File animFile2 = new File(new File(srcFilePath2).getParentFile(), "L04.png");
                multimediaRenderer.getSourcePaths().add(animFile2.getAbsolutePath());
                Log.d(TAG, "prepareAddMultiMediaEffect: " + srcFilePath2 + " " + animFile2);
            }
        }
        // Called only after every source path and seqment has been added, using the context stored
        // by preview to reach the cache directory.
        multimediaRenderer.loadSources(this.context.getCacheDir().getAbsolutePath());
        objectMap.put("key.text.custom.renderer.object", multimediaRenderer);
        multiMediaDesc.paramList[0].seg[0].objectValue = objectMap;
        mediaDesc[index].multiSource = new EffectsDescriptor[]{multiMediaDesc};
    }

    /**
     * The caption uses the same Interval object as the descriptor's EDL interval, so edlInterval
     * must be set before this call. The location renderer is given the descriptor's media path and
     * placed in the parameter map under the custom text renderer key.
     */
    private void prepareCaption(MediaDescriptor desc) {
        desc.captionText = new EffectsDescriptor[]{new EffectsDescriptor()};
        desc.captionText[0].edlInterval = desc.edlInterval;
        desc.captionText[0].effectID = EffectID.E_MVVE_TEXT_OVERLAY_EFFECT;
        desc.captionText[0].paramList = new EffectParam[]{new EffectParam()};
        desc.captionText[0].paramList[0].paramId = ParamIds.MVVEEffects_TextParams.EText_TextRendererParam.ordinal();
        desc.captionText[0].paramList[0].numSeg = 1;
        desc.captionText[0].paramList[0].seg = new AnimSeg[]{new AnimSeg()};
        HashMap<String, Object> objectMap = new HashMap<>();
        LocationTextRenderer renderer = new LocationTextRenderer();
        renderer.setMediaPath(desc.mediaPath);
        objectMap.put("key.text.custom.renderer.object", renderer);
        desc.captionText[0].paramList[0].seg[0].objectValue = objectMap;
        desc.captionText[0].paramList[0].seg[0].time = 0;
    }
}
