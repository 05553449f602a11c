/*
 * Groups media for one cluster at three stages (the raw Media list, the ProducerItem list and the
 * DirectorItem list), alongside a TextMap of caption text, a density value, similarity and
 * location groups, and a mediaevents.MediaEvent reference. Setters store the given object itself
 * and return this, so calls can be chained and the caller's list is shared with the cluster.
 * calculateExpectedTimeSec estimates running time from whichever of the three lists the level
 * selects, and clear empties those three lists in place.
 */
package com.dranoto.ee;

import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.producer.item.ProducerItem;

import java.util.ArrayList;
import java.util.List;

public class MediaCluster {

  private static final String TAG = MediaCluster.class.getSimpleName();

  private List<Media> mediaList = new ArrayList<>();
  private List<ProducerItem> producerItems = new ArrayList<>();
  private List<DirectorItem> directorItems = new ArrayList<>();
  private TextMap textMap = new TextMap();
  private double density;
  private List<Media.MediaGroup> similarityGroupList;
  private List<Media.MediaGroup> locationGroupList;
  private com.dranoto.mediaevents.MediaEvent mediaEvent;

  public List<Media> getMediaList() {
    return mediaList;
  }

  /**
   * The list is kept by reference, so a later clear() also empties the caller's list.
   */
  public MediaCluster setMediaList(List<Media> mediaList) {
    this.mediaList = mediaList;
    return this;
  }

  public List<ProducerItem> getProducerItems() {
    return producerItems;
  }

  public MediaCluster setProducerItems(List<ProducerItem> producerItems) {
    this.producerItems = producerItems;
    return this;
  }

  public List<DirectorItem> getDirectorItems() {
    return directorItems;
  }

  public MediaCluster setDirectorItems(List<DirectorItem> directorItems) {
    this.directorItems = directorItems;
    return this;
  }

  /**
   * Calculate the expected output time for this media cluster.
   * @param level 0 for media, 1 for ProducerItem, 2 for DirectorItem
   * @return calculated duration time in seconds.
   */
  public long calculateExpectedTimeSec(int level) {
    Log.d(TAG, "calculateExpectedTimeSec: level=" + level);

    // Summed as a float because level 1 adds 4.5 s per large group; the total is truncated only
    // once, at the end.
    float totalTimeSec = 0;
    switch (level) {
      case 0:
        Log.d(TAG, "calculateExpectedTimeSec: " + mediaList.size());
        for (MediaDescriptorDatabase.Media media : mediaList) {
          if (media == null) {
            continue;
          }

          // Each image counts a fixed 2 s and each video its own duration; any other media type
          // adds nothing.
          switch (media.getMediaType()) {
            case IMAGE:
              totalTimeSec += 2;
              break;
            case VIDEO:
              totalTimeSec += media.getDurationSec();
              break;
          }
        }
        break;
      case 1:
        Log.d(TAG, "calculateExpectedTimeSec: " + producerItems.size());
        for (ProducerItem producerItem : producerItems) {
          if (producerItem == null) {
            continue;
          }

          // A single-media item is timed like a raw media entry; the multiple-media check below is
          // a separate test, not an else branch.
          if (producerItem.isSingleMedia()) {
            switch (producerItem.getFirstMedia().getMediaType()) {
              case IMAGE:
                totalTimeSec += 2;
                break;
              case VIDEO:
                totalTimeSec += producerItem.getFirstMedia().getDurationSec();
                break;
            }
          }
          if (producerItem.isMultipleMedia()) {
            // Groups of more than two media get 4.5 s and the rest get 2 s; for example, items of
            // 3 and 2 media add 6.5 s.
            if (producerItem.getMediaList().size() > 2) {
              totalTimeSec += 4.5f;
            } else {
              totalTimeSec += 2f;
            }
          }
        }
        break;
      case 2:
        Log.d(TAG, "calculateExpectedTimeSec: " + directorItems.size());
        for (DirectorItem directorItem : directorItems) {
          if (directorItem == null) {
            continue;
          }

          // Items without segments are skipped so that get(0) cannot throw; only the first
          // segment's duration counts.
          if (directorItem.getSegmentList().isEmpty()) {
            continue;
          }

          totalTimeSec += directorItem.getSegmentList().get(0).getDurationSec();
        }
        break;
    }

    // The cast drops the fraction: one single image plus one 3-media group gives 2 + 4.5 = 6.5,
    // returned as 6. Levels other than 0, 1 or 2 return 0.
    return (long)(totalTimeSec);
  }

  public TextMap getTextMap() {
    return textMap;
  }

  public MediaCluster setTextMap(TextMap textMap) {
    this.textMap = textMap;

    return this;
  }

  /**
   * Only the three item lists are emptied; the text map, density and group lists keep their
   * values.
   */
  public void clear() {
    mediaList.clear();
    producerItems.clear();
    directorItems.clear();
  }

  public com.dranoto.mediaevents.MediaEvent getMediaEvent() {
    return mediaEvent;
  }

  public MediaCluster setMediaEvent(com.dranoto.mediaevents.MediaEvent mediaEvent) {
    this.mediaEvent = mediaEvent;

    return this;
  }

  public double getDensity() {
    return density;
  }

  public MediaCluster setDensity(double density) {
    this.density = density;

    return this;
  }

  @Override
  public String toString() {
    return "MediaCluster{" +
        "mediaList=" + mediaList +
        ", producerItems=" + producerItems +
        ", directorItems=" + directorItems +
        ", textMap=" + textMap +
        '}';
  }

  public List<Media.MediaGroup> getSimilarityGroupList() {
    return similarityGroupList;
  }

  public MediaCluster setSimilarityGroupList(List<Media.MediaGroup> similarityGroupList) {
    this.similarityGroupList = similarityGroupList;

    return this;
  }

  public List<Media.MediaGroup> getLocationGroupList() {
    return locationGroupList;
  }

  public MediaCluster setLocationGroupList(List<Media.MediaGroup> locationGroupList) {
    this.locationGroupList = locationGroupList;

    return this;
  }

  /**
   * Get the date time this media cluster starting.
   * @return date time of the first media of the first director item, or 0 if there are no director items.
   */
  public Long getDateTime() {
    // The start time comes from the first media of the first director item, so it depends on
    // director items having been filled, not on mediaList.
    if (getDirectorItems().isEmpty()) {
      return 0L;
    }

    DirectorItem directorItem = getDirectorItems().get(0);
    return directorItem.getFirstMedia().getDateTime();
  }
}
