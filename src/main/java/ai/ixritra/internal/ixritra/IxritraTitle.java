/*
 * Mutable title row holding the owning book's id, the title's index within that book and its text,
 * plus an id of its own.
 */
package ai.ixritra.internal.ixritra;

/**
 * Stored row of one book title (table ixritra_title); parentId is the book's id.
 */
public class IxritraTitle {
    private long id;
    private long parentId;
    private int index;
    private String title;

    public IxritraTitle() {
    }

    /**
     * Leaves id at 0 and sets only parentId, index and title.
     */
    public IxritraTitle(long parentId, int index, String title) {
        this.parentId = parentId;
        this.index = index;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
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
}
