/*
 * Room entity of the image_url table, with each field stored in the column named by its
 * @ColumnInfo. width, height and orientation are primitive ints, so their columns are NOT NULL and
 * a value never set is stored as 0.
 */
package com.dranoto.v3.preference;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An uploaded image of a page, a cover or a cover text, keyed by page_id (see PreferenceStore).
 */
@Entity(tableName = "image_url")
public class ImageUrl {
    /**
     * Left at 0 before an insert, the id is assigned by SQLite and the new row id comes back from
     * the DAO.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;
    /**
     * Holds the key of the page, cover or cover text the image belongs to; the column is not
     * unique, so one key can have several rows.
     */
    @ColumnInfo(name = "page_id")
    private String pageId;
    @ColumnInfo(name = "file_path")
    private String filePath;
    @ColumnInfo(name = "image_url")
    private String imageUrl;
    @ColumnInfo(name = "width")
    private int width;
    @ColumnInfo(name = "height")
    private int height;
    @ColumnInfo(name = "orientation")
    private int orientation;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
