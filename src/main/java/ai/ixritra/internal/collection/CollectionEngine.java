/*
 * Builds photo collections on a background handler thread from a list of file paths. Each path
 * passes through an EXIF-only analyser, and its date, latitude and longitude become a MediaItem.
 * The MediaCollectionsEngine is then given these items along with a home location and distance
 * threshold derived from them. Each collection it reports becomes a Collection: it is saved to the
 * store, passed to the callback and kept in the list. setMediaList and setContext must be called
 * before start(), because a null media list makes the for-each on the worker thread throw
 * NullPointerException.
 */
package ai.ixritra.internal.collection;

import ai.ixritra.api.collection.PCollection;
import ai.ixritra.api.collection.PCollectionEngine;
import ai.ixritra.api.collection.PCollectionStore;
import ai.ixritra.api.collection.PCollectionType;
import ai.ixritra.api.common.PEngineState;
import ai.ixritra.internal.media.MediaAnalyserEngine;
import ai.ixritra.internal.utils.TitleUtils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.mediacollections.MediaCollectionsCallback;
import com.dranoto.mediacollections.MediaCollectionsEngine;
import com.dranoto.mediacollections.MediaCollectionsUtilities;
import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaCollection;
import com.dranoto.mediacollections.data.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectionEngine implements PCollectionEngine {

    private static final String TAG = CollectionEngine.class.getName();

    private Callback callback;
    private List<String> mediaList;
    /**
     * Collections are appended on the handler thread while getCollectionList may be read from
     * another thread, and copy-on-write iteration never throws on a concurrent add.
     */
    private List<Collection> collectionList = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so COMPLETED written by the worker thread is visible to callers of
     * getCurrentState.
     */
    private volatile PEngineState currentState = PEngineState.INIT;
    /**
     * Defaults to the process-wide singleton; if setCollectionStore sets null, found collections
     * are reported but never persisted.
     */
    private PCollectionStore collectionStore = CollectionStore.getInstance();
    private Handler handler;
    private Context context;

    /**
     * Starts a dedicated looper thread, so start() returns at once and the analysis runs off the
     * caller's thread.
     */
    public CollectionEngine() {
        HandlerThread thread = new HandlerThread("CollectionEngine");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setMinimumCollectionSize(int size) {

    }

    @Override
    public void setScanTypeList(List<PCollectionType> typeList) {

    }

    @Override
    public void setScanningOrder(PScanOrder order) {

    }

    @Override
    public void setMediaList(List<String> fileList) {
        this.mediaList = fileList;
    }

    @Override
    public void setCollectionStore(PCollectionStore collectionStore) {
        this.collectionStore = collectionStore;
    }

    /**
     * Replaces the constructor's handler, so later start() calls post their work to this handler's
     * looper instead.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only posts the work; the state stays INIT until the posted runnable finishes.
     */
    @Override
    public void start() {
        Log.d(TAG, "start: +");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // One MediaItem per path, in mediaList order.
                ArrayList<MediaItem> mediaItems = new ArrayList<>();

                for (String filePath : mediaList) {
                    Log.d(TAG, "start: " + filePath);
                    // A fresh analyser per file, limited to EXIF; its getters are read right after
                    // start() returns.
                    MediaAnalyserEngine mediaAnalyserEngine = new MediaAnalyserEngine();

                    mediaAnalyserEngine.setContext(context);
                    mediaAnalyserEngine.setFilePath(filePath);
                    mediaAnalyserEngine.setAnalyserList(MediaAnalyserEngine.ANALYSER_EXIF);
                    mediaAnalyserEngine.start();

                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setFilePath(filePath);
                    mediaItem.setTimestamp(mediaAnalyserEngine.getDateTime());
                    mediaItem.setLatitude(mediaAnalyserEngine.getLatitude());
                    mediaItem.setLongitude(mediaAnalyserEngine.getLongitude());

                    Log.d(TAG, "start: " + mediaAnalyserEngine.getDateTime() + " " + mediaAnalyserEngine.getLatitude() + " " + mediaAnalyserEngine.getLongitude());
                    mediaItems.add(mediaItem);
                }

                MediaCollectionsEngine mediaCollectionsEngine = new MediaCollectionsEngine();
                mediaCollectionsEngine.setMediaItemList(mediaItems);

                // Both values are computed over the whole item list, so they must be set after
                // every file has been analysed.
                mediaCollectionsEngine.setAssumedHomeLocation(MediaCollectionsUtilities.calculateAssumedHomeLocationFromMediaItemList(mediaItems));
                mediaCollectionsEngine.setThresholdDistance(MediaCollectionsUtilities.getLocationClusteringThresholdDistanceFromMediaItemList(mediaItems));

                mediaCollectionsEngine.findCollections("collection_type_basic", new MediaCollectionsCallback() {
                    @Override
                    public void onFoundNewCollection(MediaCollection collection) {
                        Log.d(TAG, "onFoundNewCollection: ");
                        Collection col = new Collection();

                        // The interval comes from the library collection, and media is then added
                        // cluster by cluster.
                        col.editor().updateInterval(context, collection.getCollectionStartTimeMs(), collection.getCollectionEndTimeMs());

                        for (MediaCluster mediaCluster : collection.getMediaClusterList()) {
                            col.editor().addMedia(context, mediaCluster.getMediaFilePathsList());
                        }

                        // Title index 0 is a fixed text and index 1 a date subtitle built from the
                        // collection's start and end times.
                        col.editor().updateTitle(context, 0, "My Book");
                        col.editor().updateTitle(context, 1, TitleUtils.getSubTitleFromDate(collection.getCollectionStartTimeMs(), collection.getCollectionEndTimeMs()));

                        // With the default store, addCollection assigns the database id and
                        // attaches the store before the callback sees the collection.
                        if (collectionStore != null) {
                            collectionStore.addCollection(context, col);
                        }

                        if (callback != null) {
                            callback.onCollectionFound(col);
                        }
                        // Added after the callback, so a callback reading getCollectionList inside
                        // onCollectionFound does not yet see this collection.
                        collectionList.add(col);
                    }

                    @Override
                    public void onComplete(List<MediaCollection> list) {

                    }
                });

                Log.d(TAG, "start: ++++");
                // Set even when no collection was found, in which case onComplete receives an
                // empty list.
                currentState = PEngineState.COMPLETED;
                if (callback != null) {
                    callback.onComplete(collectionList);
                }
            }
        };

        handler.post(runnable);

        Log.d(TAG, "start: -");
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public PEngineState getCurrentState() {
        return currentState;
    }

    @Override
    public List<? extends PCollection> getCollectionList() {
        // Returns the live list, not a copy.
        return collectionList;
    }
}
