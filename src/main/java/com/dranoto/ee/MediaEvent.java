/*
 * Holds the clusters of one media event together with its theme, music, event type, output path
 * and group lists, and turns them into merged clusters and totals. mediaClusterList is the main
 * ordered list, and a second map keeps a separate cluster list per Config id, read and created
 * through getMediaClusterList(Config). The two getSingleMediaCluster variants concatenate cluster
 * contents into one new MediaCluster, and the Config variant takes director items from the
 * per-config list instead. calculateExpectedTimeSec and getDirectorMediaCount walk
 * mediaClusterList only.
 */
package com.dranoto.ee;

import com.dranoto.albumstory.Config;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.style.MusicItem;
import com.dranoto.style.VideoStoryTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media event.
 */
public class MediaEvent {

  private List<MediaCluster> mediaClusterList = new ArrayList<>();
  private VideoStoryTheme videoStoryTheme;
  private MusicItem musicItem;
  private EventType shortType;
  private String outputPath;

  public List<Media.MediaGroup> getSimilarityGroupList() {
    return similarityGroupList;
  }

  public MediaEvent setSimilarityGroupList(List<Media.MediaGroup> similarityGroupList) {
    this.similarityGroupList = similarityGroupList;
    return this;
  }

  public List<Media.MediaGroup> getLocationGroupList() {
    return locationGroupList;
  }

  public MediaEvent setLocationGroupList(List<Media.MediaGroup> locationGroupList) {
    this.locationGroupList = locationGroupList;
    return this;
  }

  private List<Media.MediaGroup> similarityGroupList;
  private List<Media.MediaGroup> locationGroupList;

  private com.dranoto.mediaevents.MediaEvent mediaEvent;

  public com.dranoto.mediaevents.MediaEvent getMediaEvent() {
    return mediaEvent;
  }

  public MediaEvent setMediaEvent(com.dranoto.mediaevents.MediaEvent mediaEvent) {
    this.mediaEvent = mediaEvent;
    return this;
  }

  public List<MediaCluster> getMediaClusterList() {
    return mediaClusterList;
  }

  // Cluster lists kept per config id
  private Map<String, List<MediaCluster>> mediaClusterListMap = new HashMap<>();
  /**
   * Creates and stores an empty list the first time an id is seen, so callers add clusters to the
   * returned list and later calls with the same id return that same list.
   */
  public List<MediaCluster> getMediaClusterList(Config config) {
    String id = config.getId();
    List<MediaCluster> clusterList = mediaClusterListMap.get(id);
    if (clusterList == null) {
      clusterList = new ArrayList<>();
      mediaClusterListMap.put(id, clusterList);
    }

    return clusterList;
  }

  /**
   * Concatenates the media, producer and director items of every cluster, in list order, into a
   * fresh cluster. The text map is the first cluster's own object, and the new cluster keeps its
   * empty TextMap when there are no clusters.
   */
  public MediaCluster getSingleMediaCluster() {
    MediaCluster mediaCluster = new MediaCluster()
        .setMediaEvent(mediaEvent);
    for (MediaCluster cluster : mediaClusterList) {
      mediaCluster.getMediaList().addAll(cluster.getMediaList());
      mediaCluster.getProducerItems().addAll(cluster.getProducerItems());
      mediaCluster.getDirectorItems().addAll(cluster.getDirectorItems());
    }

    if (!mediaClusterList.isEmpty()) {
      mediaCluster.setTextMap(mediaClusterList.get(0).getTextMap());
    }

    mediaCluster.setSimilarityGroupList(getSimilarityGroupList());
    mediaCluster.setLocationGroupList(getLocationGroupList());

    return mediaCluster;
  }

  // Tags each media with the index of its cluster
  public MediaCluster getSingleMediaCluster(Config config) {
    MediaCluster newCluster = new MediaCluster()
        .setMediaEvent(mediaEvent);
    // index is the cluster's position in mediaClusterList: media of the first cluster get 0, those
    // of the second get 1, and so on. This changes the shared Media objects themselves.
    int index = 0;
    for (MediaCluster cluster : mediaClusterList) {
      for (Media media : cluster.getMediaList()) {
        media.setMediaClusterIndex(index);
      }

      newCluster.getMediaList().addAll(cluster.getMediaList());
      newCluster.getProducerItems().addAll(cluster.getProducerItems());

      index++;
    }

    // Director items come from the cluster list for this config, which can differ from
    // mediaClusterList and is empty if nothing was stored for the id yet.
    for (MediaCluster cluster : getMediaClusterList(config)) {
      newCluster.getDirectorItems().addAll(cluster.getDirectorItems());
    }

    if (!mediaClusterList.isEmpty()) {
      newCluster.setTextMap(mediaClusterList.get(0).getTextMap());
    }

    newCluster.setSimilarityGroupList(getSimilarityGroupList());
    newCluster.setLocationGroupList(getLocationGroupList());

    return newCluster;
  }


  public VideoStoryTheme getVideoStoryTheme() {
    return videoStoryTheme;
  }

  public MediaEvent setVideoStoryTheme(VideoStoryTheme videoStoryTheme) {
    this.videoStoryTheme = videoStoryTheme;
    return this;
  }

  public MusicItem getMusicItem() {
    return musicItem;
  }

  public MediaEvent setMusicItem(MusicItem musicItem) {
    this.musicItem = musicItem;
    return this;
  }

  @Override
  public String toString() {
    return "MediaEvent{" +
        "mediaEvent=" + mediaEvent +
        ", mediaClusterList=" + mediaClusterList +
        ", videoStoryTheme=" + videoStoryTheme +
        ", musicItem=" + musicItem +
        ", shortType='" + shortType + '\'' +
        '}';
  }

  /**
   * Calculate the expected output time for this media event.
   * @param level 0 for media, 1 for ProducerItem, 2 for DirectorItem
   * @return calculated duration time in seconds.
   */
  public long calculateExpectedTimeSec(int level) {
    // Each cluster's total is already truncated, so two clusters of 6.5 s each give 6 + 6 = 12,
    // not 13.
    long totalTimeSec = 0;
    for (MediaCluster mediaCluster : mediaClusterList) {
      totalTimeSec += mediaCluster.calculateExpectedTimeSec(level);
    }

    return totalTimeSec;
  }

  public enum EventType {
    BASIC("BAS", "event_type_basic"),
    TEST_EVENT("TEST", "Test Event"),
    ;

    private final String shortName;
    private final String eventType;

    EventType(final String shortName, String eventType) {
      this.shortName = shortName;
      this.eventType = eventType;
    }

    public String getShortName() {
      return shortName;
    }

    /**
     * Matches on the second constructor argument, not the short name: "Test Event" gives
     * TEST_EVENT, while "TEST" or any unknown or null value falls back to BASIC.
     */
    public static EventType getByType(String type) {
      for (EventType eventType : values()) {
        if (eventType.eventType.equals(type)) {
          return eventType;
        }
      }

      return BASIC; // default
    }
  }

  public EventType getShortType() {
    return shortType;
  }

  public MediaEvent setShortType(EventType shortType) {
    this.shortType = shortType;
    return this;
  }

  public String getOutputPath() {
    return outputPath;
  }

  public MediaEvent setOutputPath(String outputPath) {
    this.outputPath = outputPath;
    return this;
  }

  public Map<MediaType, Integer> getDirectorMediaCount() {
    // Both types start at 0, so each media of these types can be read and incremented without a
    // missing-key check, and a type with no media still reports 0.
    Map<MediaType, Integer> mediaTypeIntegerMap = new HashMap<>();
    mediaTypeIntegerMap.put(MediaType.VIDEO, 0);
    mediaTypeIntegerMap.put(MediaType.IMAGE, 0);

    // Only director items are counted, so media not placed in any director item, and the
    // per-config lists, are left out.
    for (MediaCluster mediaCluster : mediaClusterList) {
      java.util.List<DirectorItem> directorItemList = mediaCluster.getDirectorItems();
      for (DirectorItem directorItem : directorItemList) {
        List<Media> mediaList = directorItem.getMediaList();

        for (Media media : mediaList) {
          int count = mediaTypeIntegerMap.get(media.getMediaType());

          mediaTypeIntegerMap.put(media.getMediaType(), count + 1);
        }
      }
    }

    return mediaTypeIntegerMap;
  }

}
