/*
 * Store operations over collections: listing them, looking one up by id, creating one from assets,
 * grouping children under a parent and ungrouping, hiding and unhiding, and editing page spreads
 * by position. Every method takes a Context. Every edit except ungrouping returns a single
 * MvCollection; ungrouping returns a list.
 */
package com.dranoto.as.ai.api.common;

import android.content.Context;

import com.dranoto.as.api.common.Builder;
import com.dranoto.internal.as.ai.api.common.CollectionStore;

import java.util.List;

public interface MvCollectionStore {
    Builder<MvCollectionStore> BUILDER = new Builder<MvCollectionStore>() {
        @Override
        public MvCollectionStore create() {
            // Delegates to CollectionStore.getInstance() instead of constructing, so create
            // returns whatever that method provides.
            return CollectionStore.getInstance();
        }
    };

    List<MvCollection> getCollectionList(Context context);

    MvCollection createNewCollection(Context context, List<MvAsset> collectionList);

    MvCollection groupCollections(Context context, List<MvCollection> childrens);

    List<MvCollection> unGroupCollection(Context context, MvCollection parent);

    MvCollection getCollectionById(Context context, String collectionId);

    MvCollection hideCollection(Context context, MvCollection mvCollection);

    MvCollection unHideCollection(Context context, MvCollection mvCollection);

    /**
     * add page spread in given position
     */
    MvCollection addPageSpread(Context context, MvCollection mvCollection, int position);

    /**
     * Overload that also passes an array of collection ids along with the insert position.
     */
    MvCollection addPageSpread(Context c, MvCollection mvCollection, int position, String[] collectionId);

    MvCollection movePageSpread(Context c, MvCollection mvCollection, int position, int toPosition);

    MvCollection deletePageSpread(Context c, MvCollection mvCollection, int position);
}
