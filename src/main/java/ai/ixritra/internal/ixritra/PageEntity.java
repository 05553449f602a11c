/*
 * Plain holder for one page's stored fields; the no-arg constructor leaves every number at 0, and
 * the other two set the owning ixritra, index and type.
 */
package ai.ixritra.internal.ixritra;

/**
 * Stored row for a page. Store calls locate it by ixritraId plus pageIndex. pageTypeIndex holds
 * a PPageType ordinal, because Page.getPageType indexes values() with it.
 */
public class PageEntity {

    /**
     * Row id, separate from the ixritraId plus pageIndex pair that store calls use; Page.getId
     * returns it.
     */
    private long id;
    private long ixritraId;
    /**
     * Changed in place by Page.Editor when pages move, and briefly negative while movePageSpread
     * parks a spread.
     */
    private int pageIndex;
    private int pageTypeIndex;
    /**
     * Left at 0 by the three-argument constructor.
     */
    private int layoutOption;

    public PageEntity() {
    }

    public PageEntity(long ixritraId, int pageIndex, int pageTypeIndex) {

        this.ixritraId = ixritraId;
        this.pageIndex = pageIndex;
        this.pageTypeIndex = pageTypeIndex;
    }

    public PageEntity(long ixritraId, int pageIndex, int pageTypeIndex, int layoutOption) {

        this.ixritraId = ixritraId;
        this.pageIndex = pageIndex;
        this.pageTypeIndex = pageTypeIndex;
        this.layoutOption = layoutOption;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIxritraId() {
        return ixritraId;
    }

    public void setIxritraId(long ixritraId) {
        this.ixritraId = ixritraId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageTypeIndex() {
        return pageTypeIndex;
    }

    public void setPageTypeIndex(int pageTypeIndex) {
        this.pageTypeIndex = pageTypeIndex;
    }


    public int getLayoutOption() {
        return layoutOption;
    }

    public void setLayoutOption(int layoutOption) {
        this.layoutOption = layoutOption;
    }

    @Override
    public String toString() {
        return "PageEntity{" +
                "id=" + id +
                ", ixritraId=" + ixritraId +
                ", pageIndex=" + pageIndex +
                ", pageTypeIndex=" + pageTypeIndex +
                ", layoutOption=" + layoutOption +
                '}';
    }

}
