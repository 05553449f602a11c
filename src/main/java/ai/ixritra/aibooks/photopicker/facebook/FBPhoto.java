/*
 * Holds one photo's id, image URLs and local file paths, pixel size, creation time and shape Type,
 * all set through setters. As in FBAlbum, equality and hash code depend on id alone, so a list or
 * set treats two instances with the same id as one photo, whatever their other fields hold.
 */
package ai.ixritra.aibooks.photopicker.facebook;

import java.util.Date;
import java.util.Objects;

/**
 * One photo of a Facebook album: the URLs of its largest and smallest images and the local files
 * they are saved to.
 */
public class FBPhoto {
    /**
     * These are plain labels with no logic here; type stays null until setType is called.
     */
    public enum Type {
        SQUARE, WIDE, TALL, PANORAMA
    }

    private String id;
    private String thumbURL;
    private String thumbFilePath;
    private String mediaUrl;
    private String mediaPath;
    private int width;
    private int height;
    /**
     * The Date is stored and returned as the same object, so changing the object a getter returns
     * also changes this photo.
     */
    private Date creationTime;
    private Type type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbURL() {
        return thumbURL;
    }

    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }

    public String getThumbFilePath() {
        return thumbFilePath;
    }

    public void setThumbFilePath(String thumbFilePath) {
        this.thumbFilePath = thumbFilePath;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used here, so an instance of a subclass never equals a plain FBPhoto.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((FBPhoto) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
