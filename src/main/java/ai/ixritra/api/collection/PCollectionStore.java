package ai.ixritra.api.collection;

import ai.ixritra.api.common.PResult;
import ai.ixritra.internal.collection.CollectionStore;
import ai.ixritra.internal.common.Builder;

import android.content.Context;

import java.util.List;

/**
 * Persistence for collections, addressed by collection id. Every call takes a Context.
 */
public interface PCollectionStore {

    /**
     * Returns CollectionStore.getInstance() instead of constructing a new store.
     */
    Builder<PCollectionStore> BUILDER = new Builder<PCollectionStore>() {
        @Override
        public PCollectionStore create() {
            return CollectionStore.getInstance();
        }
    };

    /**
     * Updates the title stored at 'index' for a given collection id.
     *
     * @param context      Pass the context of calling method.
     * @param collectionId Id of the collection whose title is updated.
     * @param index        Variation number of the title.
     * @param title        New title.
     */
    void updateTitle(Context context, long collectionId, int index, String title);

    /**
     * @param context Pass the context of calling method.
     * @return Returns all collections in the store.
     */
    List<? extends PCollection> getCollectionList(Context context);

    void updateCoverPhoto(Context context, long collectionId, String coverPhoto);

    /**
     * Takes visibility as an int, not as PCollection.PVisibility. The where argument is passed
     * along as given.
     */
    void updateVisibility(Context context, long collectionId, int visibility, String where);

    long addCollection(Context context, PCollection collection);

    /**
     * Takes several collections in one call and returns a single long.
     */
    long groupCollections(Context context, List<PCollection> collectionList);

    /**
     * @param context        Pass the calling method's context.
     * @param collectionId   Id of the collection to which media is added.
     * @param mediaToBeAdded List of images to be added.
     */
    PResult addMedia(Context context, long collectionId, List<String> mediaToBeAdded);

    /**
     * @param context      Pass the calling method's context.
     * @param collectionId Id of the collection from which media is removed.
     * @param newImageList Media to be removed.
     */
    void removeMedia(Context context, long collectionId, List<String> newImageList);

    /**
     * Takes the parent collection and returns a list of longs.
     */
    List<Long> unGroupCollection(Context context, PCollection parentCollection);

    PCollection getCollectionById(Context context, long collectionId);
}
