/*
 * Room access to the image_url table: insert returns the new row id, update matches by id, and
 * getImageUrl finds a row by its page_id key.
 */
package com.dranoto.v3.preference.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.dranoto.v3.preference.ImageUrl;

@Dao
public interface ImageUrlDao {

    @Insert
    long insert(ImageUrl imageUrl);

    @Update
    void update(ImageUrl imageUrl);

    @Query("SELECT * FROM image_url WHERE page_id = :pageId")
    ImageUrl getImageUrl(String pageId);
}
