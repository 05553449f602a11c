/*
 * Turns a Producer's segments into a VideoEditor job and renders it. save() sets up or reuses the
 * editor, then prepareMedia() builds one MediaDescriptor per segment from the producer's media and
 * collage lists, which must line up index by index. Collage segments get a multi-media effect
 * whose renderer combines up to three cluster images with a collage overlay. Theme music and theme
 * settings come from the EngineParams field. Only when a theme filename is set does the timeline
 * run in auto mode. The editor is closed after every save, whether it succeeds or throws.
 */
package com.dranoto.engine;

import android.content.Context;
import android.util.Log;

import com.dranoto.dsg.mmap.api.videoeditor.AnimSeg;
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
import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;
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
import com.dranoto.util.JNIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

@Deprecated
class EngineSave {
    
    private static final String TAG = "EngineSave";
    /**
     * When true, a newly created editor also sets the JNI log priority to 3. Editors that are
     * reused or re-initialised keep their current level.
     */
    boolean SCOPE_ENABLE_DETAIL_ENGINE_LOG = false;

    private static final int OUTPUT_WIDTH = 640;
    private static final int OUTPUT_HEIGHT = 360;

    /**
     * Thirty seconds in milliseconds. It is cast to int 30000 and used as both the source and the
     * timeline length of the theme music.
     */
    private static final long MUSIC_END_DURATION = 30L * 1000;

    private Context context;
    private VideoEditor videoEditor;

    private OnProgressUpdateListener listener;

    private EngineParams params = new EngineParams();
    private boolean isCanceled;

    private String outputFilePath;

    /**
     * Works only after save() has created an editor. Otherwise the call does nothing and the flag
     * stays false.
     */
    public void cancel(Context context) {
        if (videoEditor != null) {
            isCanceled = true;
            videoEditor.cancel();
        }
    }
    
    /**
     * The editor instance lives across calls. It is created and initialised on first use, and
     * later calls initialise it again only when it reports it needs to. Media, music and theme
     * must be set before buildTimeline, and the timeline must be built before save.
     */
    public void save(Context context, SaveParam saveParam, final OnProgressUpdateListener listener, Producer producer) {
        Log.i(TAG, "::save: ");
        this.context = context;
        // Single-video mode is switched on for the shared Engine singleton before every save, not
        // only when the editor is first created.
        Engine.getInstance().setSingleVideoMode(true);
        if (this.videoEditor == null) {
            videoEditor = new VideoEditor();
            videoEditor.init();
            if(SCOPE_ENABLE_DETAIL_ENGINE_LOG)
                JNIUtil.setLogPriorityLevel(3);
        } else {
            if (videoEditor.isNeedToInit()) {
                videoEditor.init();
            }
        }

        // The finally block closes the editor even if preparation, timeline building or saving
        // throws. A later save then depends on isNeedToInit to bring it back.
        try {
        prepareMedia(producer);
        videoEditor.useBarAnalyzer(1);

        Log.i(TAG, "::before buildTimeline: ");
        // The timeline mode follows the same theme-filename test that prepareMedia uses to pick
        // between theme music and clearing the music.
        if (params.getThemeFilename() != null) {
            videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_AUTO);
        } else {
            videoEditor.buildTimeline(TimelineType.E_MVVE_TIMELINE_MANUAL);
        }

        Log.i(TAG, "::before VE save: ");
        videoEditor.save(saveParam, listener);
        } finally {
        Log.i(TAG, "::before VE close: ");
        videoEditor.close();
        }
    }

    private void prepareMedia(Producer producer) {
        // With zero segments, no media array is built or set, but the music and theme steps below
        // still run.
        int mediaNum = producer.getSegmentCount();
        
        Log.i(TAG, "::prepareMedia: Media total = " + mediaNum);
        
        if (mediaNum > 0) {
            MediaDescriptor[] md = new MediaDescriptor[mediaNum];
            
            List<CollageItem> collageList = producer.getCollageItemList();
            List<MediaDescriptorDatabase.Media> mediaList = producer.getMediaList();
            
            // mediaList and collageList are read with the same index. Both need at least mediaNum
            // entries, or get(i) throws.
            for (int i = 0; i < mediaNum; i++) {
                md[i] = new MediaDescriptor();
                
                MediaDescriptorDatabase.Media media = mediaList.get(i);
                md[i].mediaPath = media.getFilePath();
                if (media.getMediaType() == MediaDescriptorDatabase.MediaType.VIDEO) {
                    md[i].type = MediaType.MV_MVVE_MEDIA_VIDEO;
                    // Videos are clipped to their first five seconds at most. A 12000 ms clip
                    // gives Interval(0, 5000), and a 3000 ms clip gives Interval(0, 3000).
                    md[i].mediaInterval = new Interval(0, Math.min(media.getDuration().intValue(),5000));
                    md[i].volumeLevel = 60;
                } else {
                    md[i].type = MediaType.MV_MVVE_MEDIA_IMAGE;
                    // Images get a zero-length source interval because they have no running time
                    // of their own.
                    md[i].mediaInterval = new Interval(0, 0);
                }
                md[i].mediaContentType = MediaContentType.MV_MVVE_USER_CONTENT;

                // The timeline interval starts at zero length. Only collage segments replace it,
                // using the collage item's duration.
                md[i].edlInterval = new Interval(0, 0);
                md[i].outputAspectRatio = MediaAspectRatio.MV_MVVE_ASPECT_RATIO_BOX;
                if (md[i].type == MediaType.MV_MVVE_MEDIA_IMAGE) {
                    md[i].edlInterval = new Interval(0, 0);
                }

                CollageItem collageItem = collageList.get(i);
                // -1 means the segment is not a collage
                if (collageItem.collageType != -1) {
                    // Here the collage duration becomes the segment's timeline length, and the
                    // multi-source effect is attached to this same descriptor.
                    md[i].edlInterval = new Interval(0, collageItem.duration);
                    prepareAddMultiMediaEffect(producer, md, i, collageItem.sourceIndex, collageItem.collageType);
                }
            }

            // With no editor, the method returns before setting media, music or theme.
            if (videoEditor == null) {
                return;
            }

            videoEditor.setMedia(md);
        }
        if(params.getThemeFilename() != null) {
            // Music is added only when both a theme filename and a theme music path are present. A
            // theme with no music path leaves the editor's music as it was.
            if(params.getThemeMusicPath() != null)
            {
                MusicDescriptor[] mdArray = new MusicDescriptor[1];
                mdArray[0] = new MusicDescriptor();
                mdArray[0].mediaPath = params.getThemeMusicPath();
                mdArray[0].mediaInterval = new Interval(0, (int)MUSIC_END_DURATION);
                mdArray[0].edlInterval = new Interval(0, (int)MUSIC_END_DURATION);
                mdArray[0].fadeInDuration=0;
                // The track starts at full level with no fade-in and fades out over its final 1000
                // ms. Its level of 40 sits below the 60 given to video sound.
                mdArray[0].fadeOutDuration=1000;
                mdArray[0].volumeLevel= 40;
                // The last three characters of the theme filename are dropped. For a 10-character
                // name, the first 7 are kept and ".mmd" is added after them.
                int size = params.getThemeFilename().length()-3;
                char[] charArrThemeFile = params.getThemeFilename().toCharArray();
                String strThemeFileWOExt = String.copyValueOf(charArrThemeFile,0,size);
                // The directory path and filename are joined with no separator added, so the
                // directory path must already end with one.
                mdArray[0].mediaAnalysisDataPath = params.getThemeDirectoryPath()+strThemeFileWOExt+".mmd" ;
                videoEditor.setMusic(mdArray);
            }
            // A theme is set only when a directory path is given. The credits directory is passed
            // along even if it is null.
            if(params.getThemeDirectoryPath() != null)
            {
                Theme theme = new Theme();
                theme.themeFilename = params.getThemeFilename();
                theme.themeDirectoryPath = 	params.getThemeDirectoryPath();
                theme.creditsDirectoryPath = params.getCreditsDirectoryPath();
                videoEditor.setTheme(theme);
            }
            }
        else{
            // Without a theme, music is set to null. This step runs even when there were no
            // segments.
            videoEditor.setMusic(null);
            }
    }


    /**
     * The crop start position is a fraction scaled by 100 and truncated to an int, so 0.375
     * becomes 37. A second parameter with value 1 marks the effect as magic moments. The
     * descriptor goes into the segment's magicMoments slot under the interval it was given.
     */
    private void prepareAddCropEffect(Producer producer, MediaDescriptor[] md, int index, Interval edl, float cropVideoStartPosition) {

        Log.d(TAG, "::prepareAddCropEffect");
        EffectsDescriptor[] magic = new EffectsDescriptor[1];
        magic[0] = new EffectsDescriptor();
        EffectsDescriptor ef = magic[0];
        ef.effectID = EffectID.E_MVVE_CROP_EFFECT;
        ef.edlInterval = edl;
        // Only slots 0 and 1 of the four-slot parameter array are filled.
        ef.paramList = new EffectParam[4];

        ef.paramList[0] = new EffectParam(
                ParamIds.MVVEEffects_CropParams.ECrop_StartPosition.ordinal(),
                1,
                new AnimSeg[] { new AnimSeg() });
        ef.paramList[0].seg[0].time = 0;
        ef.paramList[0].seg[0].value = (int)(cropVideoStartPosition*100f);

        ef.paramList[1] = new EffectParam(
                ParamIds.MVVEEffects_CropParams.ECrop_IsMagicMoments.ordinal(),
                1,
                new AnimSeg[] { new AnimSeg() });
        ef.paramList[1].seg[0].time = 0;
        ef.paramList[1].seg[0].value = 1;

        md[index].magicMoments = magic;
    }

    private void prepareAddMultiMediaEffect(Producer producer, MediaDescriptor[] md, int index, int sourceIndex, int collageType) {

        Log.d(TAG, "prepareAddMultiMediaEffect");
        // sourceIndex counts in the cluster's media, which the producer keeps in order.
        List<MediaDescriptorDatabase.Media> mediaList = producer.getMediaCluster().getMediaList();
        EffectsDescriptor[] ed = new EffectsDescriptor[1];
        ed[0] = new EffectsDescriptor();
        ed[0].effectID = EffectID.E_MVVE_MULTI_MEDIA_EFFECT;
        ed[0].edlInterval = new Interval(0, 0);
        ed[0].paramList = new EffectParam[1];
        ed[0].paramList[0] = new EffectParam(
                ParamIds.MVVEEffects_MultiMediaParams.EMultiMedia_RendererParam.ordinal(),
                1,
                new AnimSeg[] { new AnimSeg() });
        ed[0].paramList[0].seg[0].time = 0;
        final HashMap<String, Object> henderMap = new HashMap<String, Object>();
        final MultiMediaCustomTextRenderer renderer = new MultiMediaCustomTextRenderer();
        // Up to three cluster media paths are taken, starting at sourceIndex, with each one
        // checked against the list size. With sourceIndex 4 and six media, only indexes 4 and 5
        // are added.
        if (sourceIndex < mediaList.size()) {
            MediaDescriptorDatabase.Media media = mediaList.get(sourceIndex);
            renderer.getSourcePaths().add(media.getFilePath());
        }
        if (sourceIndex+1 < mediaList.size()) {
            MediaDescriptorDatabase.Media media = mediaList.get(sourceIndex+1);
            renderer.getSourcePaths().add(media.getFilePath());
        }
        if (sourceIndex+2 < mediaList.size()) {
            MediaDescriptorDatabase.Media media = mediaList.get(sourceIndex+2);
            renderer.getSourcePaths().add(media.getFilePath());
        }
        // Type 1 and type 2 each load their own segment file and add the overlay image beside it,
        // L02.png or L04.png. Any other type, or a null filename, adds neither.
        if (collageType == 1) {
            if (params.getCollage1Filename() != null) {
                renderer.getSeqments().add(Seqment.loadSeqment(context, params.getCollage1Filename()));

                File file = new File(new File(params.getCollage1Filename()).getParentFile(), "L02.png");
                renderer.getSourcePaths().add(file.getAbsolutePath());

                Log.d(TAG, "prepareAddMultiMediaEffect: " + params.getCollage1Filename() + " " + file + " " + renderer.getSeqments().size());
            }
        } else if (collageType == 2) {
            if (params.getCollage2Filename() != null) {
                renderer.getSeqments().add(Seqment.loadSeqment(context, params.getCollage2Filename()));

                File file  = new File(new File(params.getCollage2Filename()).getParentFile(), "L04.png");
                renderer.getSourcePaths().add(file.getAbsolutePath());

                Log.d(TAG, "prepareAddMultiMediaEffect: " + params.getCollage2Filename() + " " + file + " " + renderer.getSeqments().size());
            }
        }

        // Sources are loaded only after every path and segment has been added, using the app cache
        // directory as the working location.
        renderer.loadSources(this.context.getCacheDir().getAbsolutePath());
        
        final String KEY_TEXT_RENDERER_OBJECT = "key.text.custom.renderer.object";

        // The engine receives the renderer only through this map. It is stored under the fixed key
        // as the object value of the effect's single animation segment.
        henderMap.put(KEY_TEXT_RENDERER_OBJECT, renderer);
        ed[0].paramList[0].seg[0].objectValue = henderMap;
        md[index].multiSource = ed;
    }

    /**
     * A single text-overlay effect is attached as the media's caption. A LocationTextRenderer is
     * built for the media's path and passed through the same keyed-map scheme as the collage
     * renderer.
     */
    private void prepareCaption(MediaDescriptor currentMedia) {
        EffectsDescriptor[] ed;
        ed = new EffectsDescriptor[1];
        ed[0] = new EffectsDescriptor();

        currentMedia.captionText = ed;
        // The caption is given the same Interval object as the media, not a copy, so changing one
        // interval's fields afterwards changes the other.
        currentMedia.captionText[0].edlInterval = currentMedia.edlInterval;
        currentMedia.captionText[0].effectID = EffectID.E_MVVE_TEXT_OVERLAY_EFFECT;

        currentMedia.captionText[0].paramList = new EffectParam[1];
        currentMedia.captionText[0].paramList[0] = new EffectParam();
        currentMedia.captionText[0].paramList[0].paramId = ParamIds.MVVEEffects_TextParams.EText_TextRendererParam.ordinal();
        currentMedia.captionText[0].paramList[0].numSeg = 1;
        currentMedia.captionText[0].paramList[0].seg = new AnimSeg[1];
        currentMedia.captionText[0].paramList[0].seg[0] = new AnimSeg();

        final String KEY_TEXT_RENDERER_OBJECT = "key.text.custom.renderer.object";
        final HashMap<String, Object> henderMap = new HashMap<String, Object>();
        final LocationTextRenderer renderer = new LocationTextRenderer();
        renderer.setMediaPath(currentMedia.mediaPath);
        henderMap.put(KEY_TEXT_RENDERER_OBJECT, renderer);
        currentMedia.captionText[0].paramList[0].seg[0].objectValue = henderMap;
        // The single segment starts at time zero, so the renderer applies from the start of the
        // caption interval.
        currentMedia.captionText[0].paramList[0].seg[0].time=0;
    }
    
    public String getOutputFilePath() {
        return outputFilePath;
    }
    
    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }
    
}
