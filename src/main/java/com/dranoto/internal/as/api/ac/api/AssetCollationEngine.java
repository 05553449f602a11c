/*
 * Implements MVAssetCollationEngine as a front that passes requests to EventEngine, IxriTraEngine
 * and CollectionMediaDescriptorDatabase, and returns a new result object from every public call.
 * createIxritra does its work on the caller's thread. prepareCollectionList, previewIxritra and
 * renderIxritra post Runnables to one background HandlerThread that starts on first use, and they
 * return before that work runs. retrieveCollection posts to a second HandlerThread of its own. A
 * finished render is reported through the callback in the params, not through the returned result.
 * The nested static classes are mutable params and result holders with chaining setters, plus
 * AssetCollectionImpl and AssetImpl, which the private helpers build from database rows.
 */
package com.dranoto.internal.as.api.ac.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.ac.api.MVAssetCollationEngine;
import com.dranoto.as.api.common.Engine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ee.EventEngine;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.util.ArrayList;
import java.util.List;

public class AssetCollationEngine implements MVAssetCollationEngine {
    /**
     * getName gives the fully qualified class name, so log lines carry the package as well as the
     * simple name.
     */
    private static final String TAG = AssetCollationEngine.class.getName();
    /**
     * Stays null until getHandler first runs, and is then reused for the life of this engine
     * instance.
     */
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's Looper, so work posted here runs one task at a time, in the order
     * it was posted, off the caller's thread.
     */
    private Handler handler;
    private Runnable onChanged = new Runnable() {
        @Override
        public void run() {

        }
    };
    private RetrieveCollection.CallBack callBack;
    private String collectionId;

    @Override
    public Initialize.Result initialize(Initialize.Params params) {
        // Returns at once with an empty result and does no setup, so later calls do not depend on
        // initialize having been called first.
        return new InitializeResult();
    }

    @Override
    public PrepareCollectionList.Result prepareCollectionList(final PrepareCollectionList.Params params) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The context is read when the task runs, not when prepareCollectionList is
                // called, so a params object changed in between is seen with its new value.
                Context context = params.getContext();
                // The context is passed twice: once directly and once through
                // EngineUtils.getSpecialCaseProcessorSaveExParams, which builds the extra
                // parameters from that same context.
                EventEngine.startAlbumEngineEventsOnly(context, EngineUtils.getSpecialCaseProcessorSaveExParams(context), "ALBUM_STORY_DEMO_TRIGGER");
            }
        };
        getHandler().post(runnable);
        return new PrepareCollectionListResult();
    }

    @Override
    public RetrieveCollectionList.Result retrieveCollectionList(final RetrieveCollectionList.Params params) {
        return new RetrieveCollectionListResult();
    }

    /**
     * Maps database collections to AssetCollection objects one to one, keeping their order. For
     * example, three database rows give a list of three AssetCollectionImpl, and an empty input
     * gives an empty list.
     */
    private List<AssetCollection> getCollectionList(List<CollectionMediaDescriptorDatabase.Collection> collectionList) {
        List<AssetCollection> list = new ArrayList<>();
        for (CollectionMediaDescriptorDatabase.Collection collection : collectionList) {
            list.add(getCollection(collection));
        }
        return list;
    }

    @Override
    public RetrieveCollection.Result retrieveCollection(final RetrieveCollection.Params params) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        getRetrieveCollectionHandler().post(runnable);
        return new RetrieveCollectionResult();
    }

    /**
     * Appends one AssetImpl per media row stored under the collection's id, in the order the query
     * returns them. Only the path is set, so each asset's pageIndex and spread stay 0. If the
     * query returns no rows, assetCollection is left as it was.
     */
    private void addAssets(CollectionMediaDescriptorDatabase.Collection collection, AssetCollection assetCollection, Context context) {
        List<CollectionMediaDescriptorDatabase.Media> allMedia = CollectionMediaDescriptorDatabase.Medias.queryAll(context, collection.getCollectionId());
        for (CollectionMediaDescriptorDatabase.Media media : allMedia) {
            Asset asset = new AssetImpl();
            // The file path comes from resolving the row's media through the context, not from a
            // field stored on the row.
            asset.setPath(media.getMedia(context).getFilePath());
            assetCollection.add(asset);
        }
    }

    /**
     * Copies only the header fields (id, cover, photo count, title, subtitle). The asset list
     * stays empty here; addAssets fills it separately. The cover is a bare AssetImpl holding just
     * the cover photo path.
     */
    private AssetCollection getCollection(CollectionMediaDescriptorDatabase.Collection collection) {
        AssetCollection assetCollection = new AssetCollationEngine.AssetCollectionImpl()
                .setCollectionId(collection.getCollectionId())
                .setCover(new AssetCollationEngine.AssetImpl().setPath(collection.getCoverPhoto()))
                .setNumberOfPhotos(collection.getNumberOfPhotos())
                .setTitle(collection.getTitle())
                .setSubTitle(collection.getSubtitle());
        return assetCollection;
    }

    @Override
    public CreateIxritra.Result createIxritra(CreateIxritra.Params params) {
        Context context = params.getContext();
        // Looks the collection up by the id in params, so the id must match a stored collection
        // for the engine to receive a real row.
        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(context,params.getCollectionId());
        IxriTraEngine.getInstance().start(context,collection,null,null);
        return new CreateIxritraResult();
    }

    @Override
    public CancelCreateIxritra.Result cancelCreateIxritra(CancelCreateIxritra.Params params) {
        return new CancelCreateIxritraResult();
    }

    @Override
    public PreviewIxritra.Result previewIxritra(final PreviewIxritra.Params params) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
            }
        });
        return new PreviewIxritraResult();
    }

    @Override
    public RenderIxritra.Result renderIxritra(final RenderIxritra.Params params) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The page width is logged on the handler thread just before the save, so the log
                // shows the value the save actually used.
                Log.i(TAG, "run: params.getPageWidth(): "+params.getPageWidth());
                // savePageSync blocks the handler thread until the page is saved, so a render
                // posted later waits behind this one. Its onComplete fires only after the save
                // call returns.
                IxriTraEngine.getInstance().savePageSync(params.getContext(),
                        params.getCollectionId(), params.getPage(),params.isAlternative(),params.getPageWidth(),null);
                // The callback is optional: without one the page is still rendered, but nothing
                // signals when it is done.
                if (params.getCallBack() != null){
                    params.getCallBack().onComplete(new RenderIxritraResult());
                }
            }
        });
        return new RenderIxritraResult();
    }

    /**
     * Starts the HandlerThread once and builds the Handler from its Looper. Later calls see a
     * non-null thread and reuse the same Handler.
     */
    private Handler getHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AssetCollationEngine");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private HandlerThread retrieveCollectionHandlerThread;
    private Handler retrieveCollectionHandler;

    private Context context;

    /**
     * Follows the same start-once pattern as getHandler, but on a separately named thread.
     */
    private Handler getRetrieveCollectionHandler() {
        if (retrieveCollectionHandlerThread == null) {
            retrieveCollectionHandlerThread = new HandlerThread("RetrieveCollectionHandler");
            retrieveCollectionHandlerThread.start();
            retrieveCollectionHandler = new Handler(retrieveCollectionHandlerThread.getLooper());
        }
        return retrieveCollectionHandler;
    }


    /**
     * Walks through every engine call in interface order, each with default params from the
     * interface builders. It is a usage example of the call sequence and its params, not a working
     * flow.
     */
    public static void sample() {
        MVAssetCollationEngine engine = BUILDER.create();
        engine.initialize(Initialize.Params.BUILDER.create());
        engine.prepareCollectionList(PrepareCollectionList.Params.BUILDER
                .create()
                .setContext(null));
        engine.retrieveCollectionList(RetrieveCollectionList.Params.BUILDER.create());

        engine.retrieveCollection(RetrieveCollection.Params.BUILDER.create());
        engine.createIxritra(CreateIxritra.Params.BUILDER.create());
        engine.cancelCreateIxritra(CancelCreateIxritra.Params.BUILDER.create());
        engine.previewIxritra(PreviewIxritra.Params.BUILDER.create()
                .setPage(-1)
                .setAlternative(false)
                .setCallBack(new PreviewIxritra.CallBack() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgressUpdate(Engine.Start.Progress progress) {

                    }

                    @Override
                    public void onBitmapReady(Bitmap bitmap) {

                    }

                    @Override
                    public void onComplete(PreviewIxritra.Result result) {

                    }

                    @Override
                    public void onError(Engine.Start.Error error) {

                    }

                    @Override
                    public void onPause() {

                    }

                    @Override
                    public void onResume() {

                    }
                })
        );
        engine.renderIxritra(RenderIxritra.Params.BUILDER.create());

    }

//=====Impl==============================================================================================================

    public static class RenderIxritraResult implements RenderIxritra.Result {

    }

    /**
     * A mutable holder read by renderIxritra on the handler thread. Until set, page and pageWidth
     * are 0, alternative is false, and the references are null. Fields changed after renderIxritra
     * is called are seen by the posted task if the change happens before it runs.
     */
    public static class RenderIxritraParams implements RenderIxritra.Params {
        private String collectionId;
        private Context context;
        private int page;
        private int pageWidth;
        private boolean alternative;
        private RenderIxritra.CallBack callBack;
        @Override
        public String getCollectionId() {
            return collectionId;
        }

        @Override
        public RenderIxritraParams setCollectionId(String collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public RenderIxritraParams setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public int getPage() {
            return page;
        }

        @Override
        public RenderIxritraParams setPage(int page) {
            this.page = page;
            return this;
        }

        @Override
        public int getPageWidth() {
            return pageWidth;
        }

        /**
         * Unlike the other setters, this returns the interface type, so a builder chain that
         * continues after it sees only RenderIxritra.Params methods.
         */
        @Override
        public RenderIxritra.Params setPageWidth(int pageWidth) {
            this.pageWidth = pageWidth;
            return this;
        }

        @Override
        public boolean isAlternative() {
            return alternative;
        }

        @Override
        public RenderIxritraParams setAlternative(boolean alternative) {
            this.alternative = alternative;
            return this;
        }

        @Override
        public RenderIxritra.CallBack getCallBack() {
            return callBack;
        }

        @Override
        public RenderIxritraParams setCallBack(RenderIxritra.CallBack callBack) {
            this.callBack = callBack;
            return this;
        }
    }

    public static class PreviewIxritraResult implements PreviewIxritra.Result {

    }


    /**
     * Holds the same fields as RenderIxritraParams except pageWidth, with the same defaults. Its
     * callback type has start, progress, bitmap, complete, error, pause and resume hooks.
     */
    public static class PreviewIxritraParams implements PreviewIxritra.Params {
        private String collectionId;
        private Context context;
        private int page;
        private boolean alternative;
        private PreviewIxritra.CallBack callBack;

        @Override
        public String getCollectionId() {
            return collectionId;
        }

        @Override
        public PreviewIxritraParams setCollectionId(String collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public PreviewIxritraParams setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public int getPage() {
            return page;
        }

        @Override
        public PreviewIxritraParams setPage(int page) {
            this.page = page;
            return this;
        }

        @Override
        public boolean isAlternative() {
            return alternative;
        }

        @Override
        public PreviewIxritraParams setAlternative(boolean alternative) {
            this.alternative = alternative;
            return this;
        }

        @Override
        public PreviewIxritra.CallBack getCallBack() {
            return callBack;
        }

        @Override
        public PreviewIxritraParams setCallBack(PreviewIxritra.CallBack callBack) {
            this.callBack = callBack;
            return this;
        }
    }

    public static class CancelCreateIxritraResult implements CancelCreateIxritra.Result {

    }


    public static class CancelCreateIxritraParams implements CancelCreateIxritra.Params {
        private String collectionId;

        public String getCollectionId() {
            return collectionId;
        }

        @Override
        public CancelCreateIxritraParams setCollectionId(String collectionId) {
            this.collectionId = collectionId;
            return this;
        }
    }

    /**
     * The Ixritra field stays null unless setIxritra is called. createIxritra returns this type
     * without calling it.
     */
    public static class CreateIxritraResult implements CreateIxritra.Result {
        private Ixritra ixritra;

        @Override
        public Ixritra getIxritra() {
            return ixritra;
        }

        public CreateIxritraResult setIxritra(Ixritra ixritra) {
            this.ixritra = ixritra;
            return this;
        }
    }


    public static class CreateIxritraParams implements CreateIxritra.Params {
        private String collectionId;
        private Context context;

        @Override
        public String getCollectionId() {
            return collectionId;
        }

        @Override
        public CreateIxritraParams setCollectionId(String collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public CreateIxritraParams setContext(Context context) {
            this.context = context;
            return this;
        }
    }

    /**
     * Holds a single AssetCollection, which is null until setCollection is called.
     */
    public static class RetrieveCollectionResult implements RetrieveCollection.Result {
        private AssetCollection collection;

        @Override
        public AssetCollection getCollection() {
            return collection;
        }

        public RetrieveCollectionResult setCollection(AssetCollection collection) {
            this.collection = collection;
            return this;
        }
    }


    public static class RetrieveCollectionParams implements RetrieveCollection.Params {
        private Context context;
        private String collectionId;
        private RetrieveCollection.CallBack callBack;

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public RetrieveCollectionParams setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public String getCollectionId() {
            return collectionId;
        }

        @Override
        public RetrieveCollectionParams setCollectionId(String collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        @Override
        public RetrieveCollection.CallBack getCallBack() {
            return callBack;
        }

        @Override
        public RetrieveCollectionParams setCallBack(RetrieveCollection.CallBack callBack) {
            this.callBack = callBack;
            return this;
        }
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show up through
     * getCollectionList. It is null until set.
     */
    public static class RetrieveCollectionListResult implements RetrieveCollectionList.Result {
        private List<AssetCollection> collectionList;

        @Override
        public List<AssetCollection> getCollectionList() {
            return collectionList;
        }

        public RetrieveCollectionListResult setCollectionList(List<AssetCollection> collectionList) {
            this.collectionList = collectionList;
            return this;
        }
    }


    public static class RetrieveCollectionListParams implements RetrieveCollectionList.Params {
        private Context context;
        private RetrieveCollectionList.CallBack callBack;

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public RetrieveCollectionListParams setContext(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public RetrieveCollectionList.CallBack getCallBack() {
            return callBack;
        }

        @Override
        public RetrieveCollectionListParams setCallBack(RetrieveCollectionList.CallBack callBack) {
            this.callBack = callBack;
            return this;
        }
    }


    public static class PrepareCollectionListResult implements PrepareCollectionList.Result {

    }

    public static class PrepareCollectionListParams implements PrepareCollectionList.Params {
        private Context context;

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public PrepareCollectionListParams setContext(Context context) {
            this.context = context;
            return this;
        }
    }


    public static class InitializeResult implements Initialize.Result {

    }
    public static class InitializeParams implements Initialize.Params {

    }


    /**
     * A mutable collection record. Its asset list grows through the add methods, and its header
     * fields are set by chaining setters such as those used in getCollection.
     */
    public static class AssetCollectionImpl implements AssetCollection {
        private List<Asset> assetList;
        private String collectionId;
        private Asset cover;
        private Long numberOfPhotos;
        private String title;
        private String subTitle;
        /**
         * A free-form status string that this class stores and returns without checking it.
         */
        private String currentStatus;

        public AssetCollectionImpl() {
            // Starts with an empty list so the add methods work before setAssetList is ever
            // called.
            assetList = new ArrayList<>();
        }

        @Override
        public AssetCollectionImpl add(String path) {
            // Wraps the path in a new AssetImpl with pageIndex and spread left at 0, then goes
            // through add(Asset) so both overloads share one list.
            return add(new AssetImpl().setPath(path));
        }

        @Override
        public AssetCollectionImpl add(Asset asset) {
            // Duplicates are kept: adding the same asset twice stores it twice.
            assetList.add(asset);
            return this;
        }

        @Override
        public AssetCollectionImpl addAll(List<Asset> assetList) {
            // Appends in the given order after any existing assets. A null argument makes
            // ArrayList.addAll throw NullPointerException.
            this.assetList.addAll(assetList);
            return this;
        }

        @Override
        public AssetCollectionImpl addAllPath(List<String> pathList) {
            // Each path becomes its own AssetImpl. For example, ["a.jpg", "b.jpg"] appends two
            // assets in that order.
            for (String path : pathList) {
                add(path);
            }
            return this;
        }

        @Override
        public List<Asset> getAssetList() {
            // Returns the live list, not a copy, so changes made by the caller change this
            // collection.
            return assetList;

        }

        @Override
        public String getCollectionId() {
            return collectionId;
        }

        @Override
        public AssetCollectionImpl setCollectionId(String collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        @Override
        public Asset getCover() {
            return cover;
        }

        @Override
        public AssetCollectionImpl setCover(Asset cover) {
            this.cover = cover;
            return this;
        }

        public AssetCollectionImpl setAssetList(List<Asset> assetList) {
            // Replaces the list by reference, so later add calls also write into the caller's
            // list. Passing null makes every later add throw NullPointerException.
            this.assetList = assetList;
            return this;
        }

        @Override
        public Long getNumberOfPhotos() {
            // A boxed Long that can be null when unset. It is stored as given and not derived from
            // the size of the asset list.
            return numberOfPhotos;
        }

        @Override
        public AssetCollectionImpl setNumberOfPhotos(Long numberOfPhotos) {
            this.numberOfPhotos = numberOfPhotos;
            return this;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public AssetCollectionImpl setTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        public String getSubTitle() {
            return subTitle;
        }

        @Override
        public AssetCollectionImpl setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        @Override
        public String getCurrentStatus() {
            return currentStatus;
        }

        @Override
        public AssetCollectionImpl setCurrentStatus(String currentStatus) {
            this.currentStatus = currentStatus;
            return this;
        }

    }

    /**
     * A mutable description of one asset. Only path is set by the helpers in this file; pageIndex
     * and spread keep their default of 0 unless set explicitly.
     */
    public static class AssetImpl implements Asset {
        private String path;
        private int pageIndex;
        private int spread;

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public AssetImpl setPath(String path) {
            this.path = path;
            return this;
        }

        @Override
        public int getPageIndex() {
            return pageIndex;
        }

        @Override
        public AssetImpl setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
            return this;
        }

        @Override
        public int getSpread() {
            return spread;
        }

        @Override
        public AssetImpl setSpread(int spread) {
            this.spread = spread;
            return this;
        }
    }

}
