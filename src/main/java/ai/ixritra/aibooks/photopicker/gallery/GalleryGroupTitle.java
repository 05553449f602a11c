/*
 * Header row for one date group. It holds the group's timestamp, a title formatted from it once in
 * the default locale's medium date style, the group's photos in a mutable list the caller fills,
 * and a selected flag that the adapter rewrites on each bind.
 */
package ai.ixritra.aibooks.photopicker.gallery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GalleryGroupTitle implements GalleryItem {
    private String title;
    private long timestamp;
    private DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    private boolean selected;
    private List<GalleryPhoto> groupPhotos = new ArrayList<>();

    public  GalleryGroupTitle(long groupTimestamp) {
        timestamp = groupTimestamp;
        title = dateFormat.format(timestamp);
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<GalleryPhoto> getGroupPhotos() {
        return groupPhotos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GalleryGroupTitle that = (GalleryGroupTitle) o;
        // Equality and hash use only the timestamp, so two headers for the same instant are equal
        // whatever photos they hold.
        return timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp);
    }

    @Override
    public int getType() {
        return GalleryItem.TYPE_GROUP_TITLE;
    }

}
