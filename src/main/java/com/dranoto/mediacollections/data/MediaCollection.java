/*
 * Plain data holder for a collection: a type string, a start and end time in milliseconds, and a
 * list of MediaCluster entries. It does no checks, so the end time is not forced to follow the
 * start and any field may stay unset.
 */
package com.dranoto.mediacollections.data;

import java.util.List;

public class MediaCollection {
    private String collectionType;
    private long collectionStartTimeMs;
    private long collectionEndTimeMs;
    private List<MediaCluster> mediaClusterList;

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public long getCollectionStartTimeMs() {
        return collectionStartTimeMs;
    }

    public void setCollectionStartTimeMs(long collectionStartTimeMs) {
        this.collectionStartTimeMs = collectionStartTimeMs;
    }

    public long getCollectionEndTimeMs() {
        return collectionEndTimeMs;
    }

    public void setCollectionEndTimeMs(long collectionEndTimeMs) {
        this.collectionEndTimeMs = collectionEndTimeMs;
    }

    public List<MediaCluster> getMediaClusterList() {
        return mediaClusterList;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through the getter.
     */
    public void setMediaClusterList(List<MediaCluster> mediaClusterList) {
        this.mediaClusterList = mediaClusterList;
    }
}
