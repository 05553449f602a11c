package ai.ixritra.internal.collection;

import ai.ixritra.internal.common.Interval;

/**
 * Stored row of a collection (table collection). id stays 0 until the store writes the inserted id
 * back; a null interval is stored as two NULL times.
 */
public class CollectionEntity {
    private long id;
    private String collectionType;
    private String coverPhoto;
    private Interval interval;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }
}
