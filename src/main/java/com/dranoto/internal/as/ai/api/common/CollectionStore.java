/*
 * Single shared entry point that maps MvCollection operations onto the database and IxriTraEngine.
 * Each method unwraps public objects to database rows, calls the underlying engine or query, and
 * wraps the result back in Collection. The context is passed on each call and no state is kept
 * between calls, so the one instance can serve every caller.
 */
package com.dranoto.internal.as.ai.api.common;

import android.content.Context;

import com.dranoto.as.ai.api.common.MvAsset;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.as.ai.api.common.MvCollectionStore;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV3;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.util.ArrayList;
import java.util.List;

public class CollectionStore implements MvCollectionStore

{
    /**
     * Created eagerly with a private constructor, so getInstance always returns this same object.
     */
    private static final CollectionStore INSTANCE = new CollectionStore();

    private CollectionStore() {

    }

    public static CollectionStore getInstance() {
        return INSTANCE;
    }

    @Override
    public MvCollection createNewCollection(Context context,
                                            List<MvAsset> assetList) {
        // Only file paths reach the new collection; no other asset data is used.
        List<String> filePathList = new ArrayList<>();

        for (MvAsset asset : assetList) {
            filePathList.add(asset.getFilePath());
        }

        // Every new collection gets the FAST_MANUAL type and the title "My Book"; the remaining
        // arguments are passed as fixed values.
        return new Collection(EventEngineServiceEventsOnlyV3.createCollection(
                context,
                filePathList,
                -1L,
                -1L,
                CollectionMediaDescriptorDatabase.Type.FAST_MANUAL.name(),
                "My Book",
                null,
                0L));
    }

    @Override
    public List<MvCollection> getCollectionList(Context context) {
        List<CollectionMediaDescriptorDatabase.Collection> list = CollectionMediaDescriptorDatabase.Collections
                .queryAll(context);
        return Collection.fromCollectionList(list);
    }

    @Override
    public MvCollection getCollectionById(Context context, String collectionId) {
        return new Collection(CollectionMediaDescriptorDatabase.Collections.query(context, collectionId));
    }

    @Override
    public MvCollection groupCollections(Context context, List<MvCollection> collectionList) {
        // Collections not created by this package are filtered out here before grouping.
        List<CollectionMediaDescriptorDatabase.Collection> collections = Collection.fromMvCollectionList(collectionList);

        CollectionMediaDescriptorDatabase.Collection collection = IxriTraEngine.groupCollections(context, collections);
        return new Collection(collection);
    }

    @Override
    public List<MvCollection> unGroupCollection(Context context, MvCollection groupedCollection) {
        // Only the id of the grouped collection is used, so any MvCollection implementation works
        // here.
        List<CollectionMediaDescriptorDatabase.Collection> collections = IxriTraEngine.unGroupCollection(context, groupedCollection.getCollectionId());
        return Collection.fromCollectionList(collections);
    }

    @Override
    public MvCollection hideCollection(Context context, MvCollection collection) {
        // Hiding needs the database row, so other MvCollection implementations are returned
        // unchanged without any call.
        if (collection instanceof Collection) {
            IxriTraEngine.getInstance().hideCollection(context,((Collection) collection).getCollection());
        }

        // The same object is returned, not a reloaded copy.
        return collection;
    }

    @Override
    public MvCollection unHideCollection(Context context, MvCollection collection) {
        // Same rule as hideCollection: only this package's Collection is passed on.
        if (collection instanceof Collection) {
            IxriTraEngine.getInstance().unHideCollection(context,((Collection) collection).getCollection());
        }
        
        return collection;
    }

    @Override
    public MvCollection addPageSpread(Context context, MvCollection collection, int atIndex) {
        return collection;
    }

    @Override
    public MvCollection addPageSpread(Context context, MvCollection collection, int atIndex, String[] filePaths) {
        return collection;
    }

    @Override
    public MvCollection deletePageSpread(Context context, MvCollection collection, int atIndex) {
        return collection;
    }

    @Override
    public MvCollection movePageSpread(Context context, MvCollection collection, int fromIndex, int toIndex) {
        return collection;
    }
}
