/*
 * Model for one photo cell, holding its local and remote paths and URLs, thumbnail data, size,
 * timestamps, group header and layout hints. Identity rests on mediaPath alone: equals and
 * hashCode use it, the adapter checks selection, disabled and cover state against it, and setting
 * it also works out the provider. makeCopy returns a new instance that carries over only the path,
 * URL and category fields.
 */
package ai.ixritra.aibooks.photopicker.gallery;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import java.util.Objects;

public class GalleryPhoto implements GalleryItem {
    private String thumbPath;
    private String mediaPath;
    private String mediaUrl;
    private String thumbUrl;
    private String thumbData;
    private String revision;
    private GalleryGroupTitle groupTitle;
    /**
     * Defaults to SQUARE. The adapter reads it to choose a width fraction when a FlexLayoutType is
     * set.
     */
    private MediaPicker.Category category = MediaPicker.Category.SQUARE;
    private long timestamp;
    private long fullTimestamp;
    private FlexLayoutType flexLayoutType;
    private String pathLower;
    private int width;
    private int height;
    private String previewUrl;
    /**
     * Null until setMediaPath runs, which is the only place that sets it.
     */
    private Provider provider;

    public enum Provider {
        FACEBOOK, INSTAGRAM, GOOGLE, DROP_BOX, DEVICE_PHOTO
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
        // Must run after the field is assigned because setProvider reads mediaPath; the path must
        // not be null, since setProvider calls contains on it.
        setProvider();
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /**
     * Falls back to mediaUrl when no preview URL was set, so the result can still be null.
     */
    public String getPreviewUrl() {
        return previewUrl != null ? previewUrl : mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbData() {
        return thumbData;
    }

    public void setThumbData(String thumbData) {
        this.thumbData = thumbData;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getPathLower() {
        return pathLower;
    }

    public void setPathLower(String pathLower) {
        this.pathLower = pathLower;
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

    public Provider getProvider() {
        return provider;
    }

    public GalleryGroupTitle getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(GalleryGroupTitle groupTitle) {
        this.groupTitle = groupTitle;
    }

    public MediaPicker.Category getCategory() {
        return category;
    }

    public void setCategory(MediaPicker.Category category) {
        this.category = category;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getFullTimestamp() {
        return fullTimestamp;
    }

    public void setFullTimestamp(long fullTimestamp) {
        this.fullTimestamp = fullTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GalleryPhoto photo = (GalleryPhoto) o;
        // Two photos with the same mediaPath are equal even if their URLs, size or category
        // differ.
        return mediaPath.equals(photo.mediaPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaPath);
    }

    @Override
    public int getType() {
        return GalleryItem.TYPE_GROUP_ITEM;
    }

    public FlexLayoutType getFlexLayoutType() {
        return flexLayoutType;
    }

    public void setFlexLayoutType(FlexLayoutType flexLayoutType) {
        this.flexLayoutType = flexLayoutType;
    }

    /**
     * The provider is worked out again through setMediaPath. Timestamps, size, flex layout, group
     * header, thumbData, revision and pathLower stay at their defaults of null or 0.
     */
    public GalleryPhoto makeCopy() {
        GalleryPhoto copy = new GalleryPhoto();
        copy.setMediaPath(mediaPath);
        copy.setMediaUrl(mediaUrl);
        copy.setThumbPath(thumbPath);
        copy.setThumbUrl(thumbUrl);
        copy.setPreviewUrl(previewUrl);
        copy.setCategory(category);

        return copy;
    }

    // derives the source of the photo from its local file name
    private void setProvider() {
        // These are plain substring tests run in a fixed order, and the first match wins; a path
        // containing none of the four markers, such as a camera file, maps to DEVICE_PHOTO.
        if (mediaPath.contains("/files/fb_photo_")) {
            provider = Provider.FACEBOOK;
        } else if (mediaPath.contains("/files/ig_photo_")) {
            provider = Provider.INSTAGRAM;
        } else if (mediaPath.contains("/files/google_photo_")) {
            provider = Provider.GOOGLE;
        } else if (mediaPath.contains("/files/dropbox_photo_")) {
            provider = Provider.DROP_BOX;
        } else {
            provider = Provider.DEVICE_PHOTO;
        }
    }
}
