/*
 * Groups the media, producer items, segments and tags that make up one director item, plus a
 * layout file path, with setters returning this so calls can be chained. Most derived answers
 * (first media, type, panorama, average quality, emptiness) read only the media list, so an item
 * counts as empty when it has no media even if its other lists are filled.
 */
package com.dranoto.director.item;

import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.item.ProducerItem;

import java.util.ArrayList;
import java.util.List;

public class DirectorItem {
	/**
	 * Getters return these live lists and setters store the caller's list itself, so changes made
	 * through either side show up in the item.
	 */
	private List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<MediaDescriptorDatabase.Media>();
	private List<ProducerItem> producerItemList = new ArrayList<ProducerItem>();
	private List<MediaDescriptorDatabase.Media.Segment> segmentList = new ArrayList<MediaDescriptorDatabase.Media.Segment>();
	private List<DirectorItemTag> tagList = new ArrayList<DirectorItemTag>();

    public List<MediaDescriptorDatabase.Media> getMediaList() {
		return mediaList;
	}
	
	public DirectorItem setMediaList(
			List<MediaDescriptorDatabase.Media> mediaList) {
		this.mediaList = mediaList;
		return this;
	}
	
	public List<ProducerItem> getProducerItemList() {
		return producerItemList;
	}
	
	public DirectorItem setProducerItemList(List<ProducerItem> producerItemList) {
		this.producerItemList = producerItemList;
		return this;
	}
	
	public List<MediaDescriptorDatabase.Media.Segment> getSegmentList() {
		return segmentList;
	}
	
	public DirectorItem setSegmentList(List<MediaDescriptorDatabase.Media.Segment> segmentList) {
		this.segmentList = segmentList;
		return this;
	}
	
	public MediaDescriptorDatabase.MediaType getFirstMediaType() {
		if(mediaList.isEmpty()) {
			return MediaDescriptorDatabase.MediaType.UNKNOWN;
		}
		
		return mediaList.get(0).getMediaType();
	}

	public MediaDescriptorDatabase.Media getFirstMedia() {
		if(mediaList.isEmpty()) return null;
		return mediaList.get(0);
	}

	public boolean isEmpty() {
		return mediaList.isEmpty();
	}
	
	// Get average quality value of all medias, return zero if the list is empty
	public double getAverageQuality() {
		double result = 0.0;
		
		if(!mediaList.isEmpty()) {
			int cnt = 0;
			// Media whose quality is null are skipped and not counted: qualities 0.8, null and 0.6
			// give 1.4 / 2 = 0.7, and if every quality is null the result stays 0.0.
			for(MediaDescriptorDatabase.Media media : mediaList) {
				Double q = media.getQuality();
				if(q != null) {
					result += q;
					cnt++;
				}				
			}
			if(cnt > 0) result /= cnt;
		}
		
		return result;
	}

	public boolean isPanorama() {
	    // The emptiness check comes first so getFirstMedia never returns null here.
	    return !mediaList.isEmpty() && getFirstMedia().isPanorama();
    }

    // Path of the layout file.
    private String layoutPath;

    public String getLayoutPath() {
        return layoutPath;
    }

    public DirectorItem setLayoutPath(String path) {
        layoutPath = path;
        return this;
    }

    // Functions for tagList
	public List<DirectorItemTag> getTagList() {
		return tagList;
	}

	public DirectorItem setTagList(List<DirectorItemTag> tagList) {
		this.tagList = tagList;
		return this;
	}

	@Override
	public String toString() {
		// Tags and layout path are left out of this text.
		return "DirectorItem{" +
				"mediaList=" + mediaList +
				", producerItemList=" + producerItemList +
				", segmentList=" + segmentList +
				'}';
	}

	public boolean allPortrait() {
		// An empty media list returns true, since no media fails the check.
		for(MediaDescriptorDatabase.Media media: getMediaList())
			if (!media.isPortrait())
				return false;

		return true;
	}
}
