/*
 * Builds and runs video stories from a list of media file paths through one shared instance.
 * setMediaList loads or scans each file's descriptor, then groups the media into director items
 * inside the shared MediaCluster. startPreview and startExport then pick the theme and its music
 * and hand the cluster, theme and user music settings to a new preview or save engine. A
 * non-looping preview writes its chosen music path into the theme, and a later looping preview or
 * an export reads that path back, so the order of calls changes which music is used. Work on the
 * cluster is serialized by locking on the cluster object itself.
 */
package com.dranoto.engine;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.common.resource.utils.ResourceExtractor;
import com.dranoto.director.component.VideoSegmentBuilder;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.dsg.mmap.api.Version;
import com.dranoto.dsg.mmap.api.videoeditor.OnProgressUpdateListener;
import com.dranoto.ee.MediaCluster;
import com.dranoto.engine.utils.EngineUtils.SaveExParams;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.ma.service.task.MediaMetadataRetrieverScanner;
import com.dranoto.ma.service.task.VideoSegmentScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.Media.Segment;
import com.dranoto.studio.view.MmsaGLSurfaceView;
import com.dranoto.style.MusicItem;
import com.dranoto.style.MusicStore;
import com.dranoto.style.StyleStore;
import com.dranoto.style.VideoStoryTheme;
import com.dranoto.text.TextProcessor;
import com.dranoto.videostory.VideoStorySettings;
import com.dranoto.videostory.utils.VideoStoryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Process-wide singleton: every caller shares the cluster, theme, music choice, engines and
 * maximum duration held here.
 */
public class ManualVideoStoryEngineApi {

    private static String TAG = "ManualVideoStoryEngineApi";
    /**
     * Built eagerly at class load, so getInstance never creates a new object and ignores its
     * Context argument.
     */
    private static final ManualVideoStoryEngineApi INSTANCE = new ManualVideoStoryEngineApi();
    /**
     * Never reassigned, which lets it serve as the lock that serializes setMediaList, startPreview
     * and startExport.
     */
    private MediaCluster mediaCluster = new MediaCluster();
    /**
     * Filled by a non-looping preview from the theme's extra music list; the random music pick
     * draws from it.
     */
    private List<MusicItem> musicItemList;
    private VideoStoryTheme videoStoryTheme;
    /**
     * Last music chosen or looked up; a later preview or export overwrites it.
     */
    private MusicItem musicItem;
    private String userMusicPath;
    /**
     * Stays 0 unless setUserMusicStartTimeMs is called; both engines receive it unchanged.
     */
    private long userMusicStartTimeMs = 0;//>> default
    private MediaClusterSaveEngine saveEngine;
    private MediaClusterPreviewEngine previewEngine;
    /**
     * Reset to false when an export starts and set by cancelExport, which takes no lock so it can
     * run while startExport holds the cluster lock.
     */
    private boolean isCanceled;
    Random randomMusicIndex = new Random();
    private boolean useExtraMusic = true;
    /**
     * Only values above zero reach the engines, so -1, 0 or any negative value leaves the engines'
     * own duration limit in place.
     */
    private int maxDuration = -1;

    private ManualVideoStoryEngineApi() {
    }

    /**
     * Always returns the same instance.
     */
    public static ManualVideoStoryEngineApi getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Replaces the whole cluster and rebuilds its director items under the cluster lock, so a
     * preview or export cannot read it half-built. The params need a non-null context and media
     * list, or size() and the database calls fail.
     */
    public void setMediaList(SetMediaListParams params) {
        synchronized (mediaCluster) {
            mediaCluster.clear();

            int imageItemCount = 0;
            for (int i = 0; i < params.getMediaList().size(); i++) {
                String mediaPath = params.getMediaList().get(i);
                // Media already in the descriptor database are reused as-is; only unknown paths
                // are created and scanned.
                Media media = MediaDescriptorDatabase.Medias.query(params.getContext(), mediaPath);
                if (media == null) {
                    media = Media.createFromFile(mediaPath);
                    MediaDescriptorDatabase.Medias.insertOrUpdate(params.getContext(), media);
                    // Scanners are run by calling run() directly, so each scan finishes on this
                    // thread before the database is queried again; types other than IMAGE and
                    // VIDEO are stored but not scanned.
                    switch (media.getMediaType()) {
                        case IMAGE:
                            new BitmapFactoryScanner(params.getContext(), mediaPath).run();
                            new ExifScanner(params.getContext(), mediaPath).run();
                            break;
                        case VIDEO:
                            new MediaMetadataRetrieverScanner(params.getContext(), mediaPath).run();
                            break;
                    }
                    // Re-query so the media object carries the fields the scanners just wrote, not
                    // the bare object created from the file.
                    media = MediaDescriptorDatabase.Medias.query(params.getContext(), mediaPath);
                }
                mediaCluster.getMediaList().add(media);
            }

            // Open image item that later images are still being added to; null means the next
            // image starts a new item.
            DirectorItem directorItem = null;
            for (Media media : mediaCluster.getMediaList()) {
                switch (media.getMediaType()) {
                    case VIDEO: {
                        // Videos with no positive duration produce no director item at all; media
                        // of any other type are skipped here as well.
                        if (media.getDuration() > 0) {
                            DirectorItem videoItem = new DirectorItem();
                            videoItem.getMediaList().add(media);
                            List<Segment> segments = media.getSegmentList();
                            Log.d(TAG, "setMediaList: 00 " + segments);
                            // Segment analysis runs only when the caller asks for it and the media
                            // has no segments yet, so previously analysed videos are not scanned
                            // again.
                            if (params.isPerformAnalysis() && (segments == null || segments.isEmpty())) {
                                VideoSegmentScanner videoSegmentScanner = new VideoSegmentScanner(params.getContext(), media);
                                videoSegmentScanner.setProgress(params.getOnAnalysisFileProgress());
                                videoSegmentScanner.run();
                            }
                            // Read again because the scanner was handed this same media object and
                            // may have filled in its segment list.
                            segments = media.getSegmentList();
                            Log.d(TAG, "setMediaList: 01 " + segments);
                            // Without segments the whole clip becomes one item with a capped
                            // segment: a duration of 4000 gives 4000000, while 10000 gives
                            // 10000000, which is cut to 6000000.
                            if (segments == null || segments.isEmpty()) {
                                videoItem.getSegmentList().add(new
                                        Segment(0, Math.min(media.getDuration() * 1000, 6000000)));
                                mediaCluster.getDirectorItems().add(videoItem);
                            } else {
                                // The builder fills videoItem's segment list; each segment then
                                // becomes its own item sharing the same media, and videoItem
                                // itself is never added to the cluster.
                                VideoSegmentBuilder.process(params.getContext(), videoItem);
                                for (Segment s : videoItem.getSegmentList()) {
                                    DirectorItem di = new DirectorItem();
                                    di.getMediaList().add(videoItem.getFirstMedia());
                                    di.getSegmentList().add(s);
                                    mediaCluster.getDirectorItems().add(di);
                                }
                            }
                        }
                    }
                    break;
                    // imageItemCount rises only when a new image item is opened, and that count
                    // decides whether the item may keep collecting images.
                    case IMAGE: {
                        if (directorItem == null) {
                            directorItem = new DirectorItem();
                            // Every image item gets a single fixed segment, on the same scale as
                            // the 6000000 cap used for videos.
                            directorItem.getSegmentList().add(new Segment(0, 5000000));
                            mediaCluster.getDirectorItems().add(directorItem);
                            imageItemCount++;
                        }
                        directorItem.getMediaList().add(media);
                        // An item holding three images is closed, so no collage item holds more
                        // than three images.
                        if (directorItem.getMediaList().size() > 2) {
                            directorItem = null;
                        } else if (videoStoryTheme != null && videoStoryTheme.getCollageFileList() != null && videoStoryTheme.getCollageFileList().isEmpty()
                                || imageItemCount % 3 != 0) {
                            //>> no collage for this item: theme has no collages, or not every third item
                            directorItem = null;
                        }
                    }
                    break;
                }
            }

            // Text is generated after all items exist; fast mode is switched on before process()
            // is called.
            TextProcessor textProcessor =
                    new TextProcessor(params.getContext(), mediaCluster);
            textProcessor.setFastMode(true);
            textProcessor.process();
        }
    }

    /**
     * Replaces the theme for later previews, exports and collage grouping; the context argument is
     * not used here.
     */
    public void setThemeByThemePath(Context context, String themePath) {
        Log.d(TAG, "setThemeByThemePath: " + themePath);
        videoStoryTheme = VideoStoryTheme.createFromFolder(themePath);
    }

    public void setUserMusicPath(String userMusicPath) {
        Log.i(TAG, "::setUserMusicPath: userMusicPath: " + userMusicPath);
        this.userMusicPath = userMusicPath;
    }

    public void setUserMusicStartTimeMs(long timeMs) {
        Log.i(TAG, "::setUserMusicStartTimeMs: timeMs: " + timeMs);
        this.userMusicStartTimeMs = timeMs;
    }

    public String getThemePathForVideoStoryOutputFile(Context context, String outputPath) {
        return VideoStoryUtils.getThemePathForVideoStoryOutputFile(context, outputPath);
    }

    public List<String> getSourceMediaListForVideoStoryOutputFile(Context context, String outputPath) {
        return VideoStoryUtils.getSourceMediaListForVideoStoryOutputFile(context, outputPath);
    }

    /**
     * Locks on both the instance and the cluster, so two previews cannot overlap and a preview
     * cannot interleave with setMediaList or startExport.
     */
    public synchronized void startPreview(final Context context, StartPreviewParams params) {
        Log.d(TAG, "::startPreview: +");
        synchronized (mediaCluster) {
            if (videoStoryTheme == null) {
                //>> normally set by setThemeByThemePath
                videoStoryTheme = StyleStore.getInstance(context).
                        getVideoStoryThemeByName(context, "mondrian");
            }
            if (videoStoryTheme != null) {
                // Date text in the cluster is formatted with the theme's pattern before the engine
                // reads it.
                if (videoStoryTheme.hasDateFormat()) {
                    TextProcessor.processDateFormat(mediaCluster, videoStoryTheme.getDateFormat());
                }
                Log.i(TAG, "::startPreview: videoStoryTheme-" + videoStoryTheme.getThemeFileName());
                Log.i(TAG, "::startPreview: Looping =" + params.isLooping());
                if (!params.isLooping()) {
                    // Seconds are scaled as a long, e.g. 45 gives 45000. A negative
                    // result skips music selection and keeps the theme's current music.
                    int clusterEndTime = (int) (mediaCluster.calculateExpectedTimeSec(2) * 1000);
                    if (clusterEndTime >= 0) {
                        MusicStore music = MusicStore.getInstance(context);
                        // Music selection needs the extra music list to be loaded for the random
                        // branch below.
                        musicItemList = music.getMusicItems(context, videoStoryTheme.getExtraMusicList());
                        Log.i(TAG, "::startPreview: musicList" + musicItemList.toString());
                        String defaultMusicPath = VideoStoryTheme.getFilePathEndsWith(videoStoryTheme.getThemeDirectoryPath(), ".mp3");
                        Log.i(TAG, "::startPreview: defaultMusicPath: " + defaultMusicPath);
                        // A .mp3 file in the theme folder always wins over the random pick.
                        if (defaultMusicPath != null) {
                            Log.i(TAG, "::startPreview: has defaultMusicPath - use defaultMusicPath");
                            musicItem = MusicItem.createFromFile(new File(defaultMusicPath));
                        } else {
                            Log.i(TAG, "::startPreview: defaultMusicPath is null!! >> use random music, BuildConfig.FLAVOR: ");
                            // nextInt needs a positive bound, so this branch assumes the extra
                            // music list is not empty; nextInt(0) throws IllegalArgumentException.
                            int index = randomMusicIndex.nextInt(musicItemList.size());
                            musicItem = musicItemList.get(index);
                        }
                        if (musicItem != null) {
                            int musicDuration = musicItem.getDuration();
                            Log.d(TAG, "prepareMedia: clusterEndTime=" + clusterEndTime + ", musicDuration=" + musicDuration + " for music" + musicItem.getFile().getName());
                            String musicPath = musicItem.getFile().getAbsolutePath();
                            // Writing the path and the bar duration into the theme is what a later
                            // looping preview or export reads back as the theme's music.
                            videoStoryTheme.setThemeMusicPath(musicPath);
                            videoStoryTheme.setBarDurationSec(musicItem.getBarDuration());
                        } else {
                            Log.d(TAG, "prepareMedia: musicItem is null");
                        }
                    }
                } else {
                    // Looping keeps the music already stored in the theme and only looks up its
                    // item by that path.
                    MusicStore music = MusicStore.getInstance(context);
                    musicItem = music.getMusicItemByName(context, videoStoryTheme.getThemeMusicPath());
                    Log.d(TAG, "prepareMedia: Looping - " + (musicItem != null ? musicItem.getFile().getAbsolutePath() : videoStoryTheme.getThemeMusicPath()));
                }
            }

            // A new engine is built on every call and replaces the reference held for pausePreview
            // and getTimelineDurationMs.
            previewEngine = new MediaClusterPreviewEngine();
            previewEngine.setContext(context);
            previewEngine.setMediaCluster(mediaCluster);
            previewEngine.setVideoStoryTheme(videoStoryTheme);
            previewEngine.setUserMusicPath(userMusicPath);
            previewEngine.setUserMusicStartTimeMs(userMusicStartTimeMs);
            previewEngine.setListener(params.getListener());
            previewEngine.setSurface(params.getSurface());
            previewEngine.setWidth(params.getWidth());
            previewEngine.setHeight(params.getHeight());
            Log.d(TAG, "startPreview: Maximum output duration = " + maxDuration);
            if (maxDuration > 0) {
                previewEngine.setMaxDuration(maxDuration);
            }
            // Runs with the settings assigned just above, so every setter here must come before
            // process().
            previewEngine.process();
        }
        Log.d(TAG, "::startPreview: -");
    }

    /**
     * Acts on the last engine from startPreview; does nothing before the first preview, and any
     * exception is printed and swallowed.
     */
    public void pausePreview(Context context) {
        Log.d(TAG, "pausePreview: +");
        try {
            if (previewEngine != null) {
                previewEngine.pause(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "pausePreview: -");
    }

    /**
     * Holds the cluster lock for the whole export, so setMediaList and startPreview wait until the
     * save engine and the media store step finish.
     */
    public void startExport(Context context, StartExportParams params) {
        synchronized (mediaCluster) {
            isCanceled = false;
            if (videoStoryTheme == null) {
                //>> normally set by setThemeByThemePath
                videoStoryTheme = StyleStore.getInstance(context).
                        getVideoStoryThemeByName(context, "mondrian");
            }
            if (videoStoryTheme != null) {
                if (videoStoryTheme.hasDateFormat()) {
                    TextProcessor.processDateFormat(mediaCluster, videoStoryTheme.getDateFormat());
                }
                String musicPath;

                Log.i(TAG, "::startExport: videoStoryTheme-" + videoStoryTheme.getThemeFileName());
                MusicStore music = MusicStore.getInstance(context);
                // Export does no music selection of its own; it looks up the item for the path a
                // non-looping preview wrote into the theme, or the theme's own path.
                musicItem = music.getMusicItemByName(context, videoStoryTheme.getThemeMusicPath());
                musicPath = musicItem != null ? musicItem.getFile().getAbsolutePath() : videoStoryTheme.getThemeMusicPath();
                Log.d(TAG, "::startExport: No extra music" + musicPath);
            }

            // Each export uses a new engine, which cancelExport and getOutputFilePath then reach.
            saveEngine = new MediaClusterSaveEngine();
            saveEngine.setContext(context);
            saveEngine.setMediaCluster(mediaCluster);
            saveEngine.setVideoStoryTheme(videoStoryTheme);
            saveEngine.setUserMusicPath(userMusicPath);
            saveEngine.setUserMusicStartTimeMs(userMusicStartTimeMs);
            saveEngine.setListener(params.getListener());
            saveEngine.setSaveExParams(params.getSaveExParams());
            Log.d(TAG, "startExport: Maximum output duration = " + maxDuration);
            if (maxDuration > 0) {
                saveEngine.setMaxDuration(maxDuration);
            }
            saveEngine.setOutputFile(params.getOutputFilePath());
            saveEngine.process();

            // Checked after process() returns, so a cancel during the export skips the media store
            // step even if a partial file exists.
            if (!isCanceled) {
                Log.i(TAG, "::startExport: outputPath: " + params.getOutputFilePath());
                try {
                    File outputPathFile = new File(params.getOutputFilePath());
                    // The file is registered with the media store and announced only when it
                    // exists; any failure there is printed and does not reach the caller.
                    if (outputPathFile.exists()) {
                        Log.i(TAG, "startExport: >> insert file to media store");
                        MediaUtils.sendNewVideoBroadcast(context, MediaUtils.addToMediaStore(context, params.getOutputFilePath()));
                    } else {
                        Log.i(TAG, "::startExport: output file is not exists.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Log.i(TAG, "::startExport: no need to add media store because isCanceled is true.");
            }

        }
    }

    /**
     * Sets the flag before cancelling the engine, so startExport sees the cancel once process()
     * returns; does nothing to an engine when no export has started.
     */
    public void cancelExport(Context context) {
        isCanceled = true;
        try {
            if (saveEngine != null) {
                saveEngine.cancel(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the first export has created a save engine.
     */
    public String getOutputFilePath() {
        return saveEngine != null ? saveEngine.getOutputFile() : null;
    }

    /**
     * Returns 0 when no preview has been started or the preview engine has no video editor yet.
     */
    public long getTimelineDurationMs() {
        Log.i(TAG, "::getTimelineDurationMs: ++");
        if (previewEngine != null && previewEngine.getVideoEditor() != null) {
            return previewEngine.getVideoEditor().getTimelineDuration();
        } else {
            Log.i(TAG, "::getTimelineDurationMs: previewEngine is null!!");
            return 0L;
        }
    }

    /**
     * Logs a fixed release stamp together with the SDK version; any exception is printed and
     * swallowed.
     */
    public static void logBuildVersion() {
        try {
            Log.i(TAG, "::logBuild RELEASE_TIMESTAMP: 20231103_0353PM"
                    + ", SDK VERSION = " + Version.MAMS_JAR_VERSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper methods.
     */
    public void copyStyleResources(Context context, final ResourceExtractor.CancelHandler cancelHandler, final ResourceExtractor.OnProgressUpdateListener listener) {
        // Delegates the copy with the given cancel handler and progress listener.
        ResourceExtractor.copyStyleResourcesAsync(context, cancelHandler, listener);
    }

    /**
     * Stores the coordinates through the settings helper; this overload is also the target of the
     * name-based one below.
     */
    public void setHomeLocation(Context context, double latitude, double longitude) {
        Log.i(TAG, "::setHomeLocation: latitude: " + latitude + ", longitude: " + longitude);
        VideoStorySettings.setHomeLocation(context, latitude, longitude);
    }

    /**
     * Geocodes the text and keeps only the first match. When there is no match, get(0) throws and
     * the catch swallows it, so the stored home location is left unchanged.
     */
    public void setHomeLocation(Context context, String location) {
        Log.i(TAG, "::setHomeLocation: homeLocation: " + location);
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> adressList = geocoder.getFromLocationName(location, 1);
            double lat, lon;
            Log.d(TAG, "setHomeLocation: " + adressList.get(0));
            lat = adressList.get(0).getLatitude();
            lon = adressList.get(0).getLongitude();

            setHomeLocation(context, lat, lon);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isMaxDurationSet() {
        return (maxDuration > 0);
    }

    /**
     * Set before starting a preview or export, since each engine receives the value only when it
     * is built.
     */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    /**
     * Fluent holder for export options; every setter returns this so calls can be chained.
     */
    public static class StartExportParams {
        private OnProgressUpdateListener listener;
        /**
         * Computed once when the params object is built, from the time then, under a videostory
         * folder in external storage; setOutputFilePath replaces it.
         */
        private String outputFilePath = new File(new File(Environment.getExternalStorageDirectory(), "videostory"), "VideoStory-" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        private SaveExParams saveExParams;

        public OnProgressUpdateListener getListener() {
            return listener;
        }

        public StartExportParams setListener(OnProgressUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public String getOutputFilePath() {
            return outputFilePath;
        }

        public StartExportParams setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
            return this;
        }

        public SaveExParams getSaveExParams() {
            return saveExParams;
        }

        public StartExportParams setSaveExParams(SaveExParams saveExParams) {
            this.saveExParams = saveExParams;
            return this;
        }
    }

    /**
     * Fluent holder for preview options; size defaults to 1280 by 720 and looping defaults to
     * false, which runs music selection.
     */
    public static class StartPreviewParams {
        private OnProgressUpdateListener listener;
        private MmsaGLSurfaceView surface;
        private boolean looping;
        private int width = 1280;
        private int height = 720;

        public MmsaGLSurfaceView getSurface() {
            return surface;
        }

        public StartPreviewParams setSurface(MmsaGLSurfaceView surface) {
            this.surface = surface;
            return this;
        }

        public OnProgressUpdateListener getListener() {
            return listener;
        }

        public StartPreviewParams setListener(OnProgressUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public boolean isLooping() {
            return looping;
        }

        public StartPreviewParams setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public StartPreviewParams setWidth(int width) {
            this.width = width;
            return this;
        }

        public int getHeight() {
            return height;
        }

        public StartPreviewParams setHeight(int height) {
            this.height = height;
            return this;
        }
    }

    /**
     * Fluent holder for setMediaList input; performAnalysis defaults to false, so segment scanning
     * happens only when asked for.
     */
    public static class SetMediaListParams {
        private ArrayList<String> mediaList;
        private boolean performAnalysis;
        /**
         * Passed to each video segment scanner, so it receives progress only when analysis
         * actually runs.
         */
        private OnAnalysisFileProgress onAnalysisFileProgress;
        private Context context;

        public Context getContext() {
            return context;
        }

        public SetMediaListParams setContext(Context context) {
            this.context = context;
            return this;
        }

        public ArrayList<String> getMediaList() {
            return mediaList;
        }

        public SetMediaListParams setMediaList(ArrayList<String> mediaList) {
            this.mediaList = mediaList;
            return this;
        }

        public boolean isPerformAnalysis() {
            return performAnalysis;
        }

        public SetMediaListParams setPerformAnalysis(boolean performAnalysis) {
            this.performAnalysis = performAnalysis;
            return this;
        }

        public OnAnalysisFileProgress getOnAnalysisFileProgress() {
            return onAnalysisFileProgress;
        }

        public SetMediaListParams setOnAnalysisFileProgress(OnAnalysisFileProgress onAnalysisFileProgress) {
            this.onAnalysisFileProgress = onAnalysisFileProgress;
            return this;
        }
    }
}
