package com.dranoto.mediacollections.data;

/**
 * One photo or video the collection engines group: its file path, time and location, as the
 * media clustering engine's item.
 */
public class MediaItem extends com.dranoto.mediaclustering.MediaItem {
}
