/*
 * Callback with two hooks: one gets a single collection as it is found, the other the final list.
 */
package com.dranoto.mediacollections;

import com.dranoto.mediacollections.data.MediaCollection;

import java.util.List;

public interface MediaCollectionsCallback {
    void onComplete(List<MediaCollection> endResultMediaCollectionList);

    void onFoundNewCollection(MediaCollection realTimeMediaCollection);
}
