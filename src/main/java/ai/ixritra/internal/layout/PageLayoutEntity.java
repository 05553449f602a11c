/*
 * Mutable row linking one page, by pageId, to the book layout it belongs to, by ixritraLayoutId,
 * with an id of its own.
 */
package ai.ixritra.internal.layout;

/**
 * Stored row of one page's layout within a book layout (table page_layout).
 */
public class PageLayoutEntity {
    private long id;
    private long pageId;
    private long ixritraLayoutId;

    public PageLayoutEntity() {
    }

    /**
     * The layout id comes first and the page id second, the reverse of the field order; id is left
     * at 0.
     */
    public PageLayoutEntity(long ixritraLayoutId, long pageId) {
        this.ixritraLayoutId = ixritraLayoutId;
        this.pageId = pageId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public long getIxritraLayoutId() {
        return ixritraLayoutId;
    }

    public void setIxritraLayoutId(long ixritraLayoutId) {
        this.ixritraLayoutId = ixritraLayoutId;
    }
}
