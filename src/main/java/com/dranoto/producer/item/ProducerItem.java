/*
 * Holds the media and segments for one produced item, with chainable setters that replace whole
 * lists. Whether the item counts as single or multiple depends only on the size of its media list.
 */
package com.dranoto.producer.item;

import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class ProducerItem {

    private List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<>();
    private List<MediaDescriptorDatabase.Media.Segment> segmentList = new ArrayList<>();

    public ProducerItem() {}

    public ProducerItem(MediaDescriptorDatabase.Media media) {
        mediaList.add(media);
    }


    public List<MediaDescriptorDatabase.Media.Segment> getSegmentList() {
        return segmentList;
    }

    /**
     * Stores the given list reference as is and returns this so that calls can be chained.
     */
    public ProducerItem setSegmentList(List<MediaDescriptorDatabase.Media.Segment> segmentList) {
        this.segmentList = segmentList;

        return this;
    }

    public List<MediaDescriptorDatabase.Media> getMediaList() {
        return mediaList;
    }

    public ProducerItem setMediaList(List<MediaDescriptorDatabase.Media> mediaList) {
        this.mediaList = mediaList;

        return this;
    }

    public boolean isMultipleMedia() {
        return mediaList.size() > 1;
    }

    /**
     * An empty item counts as single, so exactly one of isSingleMedia and isMultipleMedia is true.
     */
    public boolean isSingleMedia() {
        return mediaList.size() <= 1;
    }

    /**
     * Returns null when the list is empty; getFirstMediaType returns UNKNOWN in that case instead.
     */
    public MediaDescriptorDatabase.Media getFirstMedia() {
        return mediaList.isEmpty() == false ? mediaList.get(0) : null;
    }

    public MediaDescriptorDatabase.MediaType getFirstMediaType() {
        return mediaList.isEmpty() == false ? mediaList.get(0).getMediaType() : MediaDescriptorDatabase.MediaType.UNKNOWN;
    }

    @Override
    public String toString() {
        return "ProducerItem{" +
                "mediaList=" + mediaList +
                ", segmentList=" + segmentList +
                '}';
    }
}
