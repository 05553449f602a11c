/*
 * Inserts preview_url rows, updates them by id and finds one by book and page; getPreviewUrl
 * returns null when no row matches.
 */
package com.dranoto.v3.preference.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dranoto.v3.preference.PreviewUrl;

@Dao
public interface PreviewUrlDao {

    @Insert
    long insert(PreviewUrl previewUrl);

    @Update
    void update(PreviewUrl previewUrl);

    @Query("SELECT * FROM preview_url WHERE ixritra_id = :ixriTraId AND page = :page")
    PreviewUrl getPreviewUrl(String ixriTraId, String page);
}
