/*
 * Holds an in-memory layout: an entity with ids and theme, plus a list of per-page layouts, each
 * with its own editor. Additions go through IxritraLayout.Editor.addPageLayout, which finds or
 * creates the page layout by page id and then has that page's editor append an element. A
 * LayoutStore attached with setStore is pushed down to every page layout editor. New page and
 * element layouts are written through the store only while it is set; without one, changes stay in
 * memory.
 */
package ai.ixritra.internal.layout;

import ai.ixritra.api.common.PResult;
import ai.ixritra.api.layout.PIxritraLayout;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IxritraLayout implements PIxritraLayout {
    /**
     * Scalar data lives in this entity, and the getters below read it rather than keeping their
     * own copies.
     */
    private IxritraLayoutEntity ixritraLayoutEntity;
    /**
     * getPageLayoutList returns this same list, so callers and the editor mutate one shared list.
     */
    private List<PageLayout> pageLayoutList;
    private Editor editor;

    public IxritraLayout() {
        ixritraLayoutEntity = new IxritraLayoutEntity();
        pageLayoutList = new ArrayList<PageLayout>();
        editor = new Editor(this);
    }

    @Override
    public long getId() {
        return ixritraLayoutEntity.getId();
    }

    @Override
    public long getIxritraId() {
        return ixritraLayoutEntity.getIxritraId();
    }

    @Override
    public List<PageLayout> getPageLayoutList() {
        return pageLayoutList;
    }

    @Override
    public String getThemeId() {
        return ixritraLayoutEntity.getThemeId();
    }

    @Override
    public Editor editor() {
        return editor;
    }

    public IxritraLayoutEntity getIxritraLayoutEntity() {
        return ixritraLayoutEntity;
    }

    public void setIxritraLayoutEntity(IxritraLayoutEntity ixritraLayoutEntity) {
        this.ixritraLayoutEntity = ixritraLayoutEntity;
    }

    public void setPageLayoutList(List<PageLayout> pageLayoutList) {
        this.pageLayoutList = pageLayoutList;
    }

    @Override
    public String toString() {
        return "IxritraLayout{" +
                "ixritraLayoutEntity=" + ixritraLayoutEntity +
                ", pageLayoutList=" + pageLayoutList +
                '}';
    }

    public static class Editor implements PIxritraLayout.PEditor<LayoutStore, Void> {
        private IxritraLayout ixritraLayout;
        private LayoutStore store;

        public Editor(IxritraLayout ixritraLayout) {
            this.ixritraLayout = ixritraLayout;
        }

        @Override
        public PResult updateTheme(Context context, String ixritraThemeId) {
            // STUB
            return null;
        }

        public PResult addPageLayout(Context context, long pageId, long pageElementId, float sourceRectangleLeft, float sourceRectangleTop, float sourceRectangleRight, float sourceRectangleBottom, float targetRectangleLeft, float targetRectangleTop, float targetRectangleRight, float targetRectangleBottom) {
            // Reuses the first page layout with this page id. Calling twice with page id 7 gives
            // one page layout holding two element layouts, and only one stored page row.
            PageLayout pageLayout = ixritraLayout.getPageLayout(pageId);
            if (pageLayout == null) {
                // The new page layout takes whatever id the layout entity holds, which is 0 for a
                // fresh entity that was never stored.
                pageLayout = new PageLayout(new PageLayoutEntity(ixritraLayout.getId(), pageId));
                ixritraLayout.getPageLayoutList().add(pageLayout);
                // Storing the page first also hands the store to the new page's editor, because
                // LayoutStore.addPageLayout calls setStore. The element added on the next line
                // needs that store to be written as well.
                if (store != null) {
                    store.addPageLayout(context, pageLayout);
                }
            }
            pageLayout.editor().addPageElementLayout(context, pageElementId, sourceRectangleLeft, sourceRectangleTop, sourceRectangleRight, sourceRectangleBottom, targetRectangleLeft, targetRectangleTop, targetRectangleRight, targetRectangleBottom);
            return null;
        }

        @Override
        public void setParent(Void parent) {
            // Stub
        }

        @Override
        public void setStore(LayoutStore store) {
            this.store = store;
            // Page layouts created before the store was attached also get it, so their later
            // element additions are written.
            for (PageLayout pageLayout : ixritraLayout.getPageLayoutList()) {
                pageLayout.editor().setStore(store);
            }
        }
    }

    private PageLayout getPageLayout(long pageId) {
        PageLayout pageLayout = null;
        for (PageLayout pl : pageLayoutList) {
            if (pl.getPageId() == pageId) {
                pageLayout = pl;
                break;
            }
        }
        return pageLayout;
    }
}
