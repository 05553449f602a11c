/*
 * Holds one album's id, name, photo count and cover location, filled through setters and read back
 * by getters. Equality and hash code look only at id, so two instances with the same id stand for
 * one album in sets and maps, even when their other fields differ.
 */
package ai.ixritra.aibooks.photopicker.facebook;

import java.util.Objects;

/**
 * One Facebook album from /me/albums, with its cover cached under coverFilePath.
 */
public class FBAlbum {
    private String id;
    private String name;
    private int count;
    private String coverURL;
    private String coverFilePath;
    /**
     * Set once the last page of the album's photos has arrived.
     */
    private boolean loadingComplete;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public String getCoverFilePath() {
        return coverFilePath;
    }

    public void setCoverFilePath(String coverFilePath) {
        this.coverFilePath = coverFilePath;
    }

    public boolean isLoadingComplete() {
        return loadingComplete;
    }

    public void setLoadingComplete(boolean loadingComplete) {
        this.loadingComplete = loadingComplete;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // FBAlbum.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((FBAlbum) o).id);
    }

    @Override
    public int hashCode() {
        // Objects.hash of one value gives 31 plus that value's hash code, or 31 when id is null.
        return Objects.hash(id);
    }
}
