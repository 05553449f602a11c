/*
 * Models one page as a PageEntity plus a list of PageElements, with an Editor that changes both
 * and repeats each change on an IxritraStore when one is set. The store finds the page by
 * ixritraId and pageIndex, so each index change passes both the old and the new index. The ixritra
 * editor calls the shift methods here to move pages by whole spreads. setStore hands the store on
 * to every element already in the list.
 */
package ai.ixritra.internal.ixritra;

import ai.ixritra.api.common.PResult;
import ai.ixritra.api.ixritra.PPage;
import ai.ixritra.api.ixritra.PPageElement;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a ixritra. Its position and type live in the PageEntity, and its elements live in a
 * separate list that the Editor changes in place.
 */
public class Page implements PPage {


    private static final String TAG = Page.class.getCanonicalName();
    /**
     * Default entity, so a page made with the no-arg constructor has readable getters, with index
     * 0 and ids 0.
     */
    private PageEntity pageEntity = new PageEntity();
    private List<PageElement> pageElementList = new ArrayList<>();
    private Editor editor = new Editor(this);

    public Page() {
    }

    public Page(PageEntity pageEntity) {
        this.pageEntity = pageEntity;
    }

    public PageEntity getPageEntity() {
        return pageEntity;
    }

    public void setPageEntity(PageEntity pageEntity) {
        this.pageEntity = pageEntity;
    }

    @Override
    public int getPageIndex() {
        return getPageEntity().getPageIndex();
    }

    @Override
    public PPageType getPageType() {
        // pageTypeIndex is used as an ordinal; a value outside values() throws
        // ArrayIndexOutOfBoundsException.
        return PPageType.values()[getPageEntity().getPageTypeIndex()];
    }

    @Override
    public List<PageElement> getPageElementList() {
        return pageElementList;
    }

    public void setPageElementList(List<PageElement> pageElementList) {
        this.pageElementList = pageElementList;
    }

    @Override
    public Editor editor() {
        return editor;
    }

    /**
     * Counts elements whose media path is non-null, so elements without a path are not counted.
     */
    public int getNumberOfSelectedPhotos() {
        int count = 0;
        for (PPageElement pageElement : getPageElementList()) {
            if (pageElement.getMedia() != null) {
                count++;
            }
        }
        return count;

    }

    public long getId() {
        return this.pageEntity.getId();
    }

    public static final class Editor implements PPage.PEditor<IxritraStore, Ixritra> {

        private IxritraStore store;
        private Page page;
        private Ixritra parent;

        public Editor(Page page) {
            this.page = page;
        }

        @Override
        public void setStore(IxritraStore store) {

            this.store = store;

            if (page.getPageElementList() != null) {
                for (PPageElement pageElement : page.getPageElementList()) {
                    pageElement.editor().setStore(store);
                }
            }
        }

        @Override
        public void setParent(Ixritra parent) {
            this.parent = parent;
        }

        @Override
        public PResult addText(Context context, List<String> textList) {
            return null;
        }

        /**
         * The element joins the in-memory list before the store call, so it stays in the list if
         * that call throws. The store locates the page by ixritraId and pageIndex, not by page
         * id.
         */
        private PResult addMedia(Context context, String filePath) {
            PageElement pageElement = new PageElement(filePath);
            // Parent is set first, because the element's editor reads the page's ixritraId and
            // pageIndex for its own store calls and for remove.
            pageElement.editor().setParent(page);
            page.getPageElementList().add(pageElement);
            if (store != null) {
                store.addPageElement(
                        context,
                        page.getPageEntity().getIxritraId(),
                        page.getPageEntity().getPageIndex(),
                        pageElement);
            }

            return null;
        }

        @Override
        public PResult addMedia(Context context, List<String> filePathList) {

            // Each path becomes one element, in list order; an empty list adds nothing.
            for (String filePath : filePathList) {

                addMedia(context, filePath);
            }
            return null;
        }

        @Override
        public PResult removeAllPageElements(Context context) {
            return null;
        }

        @Override
        public PResult removePageElement(Context context, PPageElement pageElement) {

            if (page.getPageElementList() != null) {

                // PageElement does not override equals, so only the same instance is removed; the
                // store call below runs either way.
                page.getPageElementList().remove(pageElement);
            }
            if (store != null) {
                store.removePageElement(context, pageElement);
            }

            return null;
        }

        @Override
        public PResult updatePageType(Context context, PPageType pPageType) {

            page.getPageEntity().setPageTypeIndex(pPageType.ordinal());

            if (store != null) {

                store.updatePageType(context,
                        page.getPageEntity().getIxritraId(),
                        page.getPageEntity().getPageIndex(),
                        pPageType);
            }

            return null;
        }

        @Override
        public PResult updatePageIndex(Context context, int pageIndex) {

            // The old index is kept because the store finds the row by it; for example, moving
            // from 3 to -4 updates the row at 3.
            int oldPageIndex = page.getPageEntity().getPageIndex();
            page.getPageEntity().setPageIndex(pageIndex);

            if (store != null) {

                store.updatePageIndex(context,
                        page.getPageEntity().getIxritraId(),
                        oldPageIndex,
                        pageIndex);
            }

            return null;
        }


        @Override
        public PResult updatePageIndexForwardByPageSpread(Context context) {

            int oldPageIndex = page.getPageEntity().getPageIndex();
            // One spread ahead: page 3 becomes 5 and the store row at 3 is changed to 5, so index
            // 5 must already be free.
            page.getPageEntity().setPageIndex(oldPageIndex + 2);

            if (store != null) {

                store.updatePageIndex(context,
                        page.getPageEntity().getIxritraId(),
                        oldPageIndex,
                        page.getPageEntity().getPageIndex());
            }

            return null;

        }

        @Override
        public PResult updatePageIndexBackwardByPageSpread(Context context) {

            int oldPageIndex = page.getPageEntity().getPageIndex();
            // One spread back: page 5 becomes 3, so index 3 must already be free in the store.
            page.getPageEntity().setPageIndex(oldPageIndex - 2);

            if (store != null) {

                store.updatePageIndex(context,
                        page.getPageEntity().getIxritraId(),
                        oldPageIndex,
                        page.getPageEntity().getPageIndex());
            }

            return null;

        }
    }

    @Override
    public String toString() {
        return "Page{" +
                "pageEntity=" + pageEntity +
                ", pageElementList=" + pageElementList +
                '}';
    }
}
