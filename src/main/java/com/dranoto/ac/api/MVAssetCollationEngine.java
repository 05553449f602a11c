/*
 * Declares the contract of an asset collation engine. The top-level BUILDER constructs an
 * AssetCollationEngine. Params setters return the Params itself, so settings are filled in one
 * chain and then handed to the matching engine method. Progress, start, pause, resume, error and
 * completion are declared as per-operation CallBack methods, and some CallBacks add a hook for
 * collections or bitmaps. Collections hold Asset entries, and an Ixritra made from a collection is
 * laid out as PageGroups of left and right Pages that offer a Bitmap and a rendered file path.
 */
package com.dranoto.ac.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.as.api.common.Builder;
import com.dranoto.as.api.common.Engine;
import com.dranoto.internal.as.api.ac.api.AssetCollationEngine;

import java.util.List;

/**
 * Entry point for grouping assets into collections and turning a collection into a ixritra.
 * Every operation takes a Params from that operation's nested BUILDER and returns that operation's
 * own Result type.
 */
public
interface MVAssetCollationEngine {

    /**
     * Initialize.Params and Initialize.Result declare no accessors, so this call passes no
     * settings and returns nothing readable through the interface.
     */
    MVAssetCollationEngine.Initialize.Result initialize(MVAssetCollationEngine.Initialize.Params params);

    /**
     * Only a Context goes in through the Params, and the Result declares no members.
     */
    MVAssetCollationEngine.PrepareCollectionList.Result prepareCollectionList(MVAssetCollationEngine.PrepareCollectionList.Params params);

    /**
     * The Result's getCollectionList gives the AssetCollection objects; the Params can also carry
     * a CallBack.
     */
    MVAssetCollationEngine.RetrieveCollectionList.Result retrieveCollectionList(MVAssetCollationEngine.RetrieveCollectionList.Params params);

    /**
     * Looks up one collection by the id set on the Params; the Result hands it back through
     * getCollection.
     */
    MVAssetCollationEngine.RetrieveCollection.Result retrieveCollection(MVAssetCollationEngine.RetrieveCollection.Params params);

    /**
     * The collection named by the Params id is the input, and Result.getIxritra gives the Ixritra.
     */
    MVAssetCollationEngine.CreateIxritra.Result createIxritra(MVAssetCollationEngine.CreateIxritra.Params params);

    /**
     * Besides the id, the Params carry a page number and an alternative flag; the Result is empty,
     * so output is declared only through the CallBack.
     */
    MVAssetCollationEngine.PreviewIxritra.Result previewIxritra(MVAssetCollationEngine.PreviewIxritra.Params params);

    /**
     * Takes the same page, id and alternative settings as previewIxritra plus a page width; the
     * Result declares no members.
     */
    MVAssetCollationEngine.RenderIxritra.Result renderIxritra(MVAssetCollationEngine.RenderIxritra.Params params);

    /**
     * The Params carries only a collection id, set through a setter with no matching getter.
     */
    MVAssetCollationEngine.CancelCreateIxritra.Result cancelCreateIxritra(MVAssetCollationEngine.CancelCreateIxritra.Params params);

    /**
     * Each create() call builds a new AssetCollationEngine instance rather than returning a shared
     * one.
     */
    public static final Builder<MVAssetCollationEngine> BUILDER = new Builder<MVAssetCollationEngine>() {
        @Override
        public MVAssetCollationEngine create() {
            return new AssetCollationEngine();
        }
    };

    /**
     * Initialize carries no settings: its Params declares only BUILDER and its Result declares
     * nothing.
     */
    public static
    interface Initialize {

        public static
        interface Params {

            /**
             * Each operation's BUILDER returns a new instance of a static nested class of
             * AssetCollationEngine, so two create() calls never yield the same Params object.
             */
            public static final Builder<MVAssetCollationEngine.Initialize.Params> BUILDER = new Builder<MVAssetCollationEngine.Initialize.Params>() {
                public MVAssetCollationEngine.Initialize.Params create() {
                    return new AssetCollationEngine.InitializeParams();
                }
            };

        }


        public static
        interface Result {
        }

    }

    public static
    interface PrepareCollectionList {

        public static
        interface Params {

            /**
             * Setters return the Params, allowing chains such as
             * BUILDER.create().setContext(context).
             */
            public MVAssetCollationEngine.PrepareCollectionList.Params setContext(Context context);

            public Context getContext();

            public static final Builder<MVAssetCollationEngine.PrepareCollectionList.Params> BUILDER = new Builder<MVAssetCollationEngine.PrepareCollectionList.Params>() {
                public MVAssetCollationEngine.PrepareCollectionList.Params create() {
                    return new AssetCollationEngine.PrepareCollectionListParams();
                }
            };

        }


        public static
        interface Result {
        }


        public static
        interface CallBack {
            /**
             * These six methods appear in every CallBack in this file with the same
             * Engine.Start.Progress and Engine.Start.Error types; only onComplete's Result type
             * differs, and some CallBacks add one extra hook.
             */
            public void onProgressUpdate(Engine.Start.Progress p);
            public void onStart();
            public void onPause();
            public void onResume();

            public void onError(Engine.Start.Error r);
            public void onComplete(MVAssetCollationEngine.PrepareCollectionList.Result result);
        }


    }

    public static
    interface RetrieveCollectionList {

        public static
        interface Params {

            public MVAssetCollationEngine.RetrieveCollectionList.Params setContext(Context context);

            public Context getContext();

            /**
             * retrieveCollectionList takes no listener argument of its own, so the CallBack set
             * here is the only listener declared for the call.
             */
            public MVAssetCollationEngine.RetrieveCollectionList.Params setCallBack(MVAssetCollationEngine.RetrieveCollectionList.CallBack callBack);

            public MVAssetCollationEngine.RetrieveCollectionList.CallBack getCallBack();

            public static final Builder<MVAssetCollationEngine.RetrieveCollectionList.Params> BUILDER = new Builder<MVAssetCollationEngine.RetrieveCollectionList.Params>() {
                public MVAssetCollationEngine.RetrieveCollectionList.Params create() {
                    return new AssetCollationEngine.RetrieveCollectionListParams();
                }
            };

        }



        public static
        interface CallBack {
            public void onProgressUpdate(Engine.Start.Progress p);
            public void onStart();
            public void onPause();
            public void onResume();

            public void onError(Engine.Start.Error r);
            public void onComplete(MVAssetCollationEngine.RetrieveCollectionList.Result result);

            /**
             * Receives a whole List of AssetCollection objects, the same shape
             * Result.getCollectionList returns.
             */
            public void onCollectionListUpdated(List<MVAssetCollationEngine.AssetCollection> collection);
        }

        public static
        interface Result {
            public List<MVAssetCollationEngine.AssetCollection> getCollectionList();
        }




    }

    public static
    interface RetrieveCollection {

        public static
        interface Params {

            public MVAssetCollationEngine.RetrieveCollection.Params setContext(Context context);

            public Context getContext();

            public MVAssetCollationEngine.RetrieveCollection.Params setCallBack(MVAssetCollationEngine.RetrieveCollection.CallBack callBack);

            public MVAssetCollationEngine.RetrieveCollection.CallBack getCallBack();


            /**
             * Collection ids are Strings, the type AssetCollection.getCollectionId returns.
             * RetrieveCollection, CreateIxritra, PreviewIxritra, RenderIxritra and
             * CancelCreateIxritra each select a collection by such an id.
             */
            public MVAssetCollationEngine.RetrieveCollection.Params setCollectionId(String id);

            public String getCollectionId();

            public static final Builder<MVAssetCollationEngine.RetrieveCollection.Params> BUILDER = new Builder<MVAssetCollationEngine.RetrieveCollection.Params>() {
                public MVAssetCollationEngine.RetrieveCollection.Params create() {
                    return new AssetCollationEngine.RetrieveCollectionParams();
                }
            };

        }



        public static
        interface CallBack {
            public void onProgressUpdate(Engine.Start.Progress p);
            public void onStart();
            public void onPause();
            public void onResume();

            public void onError(Engine.Start.Error r);
            public void onComplete(MVAssetCollationEngine.RetrieveCollection.Result result);

            /**
             * Receives one AssetCollection, the same type RetrieveCollection.Result.getCollection
             * returns.
             */
            public void onCollectionUpdated(MVAssetCollationEngine.AssetCollection collection);
        }

        public static
        interface Result {
            public MVAssetCollationEngine.AssetCollection getCollection();
        }




    }

    public static
    interface CreateIxritra {

        public static
        interface Params {

            public MVAssetCollationEngine.CreateIxritra.Params setContext(Context context);

            public Context getContext();

            public MVAssetCollationEngine.CreateIxritra.Params setCollectionId(String id);

            public String getCollectionId();

            public static final Builder<MVAssetCollationEngine.CreateIxritra.Params> BUILDER = new Builder<MVAssetCollationEngine.CreateIxritra.Params>() {
                public MVAssetCollationEngine.CreateIxritra.Params create() {
                    return new AssetCollationEngine.CreateIxritraParams();
                }
            };

        }



        public static
        interface CallBack {
            public void onProgressUpdate(Engine.Start.Progress p);
            public void onStart();
            public void onPause();
            public void onResume();

            public void onError(Engine.Start.Error r);
            public void onComplete(MVAssetCollationEngine.CreateIxritra.Result result);

        }

        public static
        interface Result {
            /**
             * The Ixritra returned here exposes its content through getPageGroupList.
             */
            public MVAssetCollationEngine.Ixritra getIxritra();
        }




    }

    public static
    interface PreviewIxritra {

        public static
        interface Params {

            public MVAssetCollationEngine.PreviewIxritra.Params setContext(Context context);

            public Context getContext();

            public MVAssetCollationEngine.PreviewIxritra.Params setCallBack(MVAssetCollationEngine.PreviewIxritra.CallBack callBack);

            public MVAssetCollationEngine.PreviewIxritra.CallBack getCallBack();


            /**
             * No range for the page number is declared in this interface.
             */
            public MVAssetCollationEngine.PreviewIxritra.Params setPage(int page);

            public int getPage();


            public MVAssetCollationEngine.PreviewIxritra.Params setCollectionId(String id);

            public String getCollectionId();

            public MVAssetCollationEngine.PreviewIxritra.Params setAlternative(boolean value);

            public boolean isAlternative();

            public static final Builder<MVAssetCollationEngine.PreviewIxritra.Params> BUILDER = new Builder<MVAssetCollationEngine.PreviewIxritra.Params>() {
                public MVAssetCollationEngine.PreviewIxritra.Params create() {
                    return new AssetCollationEngine.PreviewIxritraParams();
                }
            };

        }



        public static
        interface CallBack {
            public void onProgressUpdate(Engine.Start.Progress p);
            public void onStart();
            public void onPause();
            public void onResume();

            public void onError(Engine.Start.Error r);
            public void onComplete(MVAssetCollationEngine.PreviewIxritra.Result result);

            public void onBitmapReady(Bitmap bitmap);

        }

        /**
         * With no members here, the only declared output of a preview is the Bitmap passed to the
         * CallBack's onBitmapReady.
         */
        public static
        interface Result {
        }




    }

    /**
     * Render's Params mirror PreviewIxritra's and add a page width, but its CallBack has no bitmap
     * hook and its Result is empty.
     */
    public static
    interface RenderIxritra {

        public static
        interface Params {

            public MVAssetCollationEngine.RenderIxritra.Params setContext(Context context);

            public Context getContext();

            public MVAssetCollationEngine.RenderIxritra.Params setCallBack(MVAssetCollationEngine.RenderIxritra.CallBack callBack);

            public MVAssetCollationEngine.RenderIxritra.CallBack getCallBack();


            public MVAssetCollationEngine.RenderIxritra.Params setPage(int page);

            public int getPage();


            public MVAssetCollationEngine.RenderIxritra.Params setCollectionId(String id);

            public String getCollectionId();

            public MVAssetCollationEngine.RenderIxritra.Params setAlternative(boolean isAlternative);

            public boolean isAlternative();

            /**
             * Only RenderIxritra's Params carry a page width; setPageWidth returns the Params so
             * it chains like the other setters.
             */
            public int getPageWidth();

            public MVAssetCollationEngine.RenderIxritra.Params setPageWidth(int width);

            public static final Builder<MVAssetCollationEngine.RenderIxritra.Params> BUILDER = new Builder<MVAssetCollationEngine.RenderIxritra.Params>() {
                public MVAssetCollationEngine.RenderIxritra.Params create() {
                    return new AssetCollationEngine.RenderIxritraParams();
                }
            };

        }



        public static
        interface CallBack {
            public void onProgressUpdate(Engine.Start.Progress p);
            public void onStart();
            public void onPause();
            public void onResume();

            public void onError(Engine.Start.Error r);
            public void onComplete(MVAssetCollationEngine.RenderIxritra.Result result);

        }

        public static
        interface Result {
        }




    }

    public static
    interface CancelCreateIxritra {

        public static
        interface Params {

            /**
             * Besides BUILDER, this setter is the only member, so with no getter and no Context
             * the Params expose nothing to read back through the interface.
             */
            public MVAssetCollationEngine.CancelCreateIxritra.Params setCollectionId(String value);


            public static final Builder<MVAssetCollationEngine.CancelCreateIxritra.Params> BUILDER = new Builder<MVAssetCollationEngine.CancelCreateIxritra.Params>() {
                public MVAssetCollationEngine.CancelCreateIxritra.Params create() {
                    return new AssetCollationEngine.CancelCreateIxritraParams();
                }
            };

        }



        public static
        interface CallBack {
            public void onProgressUpdate(Engine.Start.Progress p);
            public void onStart();
            public void onPause();
            public void onResume();

            public void onError(Engine.Start.Error r);
            public void onComplete(MVAssetCollationEngine.CancelCreateIxritra.Result result);

        }

        public static
        interface Result {
        }




    }



    /**
     * Setters return the concrete AssetCollationEngine.AssetCollectionImpl, while the add methods
     * return this interface, so a chain continues on whichever type the last call returned.
     */
    public static
    interface AssetCollection {

        public AssetCollationEngine.AssetCollectionImpl setTitle(String value);
        public String getTitle();
        public AssetCollationEngine.AssetCollectionImpl setSubTitle(String value);
        public String getSubTitle();
        public AssetCollationEngine.AssetCollectionImpl setCover(MVAssetCollationEngine.Asset value);
        public MVAssetCollationEngine.Asset getCover();
        public AssetCollationEngine.AssetCollectionImpl setCollectionId(String value);
        public String getCollectionId();
        public AssetCollationEngine.AssetCollectionImpl setNumberOfPhotos(Long value);
        /**
         * The photo count is a boxed Long, so it can hold null, unlike the primitive ints on
         * Asset.
         */
        public Long getNumberOfPhotos();
        public AssetCollationEngine.AssetCollectionImpl setCurrentStatus(String value);
        public String getCurrentStatus();
        /**
         * add(Asset) and addAll take Asset objects, while add(String) and addAllPath take path
         * strings instead.
         */
        public List<MVAssetCollationEngine.Asset> getAssetList();
        public MVAssetCollationEngine.AssetCollection add(String path);
        public MVAssetCollationEngine.AssetCollection add(MVAssetCollationEngine.Asset asset);
        public MVAssetCollationEngine.AssetCollection addAll(List<MVAssetCollationEngine.Asset> assetList);
        public MVAssetCollationEngine.AssetCollection addAllPath(List<String> fileList);



    }

    public static
    interface Asset {

        /**
         * setPageIndex and setSpread return the concrete AssetImpl while setPath returns the Asset
         * interface, so the chained type depends on which setter ran last.
         */
        public AssetCollationEngine.AssetImpl setPageIndex(int value);
        public int getPageIndex();
        public AssetCollationEngine.AssetImpl setSpread(int value);
        public int getSpread();
        public MVAssetCollationEngine.Asset setPath(String value);
        public String getPath();


    }

    /**
     * A ixritra keeps an AssetCollection reachable through getOriginalCollection and lays its
     * content out as a list of page groups.
     */
    public static
    interface Ixritra {

        public MVAssetCollationEngine.AssetCollection getOriginalCollection();

        /**
         * Content is grouped into PageGroups, each pairing a left and a right Page with its own
         * asset list.
         */
        public List<MVAssetCollationEngine.PageGroup> getPageGroupList();



    }

    public static
    interface PageGroup {

        /**
         * A group's left and right pages are separate Page objects, and getAssetList gives the
         * Assets for the group as a whole.
         */
        public MVAssetCollationEngine.Page getLeftPage();

        public MVAssetCollationEngine.Page getRightPage();

        public List<MVAssetCollationEngine.Asset> getAssetList();



    }

    public static
    interface Page {

        /**
         * A Page offers its image two ways: an in-memory Bitmap and the path of a rendered file.
         */
        public Bitmap getBitmap();

        public String getRenderedFilePath();

    }


}
