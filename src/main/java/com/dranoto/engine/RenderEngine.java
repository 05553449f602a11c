/*
 * Builds the media, music and theme descriptors for a video editor from a media cluster and a
 * story theme, and then passes them to that editor. Callers configure an instance through chained
 * setters: context, a cluster and theme (directly or through setMediaEvent), an editor, and
 * optionally a user music track. They then call prepareMedia. Each director item becomes one media
 * slot. An item with more than two media under a theme with collage files becomes a multi-media
 * image slot; any other item becomes a video or image slot, which may carry a title-text effect.
 * Every text renderer built along the way is kept in a list that releaseResources closes.
 */
package com.dranoto.engine;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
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
import com.dranoto.dsg.mmap.api.videoeditor.Theme;
import com.dranoto.dsg.mmap.api.videoeditor.VideoEditor;
import com.dranoto.dsg.text.custom.MultiMediaCustomTextRenderer;
import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.style.MusicItem;
import com.dranoto.style.MusicStore;
import com.dranoto.style.VideoStoryTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sits in front of the MMAP library: prepares media, music and theme
 * descriptors and hands them to the video editor.
 */
public class RenderEngine {
    private static String TAG = "RenderEngine";
    private static final boolean USE_FACE_DEC = false;

    static {
        // Runs once, when the class is first initialized and before any instance exists. If the
        // library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("mmap_jni_vs");
    }

    protected MediaCluster mediaCluster;
    protected VideoStoryTheme videoStoryTheme;
    protected String userMusicPath;
    /**
     * Offset into the user track at which music starts. prepareMedia casts it to int and uses it
     * only when userMusicPath is set.
     */
    private long userMusicStartTimeMs;
    protected OnProgressUpdateListener listener;

    protected VideoEditor videoEditor;
    protected MediaEvent mediaEvent;
    /**
     * Holds every renderer created by the two effect-preparation methods, so that releaseResources
     * can close them later.
     */
    private List<MultiMediaCustomTextRenderer> textRendererList = new ArrayList<>();

    public Context getContext() {
        return context;
    }

    public RenderEngine setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Used by prepareMedia and its helpers for the music store lookup, for loading segments and
     * for the cache directory, so it must be set before prepareMedia runs with a theme.
     */
    protected Context context;

    /**
     * according to mediaCluster/videoStoryTheme the subclass developer may like
     * to override this methods for prepare different
     * MediaDescriptor/EffectsDescriptor for MMAP
     */
    protected void prepareMedia() {
        // Drops renderers left from an earlier run; releaseResources closes only the renderers
        // added after this point.
        textRendererList.clear();
        int mvSize = mediaCluster.getDirectorItems().size();
        // With an empty cluster, no media is set and the method goes straight to music and theme.
        if (mvSize > 0) {
            MediaDescriptor[] mediaDescriptors = new MediaDescriptor[mvSize];
            int multiMediaTextIndex = 0;
            for (int i = 0; i < mvSize; i++) {

                mediaDescriptors[i] = new MediaDescriptor();
                // Every slot starts with a zero timeline interval, and the effects built below
                // reuse this same Interval object as their own edlInterval.
                mediaDescriptors[i].edlInterval = new Interval(0, 0);
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                Log.d(TAG, "prepareMedia: " + directorItem.getMediaList().size());
                // Chooses the collage path. For example, under a theme with collage files, an item
                // with 3 media takes this branch, while an item with 2 media takes the plain
                // branch.
                if (videoStoryTheme != null && !videoStoryTheme.getCollageFileList().isEmpty() && directorItem.getMediaList().size() > 2) {
                    // The first media's file becomes the slot path, and the slot is typed as an
                    // image even when that file is a video.
                    com.dranoto.mddb.MediaDescriptorDatabase.Media media = directorItem.getMediaList().get(0);
                    mediaDescriptors[i].mediaPath = media.getFilePath();
                    mediaDescriptors[i].type = MediaType.MV_MVVE_MEDIA_IMAGE;
                    MediaDescriptorDatabase.Media.Segment segment = directorItem.getSegmentList().get(0);
                    mediaDescriptors[i].mediaInterval = new Interval(segment.getStartTimeMilliSec().intValue(), segment.getEndTimeMilliSec().intValue());
                    // multiMediaTextIndex counts only collage slots, so collage files are picked
                    // by that count rather than by slot index. With items 0 plain, 1 collage and 2
                    // collage, items 1 and 2 get collage indices 0 and 1.
                    prepareAddMultiMediaEffect(directorItem.getMediaList(), mediaDescriptors, i, multiMediaTextIndex);
                    multiMediaTextIndex++;
                    mediaDescriptors[i].mediaContentType = MediaContentType
                            .MV_MVVE_USER_CONTENT;
                    mediaDescriptors[i].outputAspectRatio = MediaAspectRatio.MV_MVVE_ASPECT_RATIO_BOX;

                } else {
                    // Each director item needs at least one media, or get(0) throws
                    // IndexOutOfBoundsException.
                    com.dranoto.mddb.MediaDescriptorDatabase.Media media = directorItem.getMediaList().get(0);
                    mediaDescriptors[i].mediaPath = media.getFilePath();
                    if (media.getMediaType() == MediaDescriptorDatabase.MediaType.VIDEO) {
                        mediaDescriptors[i].type = MediaType.MV_MVVE_MEDIA_VIDEO;

                        // A video slot plays only the span of its first segment, and its own
                        // volume level is set to 0.
                        MediaDescriptorDatabase.Media.Segment segment = directorItem.getSegmentList().get(0);
                        Log.d(TAG, "prepareMedia: " +segment.getStartTimeMilliSec().intValue()+" "+segment.getEndTimeMilliSec().intValue());
                        mediaDescriptors[i].mediaInterval = new Interval(segment.getStartTimeMilliSec().intValue(), segment.getEndTimeMilliSec().intValue());
                        mediaDescriptors[i].setVolumeLevel(0);


                    } else {
                        mediaDescriptors[i].type = MediaType.MV_MVVE_MEDIA_IMAGE;
                        mediaDescriptors[i].mediaInterval = new Interval(0, 0);

                    }

                    mediaDescriptors[i].mediaContentType = MediaContentType
                            .MV_MVVE_USER_CONTENT;
                    mediaDescriptors[i].outputAspectRatio = MediaAspectRatio.MV_MVVE_ASPECT_RATIO_BOX;
                    Log.d(TAG, "prepareMedia: " + i + "--" + (videoStoryTheme != null ? videoStoryTheme.getTitleFileList() : null));

                    // Title effects follow the slot index. With two title files, only slots 0 and
                    // 1 get one here.
                    if (videoStoryTheme != null && i < videoStoryTheme.getTitleFileList().size()) {
                        prepareAddTextEffect(mediaDescriptors, i);
                    }


                }


            }

            // Without an editor, descriptors and renderers are still built, but nothing is handed
            // over and music and theme are skipped.
            if (videoEditor == null) {
                return;
            }


            Log.i(TAG, "prepareMedia: videoStoryTheme.getThemeFileName(): " + (videoStoryTheme != null ? videoStoryTheme.getThemeFileName() : null));

            videoEditor.setMedia(mediaDescriptors);
        }
        Log.d(TAG, "prepareMedia: " + videoStoryTheme + " " + mediaCluster.getTextMap());
        if (this.videoStoryTheme != null) {
            String musicFile = videoStoryTheme.getThemeMusicPath();
            Log.d(TAG, "prepareMedia: themeMusicPath" + musicFile);
            // The music block runs only when there is a theme track, a user track, or both.
            if (musicFile != null || userMusicPath != null) {
                // Only a trailing "mp3" is swapped, so "tunes/a.mp3"
                // becomes "tunes/a.mmd".
                String mddPath = musicFile != null ? (musicFile.endsWith("mp3") ? musicFile.substring(0, musicFile.length() - 3) + "mmd" : musicFile) : null;
                // The lookup uses the raw theme music path. A match replaces the file, the
                // analysis path and the duration; otherwise the derived .mmd path stays.
                MusicItem musicItem = MusicStore.getInstance(context).getMusicItemByName(context, videoStoryTheme.getThemeMusicPath());
                int musicDuration = 0;
                if (musicItem != null) {
                    musicFile = musicItem.getFile().getAbsolutePath();
                    mddPath = musicItem.getMusicAnalysisDataPath();
                    musicDuration = musicItem.getDuration();
                } else {
                    musicFile = videoStoryTheme.getThemeMusicPath();
                }
                Log.d(TAG, "prepareMedia: themeMusicPath after random" + musicFile + "Duration" + musicDuration);

                Log.d(TAG, "prepareMedia: userMusicPath" + userMusicPath);
                int startMSec = 0;
                // A user track replaces the file and the start offset, and has no analysis data
                // from the theme music.
                if (userMusicPath != null) {
                    musicFile = userMusicPath;
                    mddPath = null;
                    startMSec = (int) userMusicStartTimeMs;
                }

                Log.d(TAG, "prepareMedia: musicFile" + musicFile);
                // The duration read from the file overrides musicDuration. If reading fails, for
                // instance because there is no duration tag and parseInt gets null, the trace is
                // printed and the earlier value (0 or the music item's duration) remains.
                MediaMetadataRetriever mediaMetadataRetriever = null;
                try {
                    mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(musicFile);
                    String duration = mediaMetadataRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    musicDuration = Integer.parseInt(duration);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                } finally {
                    // Release runs in finally, so the retriever is freed whether or not reading
                    // succeeded.
                    if (mediaMetadataRetriever != null) {
                        try {
                            mediaMetadataRetriever.release();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
                // The end is the expected cluster length plus the start offset, capped at the
                // track length. With 30 s expected, a 5000 ms start and 40000 ms of music, the end
                // is 35000, so the track plays from 5000 to 35000 on a timeline of 0 to 30000.
                // With 20000 ms of music, the end is 20000 and the timeline is 0 to 15000.
                int endTimeMSec = Math.min((int) (mediaCluster.calculateExpectedTimeSec(2) * 1000L) + startMSec, musicDuration);
                Log.d(TAG, "prepareMedia: endTimeMSec=" + endTimeMSec);
                // One music track is used, with no fade-in, a 1000 ms fade-out and volume 100.
                MusicDescriptor[] musicDescriptors = new MusicDescriptor[1];
                musicDescriptors[0] = new MusicDescriptor();
                musicDescriptors[0].mediaPath = musicFile;
                musicDescriptors[0].mediaInterval = new Interval(startMSec, endTimeMSec);
                musicDescriptors[0].edlInterval = new Interval(0, endTimeMSec - startMSec);
                musicDescriptors[0].fadeInDuration = 0;
                musicDescriptors[0].fadeOutDuration = 1000;
                musicDescriptors[0].volumeLevel = 100;
                musicDescriptors[0].mediaAnalysisDataPath = mddPath;
                videoEditor.setMusic(musicDescriptors);

            }
            // The theme is set whether or not any music was configured above.
            if (this.videoStoryTheme != null) {
                Theme theme = new Theme();
                theme.themeFilename = this.videoStoryTheme.getThemeFileName();
                theme.themeDirectoryPath = this.videoStoryTheme.getThemeDirectoryPath();
                theme.creditsDirectoryPath = this.videoStoryTheme.getCreditsDirectoryPath();
                videoEditor.setTheme(theme);
            }

        } else {
            // Without a theme, music is cleared by passing null.
            videoEditor.setMusic(null);
        }
    }

    /**
     * Gives one slot a text-overlay effect built from the title file at captionTextIndex. Needs a
     * non-null theme and context. The renderer reaches the editor only through the map stored
     * under the key "key.text.custom.renderer.object".
     */
    private void prepareAddTextEffect(MediaDescriptor[] mvMediaDescriptor, int captionTextIndex) {
        Log.d(TAG, "prepareAddTextEffect: ");
        EffectsDescriptor captionTextDescriptor = new EffectsDescriptor();

        captionTextDescriptor.effectID = EffectID.E_MVVE_TEXT_OVERLAY_EFFECT;
        captionTextDescriptor.edlInterval = mvMediaDescriptor[captionTextIndex].edlInterval;
        captionTextDescriptor.paramList = new EffectParam[1];
        // One parameter holds one animation segment at time 0, and that segment's objectValue is
        // the map filled in below.
        captionTextDescriptor.paramList[0] = new EffectParam(ParamIds.MVVEEffects_TextParams.EText_TextRendererParam.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
        captionTextDescriptor.paramList[0].seg[0].time = 0;
        HashMap map = new HashMap<>();
        captionTextDescriptor.paramList[0].seg[0].objectValue = map;
        MultiMediaCustomTextRenderer multiMediaCustomRenderer = new MultiMediaCustomTextRenderer();
        // Registering the renderer before loading means releaseResources closes it even if it ends
        // up half built.
        textRendererList.add(multiMediaCustomRenderer);
        String fileName = videoStoryTheme.getTitleFileList().get(captionTextIndex);
        Log.d(TAG, "prepareAddTextEffect: " + fileName);
        if (fileName != null) {
            Seqment seq = Seqment.loadSeqment(context, fileName);
            multiMediaCustomRenderer.getSeqments().add(seq);
        }
        // Resources, the cluster's text map and fonts are all copied in before loadSources, which
        // uses the cache directory.
        multiMediaCustomRenderer.getResourcePaths().addAll(videoStoryTheme.getResourceFileList());
        multiMediaCustomRenderer.getTextMap().putAll(mediaCluster.getTextMap());
        multiMediaCustomRenderer.getFontFilePathList().addAll(videoStoryTheme.getFontFileList());

        multiMediaCustomRenderer.loadSources(context.getCacheDir().getAbsolutePath());
        map.put("key.text.custom.renderer.object",
                multiMediaCustomRenderer);
        // Replaces any earlier caption array on the slot with this single effect.
        mvMediaDescriptor[captionTextIndex].captionText = new EffectsDescriptor[]{captionTextDescriptor};

    }

    /**
     * Gives a collage slot a multi-media effect. Every media file becomes a renderer source, and
     * faces shape the crop where possible. The segments loaded are the collage file chosen by the
     * collage count and then the title file chosen by the slot index. Needs a non-null theme and
     * context.
     */
    private void prepareAddMultiMediaEffect(List<MediaDescriptorDatabase.Media> mediaList, MediaDescriptor[] mvMediaDescriptor, int descriptorIndex, int multiMediaTextIndex) {
        EffectsDescriptor captionMultimediaDescriptor = new EffectsDescriptor();

        captionMultimediaDescriptor.effectID = EffectID.E_MVVE_MULTI_MEDIA_EFFECT;
        captionMultimediaDescriptor.edlInterval = mvMediaDescriptor[descriptorIndex].edlInterval;
        captionMultimediaDescriptor.paramList = new EffectParam[1];
        captionMultimediaDescriptor.paramList[0] = new EffectParam(ParamIds.MVVEEffects_MultiMediaParams.EMultiMedia_RendererParam.ordinal(), 1, new AnimSeg[]{new AnimSeg()});
        captionMultimediaDescriptor.paramList[0].seg[0].time = 0;
        HashMap params = new HashMap<>();
        captionMultimediaDescriptor.paramList[0].seg[0].objectValue = params;
        MultiMediaCustomTextRenderer multiMediaCustomRenderer = new MultiMediaCustomTextRenderer();
        textRendererList.add(multiMediaCustomRenderer);
        for (int i = 0; i < mediaList.size(); i++) {
            MediaDescriptorDatabase.Media media = mediaList.get(i);
            multiMediaCustomRenderer.getSourcePaths().add(media.getFilePath());
            List<MediaDescriptorDatabase.Media.Face> faceList = media.getFaceList();
            // A crop description is added only when exactly one face is listed; none or several
            // leave the source without one. A face 0.2 wide gives max(0.5, 0.3) = 0.5, while a
            // face 0.6 wide gives 0.9.
            if (faceList != null && faceList.size() == 1) {
                MediaDescriptorDatabase.Media.Face face = faceList.get(0);

                // centre the crop on the single detected face, enlarged and at least half the frame
                multiMediaCustomRenderer.getSourceDescriptionMap().put(media.getFilePath(), new BitmapCollection.SourceDescription()
                        .setCenterX((float) face.getPositionX())
                        .setCenterY((float) face.getPositionY())
                        .setWidth((float) Math.max(0.5, (face.getWidth() * 1.5)))
                        .setHeight((float) Math.max(0.5, (face.getHeight() * 1.5))));
                Log.d(TAG, "prepareAddMultiMediaEffect: " + media);

            }

        }

        // A null collage file name adds no segment for it.
        String fileName = videoStoryTheme.getCollageFileNameForIndex(multiMediaTextIndex);
        if (fileName != null) {
            Seqment seq = Seqment.loadSeqment(context, fileName);
            multiMediaCustomRenderer.getSeqments().add(seq);
        }

        // The bounds check lets collage slots beyond the title list go without a title segment
        // instead of throwing.
        if (descriptorIndex < videoStoryTheme.getTitleFileList().size()) {
            String textFileName = videoStoryTheme.getTitleFileList().get(descriptorIndex);
            if (textFileName != null) {
                Seqment seq = Seqment.loadSeqment(context, textFileName);
                multiMediaCustomRenderer.getSeqments().add(seq);
            }
        }
        multiMediaCustomRenderer.getResourcePaths().addAll(videoStoryTheme.getResourceFileList());
        multiMediaCustomRenderer.getTextMap().putAll(mediaCluster.getTextMap());
        multiMediaCustomRenderer.getFontFilePathList().addAll(videoStoryTheme.getFontFileList());

        multiMediaCustomRenderer.loadSources(context.getCacheDir().getAbsolutePath());
        params.put("key.text.custom.renderer.object",
                multiMediaCustomRenderer);
        // Stored as multiSource, not captionText, unlike the plain text effect.
        mvMediaDescriptor[descriptorIndex].multiSource = new EffectsDescriptor[]{captionMultimediaDescriptor};

    }

    /**
     * Renders the media cluster. The subclasses preview or save it.
     */
    public void process() {
    }

    /**
     * The Intent that hands this engine's work to a task-running service process, as
     * SingleFileScanner's does.
     */
    protected Intent getIntentForTaskRunningService() {
        // The base class returns an empty Intent.
        return new Intent();
    }

    /**
     * Closes the collected text renderers.
     */
    public void releaseResources() {
        // Closes each collected renderer. The list is not cleared here; the next prepareMedia
        // clears it.
        for (MultiMediaCustomTextRenderer textRenderer : textRendererList) {
            textRenderer.close();
        }
    }

    /**
     * Accessors
     */
    public MediaCluster getMediaCluster() {
        return mediaCluster;
    }

    public RenderEngine setMediaCluster(MediaCluster mediaCluster) {
        this.mediaCluster = mediaCluster;
        return this;
    }

    public VideoStoryTheme getVideoStoryTheme() {
        return videoStoryTheme;
    }

    public RenderEngine setVideoStoryTheme(VideoStoryTheme videoStoryTheme) {
        this.videoStoryTheme = videoStoryTheme;
        return this;
    }

    public String getUserMusicPath() {
        return userMusicPath;
    }

    public RenderEngine setUserMusicPath(String userMusicPath) {
        this.userMusicPath = userMusicPath;
        return this;
    }

    public OnProgressUpdateListener getListener() {
        return listener;
    }

    public RenderEngine setListener(OnProgressUpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public VideoEditor getVideoEditor() {
        return videoEditor;
    }

    public RenderEngine setVideoEditor(VideoEditor videoEditor) {
        this.videoEditor = videoEditor;
        return this;
    }

    /**
     * Has an effect only once a user music path is set, since prepareMedia reads it only in that
     * case.
     */
    public void setUserMusicStartTimeMs(long userMusicStartTimeMs) {
        this.userMusicStartTimeMs = userMusicStartTimeMs;
    }

    public long getUserMusicStartTimeMs() {
        return userMusicStartTimeMs;
    }

    public MediaEvent getMediaEvent() {
        return mediaEvent;
    }

    public RenderEngine setMediaEvent(MediaEvent mediaEvent) {
        this.mediaEvent = mediaEvent;
        // Overwrites the cluster and theme from the event, so calls to setMediaCluster or
        // setVideoStoryTheme made before this one are lost, and calls made after it win.
        mediaCluster = mediaEvent.getSingleMediaCluster();
        videoStoryTheme = mediaEvent.getVideoStoryTheme();

        return this;
    }


}
