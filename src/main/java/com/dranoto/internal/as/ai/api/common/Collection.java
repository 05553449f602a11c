/*
 * Adapts a CollectionMediaDescriptorDatabase.Collection row to the MvCollection interface by
 * delegating each getter to the wrapped row. The two static helpers convert lists in both
 * directions, so store and engine code can move between database rows and public objects.
 */
package com.dranoto.internal.as.ai.api.common;

import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class Collection implements MvCollection {
    private CollectionMediaDescriptorDatabase.Collection collection;

    public Collection() {
        collection = new CollectionMediaDescriptorDatabase.Collection();
    }

    public Collection(CollectionMediaDescriptorDatabase.Collection collection) {
        this.collection = collection;
    }

    /**
     * Wraps each row in order without copying it; an empty list gives an empty list, and a null
     * list throws a NullPointerException in the loop.
     */
    public static List<MvCollection> fromCollectionList(List<CollectionMediaDescriptorDatabase.Collection> list) {
        List<MvCollection> returnList = new ArrayList<>();

        for (CollectionMediaDescriptorDatabase.Collection collection : list) {
            returnList.add(new Collection(collection));
        }

        return returnList;
    }

    @Override
    public String getCollectionId() {
        return collection.getCollectionId();
    }

    @Override
    public String getSubtitle() {
        return collection.getSubtitle();
    }

    @Override
    public String getTitle() {
        return collection.getTitle();
    }

    @Override
    public String getCoverPhoto() {
        return collection.getCoverPhoto();
    }

    public CollectionMediaDescriptorDatabase.Collection getCollection() {
        return collection;
    }

    public Collection setCollection(CollectionMediaDescriptorDatabase.Collection collection) {
        this.collection = collection;
        return this;
    }

    /**
     * Only instances of this class carry a database row, so any other MvCollection implementation
     * is dropped, and a list made only of those yields an empty result.
     */
    public static List<CollectionMediaDescriptorDatabase.Collection> fromMvCollectionList(List<MvCollection> collectionList) {
        List<CollectionMediaDescriptorDatabase.Collection> returnList = new ArrayList<>();

        for (MvCollection mvCollection : collectionList) {
            if (mvCollection instanceof Collection) {
                returnList.add(((Collection) mvCollection).getCollection());
            }
        }

        return returnList;
    }
}
