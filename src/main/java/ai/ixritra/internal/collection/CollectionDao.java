/*
 * Declares the database operations on collections, their media rows and their title rows. The
 * implementing class runs each write inside its own transaction and builds full Collection objects
 * when reading.
 */
package ai.ixritra.internal.collection;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CollectionDao {

    /* ===================== CollectionEntity ===================== */
    @Insert
    long insert(CollectionEntity collectionEntity);

    /* ===================== CollectionMedia ===================== */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(CollectionMedia collectionMedia);

    /**
     * This list insert aborts on conflict, unlike the single-media insert above, which ignores
     * conflicts. One conflicting row makes the whole list fail.
     */
    @Insert
    List<Long> insert(List<CollectionMedia> collectionMediaList);

    /**
     * Deletes only rows of the given collection, so the same paths held by other collections stay.
     */
    @Query("DELETE from collection_media WHERE collection_id = :collectionId AND file_path IN (:mediaList)")
    void deleteMedia(long collectionId, List<String> mediaList);

    /* ===================== CollectionTitle ===================== */
    @Insert
    long insert(CollectionTitle collectionTitle);

    @Query("UPDATE collection SET cover_photo = :coverPhoto WHERE id = :collectionId")
    void updateCoverPhoto(long collectionId, String coverPhoto);

    /**
     * Parameters bind in the order start, end, then collection id.
     */
    @Query("UPDATE collection SET  start_time = :startTime, end_time = :endTime WHERE id = :collectionId")
    void updateInterval(long collectionId, long startTime, long endTime);

    /* ===================== Read ===================== */
    @Query("SELECT * from collection")
    List<Collection> getCollectionList();

}
