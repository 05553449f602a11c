/*
 * Room entity linking a collection to its media file paths. The composite key (collection_id,
 * file_path) allows each path at most once per collection. Rows are deleted with their parent
 * CollectionEntity, and GroupIndex fields are stored as extra columns of the same row. In memory,
 * equality uses the file path alone.
 */
package ai.ixritra.internal.collection;

import static androidx.room.ForeignKey.CASCADE;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

/**
 * The cascade removes media rows when their collection row is deleted; the index on the
 * foreign-key column serves lookups by collection.
 */
@Entity(
        tableName = "collection_media_table",
        primaryKeys = {"collection_id", "file_path"},
        foreignKeys = {
                @ForeignKey(
                        entity = CollectionEntity.class,
                        parentColumns = "id",
                        childColumns = "collection_id",
                        onDelete = CASCADE
                )
        },
        indices = {
                @Index(value = "collection_id")
        }
)
public class CollectionMedia {

    @ColumnInfo(name = "collection_id")
    private long collectionId;

    @ColumnInfo(name = "file_path")
    @NonNull
    private String filePath;

    // Flattened into this table's columns; left null by the two shorter constructors.
    @Embedded
    private GroupIndex groupIndex;

    public CollectionMedia() {
    }

    // @Ignore keeps Room from using this constructor; collectionId stays 0 until setCollectionId
    // is called.
    @Ignore
    public CollectionMedia(String filePath) {
        this.filePath = filePath;
    }

    @Ignore
    public CollectionMedia(long collectionId, String filePath) {
        this.collectionId = collectionId;
        this.filePath = filePath;
    }

    public CollectionMedia(long collectionId, String filePath, GroupIndex groupIndex) {
        this.collectionId = collectionId;
        this.filePath = filePath;
        this.groupIndex = groupIndex;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public GroupIndex getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(GroupIndex groupIndex) {
        this.groupIndex = groupIndex;
    }

    // collectionId and groupIndex are ignored, so rows from different collections with the same
    // path compare equal; a null filePath always yields false, and any other type is unequal.
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof CollectionMedia) {
            CollectionMedia other = (CollectionMedia) obj;
            return filePath != null
                    && filePath.equals(other.filePath);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return filePath != null ? filePath.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "CollectionMedia{" +
                "collectionId=" + collectionId +
                ", filePath='" + filePath + '\'' +
                ", groupIndex=" + groupIndex +
                '}';
    }
}
