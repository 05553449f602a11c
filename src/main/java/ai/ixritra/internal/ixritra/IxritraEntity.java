package ai.ixritra.internal.ixritra;

/**
 * Stored row of a book (table ixritra). id stays 0 until the store writes the inserted id back.
 */
public class IxritraEntity {
    private long id;
    private long collectionId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public String toString() {
        return "IxritraEntity{" +
                "id=" + id +
                ", collectionId=" + collectionId +
                '}';
    }
}
