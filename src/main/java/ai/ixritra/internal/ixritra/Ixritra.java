/*
 * Keeps one ixritra in memory: its stored entity, a list of pages and a set of titles, plus an
 * Editor that changes them and repeats each change on an IxritraStore once setStore has supplied
 * one. Pages are found by their pageIndex, and the editor treats an odd index and the index after
 * it as one spread. The spread operations move pages through each page's own editor, and they
 * order the moves so the store, which finds a page by its current index, never sees two pages at
 * one index. Titles are looked up by their own index.
 */
package ai.ixritra.internal.ixritra;

import ai.ixritra.api.common.PResult;
import ai.ixritra.api.ixritra.PPage;
import ai.ixritra.api.ixritra.PPageElement;
import ai.ixritra.api.ixritra.PIxritra;
import ai.ixritra.api.ixritra.PIxritraEngineParameters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Ixritra implements PIxritra {

    private static final String TAG = Ixritra.class.getCanonicalName();

    /**
     * Pages in insertion order, not sorted by index, since addPage appends; index order comes only
     * from getPageListByIndex.
     */
    private List<Page> pageList = new ArrayList<>();
    /**
     * Entries are told apart by their index in Editor.updateTitle; the set itself gives no order.
     */
    private Set<IxritraTitle> titles = new HashSet<>();

    /**
     * Source of getId and getCollectionId, and of the ixritraId that every page and title created
     * by the editor is given.
     */
    private IxritraEntity ixritraEntity = new IxritraEntity();

    public IxritraEntity getIxritraEntity() {
        return ixritraEntity;
    }

    public void setIxritraEntity(IxritraEntity ixritraEntity) {
        this.ixritraEntity = ixritraEntity;
    }

    /**
     * One editor per instance, holding a back reference so it can read and change pageList, titles
     * and the entity.
     */
    private Editor editor = new Editor(this);

    @Override
    public List<Page> getPageList() {
        return pageList;
    }

    public void setPageList(List<Page> pageList) {
        this.pageList = pageList;
    }

    public Set<IxritraTitle> getTitles() {
        return titles;
    }

    public void setTitles(Set<IxritraTitle> titles) {
        this.titles = titles;
    }

    @Override
    public String getTitle(int titleIndex) {
        return null;
    }

    @Override
    public PPage getCoverPage() {
        return null;
    }

    @Override
    public List<String> getCoverPhotoCandidateList() {
        return null;
    }

    @Override
    public List<? extends PPageElement> getRepeatPageElementList() {
        return null;
    }

    @Override
    public PIxritraEngineParameters getIxritraEngineParameters() {
        return null;
    }

    @Override
    public Page getPage(int pageIndex) {

        // Linear scan that returns the first page whose index matches, or null when none does.
        for (Page page : getPageList()){

            if (page.getPageIndex() == pageIndex){

                return page;
            }
        }

        return null;
    }

    @Override
    public int getNumberOfPages() {
        // Counts up to the highest index, not the number of pages: indices 0, 1 and 4 give 4 + 1 =
        // 5, and an empty list keeps -1 and gives 0.
        int maxPageIndex = -1;
        for (Page page : this.pageList) {

            if (maxPageIndex < page.getPageIndex()) {

                maxPageIndex = page.getPageIndex();
            }
        }
        return maxPageIndex + 1;
    }

    @Override
    public int getNumberOfSelectedPhotos() {

        int count = 0;
        // Sums each page's count of elements that carry a media path.
        for (Page page : this.pageList) {

            count += page.getNumberOfSelectedPhotos();
        }
        return count;
    }

    @Override
    public Editor editor() {
        return editor;
    }

    @Override
    public PResult validate() {
        return null;
    }

    @Override
    public long getId() {
        return ixritraEntity.getId();
    }

    @Override
    public long getCollectionId() {
        return ixritraEntity.getCollectionId();
    }

    @Override
    public String toString() {
        return "Ixritra{" +
                "ixritraEntity=" + ixritraEntity +
                ", pageList=" + pageList +
                '}';
    }

    /**
     * Each change is made on the in-memory objects first and then, when store is non-null,
     * repeated on the store; with no store it edits memory only.
     */
    public static class Editor implements PIxritra.PEditor<IxritraStore, Void> {

        private IxritraStore store;
        private Ixritra ixritra;

        public Editor(Ixritra ixritra) {
            this.ixritra = ixritra;
        }

        @Override
        public void setStore(IxritraStore store) {
            this.store = store;

            // Pages already in the list get the store and this ixritra as parent, and each page
            // passes the store on to its elements. Pages put in later through setPageList do not
            // get it, so this call belongs after the list is in place.
            if (ixritra.getPageList() != null) {
                for (PPage page : ixritra.getPageList()) {
                    page.editor().setStore(store);
                    page.editor().setParent(ixritra);
                }
            }
        }

        @Override
        public void setParent(Void parent) {

        }

        @Override
        public PResult updateCollectionId(Context context, long collectionId) {
            return null;
        }

        /**
         * Titles are matched by comparing their index with titleIndex. A match is updated in place.
         * Otherwise a new title is added, and when a store is set, its id comes from the store's
         * return value.
         */
        @Override
        public PResult updateTitle(Context context, int titleIndex, String title) {

            IxritraTitle ixritraTitle = null;
            for (IxritraTitle t : ixritra.getTitles()) {
                if (t.getIndex() == titleIndex) {
                    ixritraTitle = t;
                    break;
                }
            }

            if (ixritraTitle != null) {

                ixritraTitle.setTitle(title);

                if (store != null) {

                    store.updateIxritraTitle(context, ixritra.getIxritraEntity().getId(), titleIndex, title);
                }

            } else {

                ixritraTitle = new IxritraTitle(ixritra.getIxritraEntity().getId(), titleIndex, title);
                ixritra.getTitles().add(ixritraTitle);

                if (store != null) {

                    ixritraTitle.setId(store.updateTitle(context, ixritra.getIxritraEntity().getId(), titleIndex, title));
                }
            }

            return null;
        }

        public void addCoverMedia(Context context, String filePath) {

        }

        @Override
        public PResult addRepeatMedia(Context context, String filePath) {
            return null;
        }

        @Override
        public PResult addRepeatText(Context context, String text) {
            return null;
        }

        @Override
        public PResult addRepeatFormula(Context context, String formula) {
            return null;
        }

        @Override
        public PResult updateCoverPage(Context context, PPage pPage) {
            return null;
        }

        public PResult addPage(Context context, int pageIndex, PPage.PPageType pageType, List<String> filePathList) {

            // An existing page at this index is reused and only gains media; pageType is then
            // ignored.
            Page page = this.ixritra.getPage(pageIndex);

            if (page == null) {

                page = new Page(new PageEntity(this.ixritra.getIxritraEntity().getId(), pageIndex, pageType.ordinal()));

                this.ixritra.getPageList().add(page);
                // Store and parent are set before addMedia below, so the new elements are repeated
                // on the store and know their page.
                page.editor().setStore(store);
                page.editor().setParent(this.ixritra);

                if (store != null) {

                    // The page row goes in before its elements, because the store finds the page
                    // for addPageElement by ixritraId and pageIndex.
                    store.addPage(context, this.ixritra.getIxritraEntity().getId(), page);
                }
            }

            page.editor().addMedia(context, filePathList);

            return null;
        }

        @Override
        public PResult insertPageSpread(Context context, int pageSpreadIndex, List<String> filePathList) {

            // The spread index is rounded down to even and moved to the odd page after it: 0 and 1
            // give page 1, while 4 and 5 give page 5.
            int targetPageIndex = pageSpreadIndex / 2 * 2 + 1;

            // The store finds a page by its index, so the last page moves first and no page lands
            // on the index of one that has not moved yet.
            for (PPage page : getPageListByIndex(false)) {

                // Every page from the target on moves two ahead, leaving target and target + 1
                // empty; with pages 1 to 4 and target 3, page 4 goes to 6 and then page 3 to 5.
                if (page.getPageIndex() >= targetPageIndex) {

                    page.editor().updatePageIndexForwardByPageSpread(context);
                }
            }

            return null;
        }

        @Override
        public PResult movePageSpread(Context context, int fromPageSpreadIndex, int toPageSpreadIndex) {

            // Same rounding as insertPageSpread: each spread index becomes the odd first page of
            // its spread.
            int fromPageIndex = fromPageSpreadIndex / 2 * 2 + 1;
            int toPageIndex = toPageSpreadIndex / 2 * 2 + 1;

            // The range runs from the earlier spread's odd page to the later spread's even page.
            // The source pair is handled by the first branch, so only the other pages in the
            // range shift.
            int startPageIndex = Math.min(fromPageIndex, toPageIndex);
            int endPageIndex = Math.max(fromPageIndex, toPageIndex) + 1;

            // The store finds a page by its index, so the source pair first moves to a free
            // negative index, and the other pages move in the order that frees each index before
            // a page lands on it.
            List<PPage> sourcePageList = new ArrayList<>();
            // Ascending when moving to a later spread, descending when moving to an earlier one.
            // Moving spread 0 to 4 gives from 1, to 5 and range 1 to 6: pages 1 and 2 go to -2 and
            // -3, then pages 3 to 6 go back two to 1 to 4.
            for (PPage page : getPageListByIndex(fromPageIndex < toPageIndex)) {

                if (page.getPageIndex() == fromPageIndex || page.getPageIndex() == fromPageIndex + 1) {

                    sourcePageList.add(page);
                    // -1 - p sends each index of 0 or more to a distinct value of -1 or less, so
                    // the pair meets no page with a real index.
                    page.editor().updatePageIndex(context, -1 - page.getPageIndex());

                } else {

                    if (page.getPageIndex() >= startPageIndex && page.getPageIndex() <= endPageIndex) {

                        if (fromPageIndex < toPageIndex) {

                            page.editor().updatePageIndexBackwardByPageSpread(context);
                        } else {

                            // Moving spread 4 to 0, descending: 6 and 5 go to -7 and -6, then 4,
                            // 3, 2 and 1 go to 6, 5, 4 and 3, and the pair ends at 2 and 1.
                            page.editor().updatePageIndexForwardByPageSpread(context);
                        }
                    }
                }
            }

            for (PPage page : sourcePageList) {

                // Undoes the temporary index and adds the distance: to - from - 1 - (-1 - p) = p +
                // to - from, so in the forward example -2 gives 1 + 4 = 5 and -3 gives 6.
                page.editor().updatePageIndex(context, toPageIndex - fromPageIndex - 1 - page.getPageIndex());
            }

            return null;
        }

        @Override
        public PResult removePageSpread(Context context, int pageSpreadIndex) {

            int targetPageIndex = pageSpreadIndex / 2 * 2 + 1;

            List<PPage> removePageList = new ArrayList<>();
            List<Integer> pageIndexList = new ArrayList<>();
            // Following pages move from the first on, after the removed pages left the store.
            List<PPage> shiftPageList = new ArrayList<>();
            for (PPage page : getPageListByIndex(true)) {

                // Pages below the target keep their index; the pair is dropped, and pages from
                // target + 2 on are gathered in ascending order.
                if (page.getPageIndex() == targetPageIndex || page.getPageIndex() == targetPageIndex + 1) {

                    removePageList.add(page);
                    pageIndexList.add(page.getPageIndex());
                } else {

                    if (page.getPageIndex() >= targetPageIndex + 2) {

                        shiftPageList.add(page);
                    }
                }
            }
            // Memory removal goes by page object, while the store gets the index list, which is
            // gathered before any index changes.
            this.ixritra.getPageList().removeAll(removePageList);

            if (store != null) {

                store.removePages(context, ixritra.getIxritraEntity().getId(), pageIndexList);
            }

            // Removing spread 1 (pages 1 and 2) from pages 0 to 5 sends 3 to 1, 4 to 2 and 5 to 3.
            for (PPage page : shiftPageList) {

                page.editor().updatePageIndexBackwardByPageSpread(context);
            }


            return null;
        }

        private List<Page> getPageListByIndex(boolean ascending) {
            List<Page> pageList = new ArrayList<>(ixritra.getPageList());
            // Sorts a copy, so the stored list keeps its insertion order.
            Collections.sort(pageList, (a, b) -> ascending ? a.getPageIndex() - b.getPageIndex() : b.getPageIndex() - a.getPageIndex());
            return pageList;
        }
    }
}
