/*
 * Room entity of the preview_url table: id is assigned on insert when it is left at 0, and the
 * other three columns are nullable text. Nothing makes the pair (ixritra_id, page) unique, so
 * PreviewUrlDao_Impl's lookup returns only the first row matching a pair.
 */
package com.dranoto.v3.preference;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The preview image URL of one page of a book, keyed by (ixritra_id, page).
 */
@Entity(tableName = "preview_url")
public class PreviewUrl {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private long id;
    @ColumnInfo(name = "ixritra_id")
    private String ixriTraId;
    @ColumnInfo(name = "page")
    private String page;
    @ColumnInfo(name = "preview_url")
    private String previewUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIxriTraId() {
        return ixriTraId;
    }

    public void setIxriTraId(String ixriTraId) {
        this.ixriTraId = ixriTraId;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
