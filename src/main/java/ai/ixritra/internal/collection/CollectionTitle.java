/*
 * Room entity storing numbered titles for a collection. The key (collection_id, title_index) holds
 * one title per index per collection, and rows are deleted with their parent CollectionEntity.
 * CollectionEngine writes index 0 as a fixed title and index 1 as a date subtitle.
 */
package ai.ixritra.internal.collection;

import static androidx.room.ForeignKey.CASCADE;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;

@Entity(
        tableName = "collection_title_table",
        primaryKeys = {"collection_id", "title_index"},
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
public class CollectionTitle {

    @ColumnInfo(name = "collection_id")
    private long collectionId;

    // Position of the title within its collection; part of the primary key.
    @ColumnInfo(name = "title_index")
    private int index;

    @ColumnInfo(name = "title")
    @NonNull
    private String title;

    public CollectionTitle() {
    }

    // @Ignore keeps Room from using this constructor; collectionId stays 0 until
    // CollectionStore.addCollection sets it.
    @Ignore
    public CollectionTitle(int index, String title) {
        this.index = index;
        this.title = title;
    }

    // Used by CollectionStore.updateTitle when the collection id is already known.
    public CollectionTitle(long collectionId, int index, String title) {
        this.collectionId = collectionId;
        this.index = index;
        this.title = title;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "CollectionTitle{" +
                "collectionId=" + collectionId +
                ", index=" + index +
                ", title='" + title + '\'' +
                '}';
    }
}
