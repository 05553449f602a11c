/*
 * Holds four integer positions of one medium, one for each grouping: sub-collection, location,
 * time and duplicate. It is a plain mutable holder with no checks, so each field is 0 until it is
 * set.
 */
package ai.ixritra.internal.collection;

/**
 * Where a medium falls in its collection's groupings, stored in the group_index_* columns of
 * collection_media.
 */
public class GroupIndex {
    /**
     * The fields are independent of each other, and setting one leaves the others unchanged.
     */
    private int subCollection;
    private int location;
    private int time;
    private int duplicate;

    public int getSubCollection() {
        return subCollection;
    }

    public void setSubCollection(int subCollection) {
        this.subCollection = subCollection;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDuplicate() {
        return duplicate;
    }

    public void setDuplicate(int duplicate) {
        this.duplicate = duplicate;
    }
}
