/*
 * Mutable record for one segment: its collage kind, first source index and duration;
 * COLLAGE_SEGMENT_INVALID marks a plain segment.
 */
package com.dranoto.producer.item;

@Deprecated
public class CollageItem {

    public static final int COLLAGE_SEGMENT_INVALID = -1; //normal segment
    public static final int COLLAGE_SEGMENT_1 = 1;
    public static final int COLLAGE_SEGMENT_2 = 2;

    public int collageType;
    public int sourceIndex;
    public int duration;
}
