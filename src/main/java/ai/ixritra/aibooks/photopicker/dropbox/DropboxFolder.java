package ai.ixritra.aibooks.photopicker.dropbox;

import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One Dropbox folder that holds images: its display name, its lower-case path ("" for the root),
 * the image files in it and the Base64 JPEG thumbnail of its first image.
 */
public class DropboxFolder {
    private String name;
    private String path;
    private String thumbnail;
    private List<Metadata> mediaItems = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<Metadata> getMediaItems() {
        return mediaItems;
    }

    /**
     * Identity is the path alone, so a folder is found again from a file's parent path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(path, ((DropboxFolder) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }
}
