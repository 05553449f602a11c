/*
 * Holds one Google Photos album's id, title, item count and cover base URL, each set and read
 * through plain accessors with no checks.
 */
package ai.ixritra.aibooks.photopicker.google;

/**
 * One album of the user's Google Photos library, as the albums list returns it.
 */
public class Album {
    private String id;
    private String title;
    /**
     * Stays 0 until setMediaItemsCount runs, so zero can mean either an empty album or a count
     * that was never set.
     */
    private int mediaItemsCount;
    private String coverPhotoBaseUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMediaItemsCount() {
        return mediaItemsCount;
    }

    public void setMediaItemsCount(int mediaItemsCount) {
        this.mediaItemsCount = mediaItemsCount;
    }

    public String getCoverPhotoBaseUrl() {
        return coverPhotoBaseUrl;
    }

    public void setCoverPhotoBaseUrl(String coverPhotoBaseUrl) {
        this.coverPhotoBaseUrl = coverPhotoBaseUrl;
    }
}
