/*
 * Groups the element layouts of one page under a PageLayoutEntity that carries the page id. New
 * elements are appended through PageLayout.Editor.addPageElementLayout, which builds the element
 * and its two rectangles and adds it to this page's list. It writes the element through the
 * attached LayoutStore only when one is set. The store arrives from LayoutStore.addPageLayout or
 * from IxritraLayout.Editor.setStore, and setStore here passes it on to every element layout's
 * editor.
 */
package ai.ixritra.internal.layout;

import ai.ixritra.api.common.PResult;
import ai.ixritra.api.layout.PLayoutEngineParameters;
import ai.ixritra.api.layout.PPageElementLayout;
import ai.ixritra.api.layout.PPageLayout;
import ai.ixritra.internal.common.Rectangle;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PageLayout implements PPageLayout {
    /**
     * Source of getPageId. Replacing it with setPageLayoutEntity changes the page id that
     * IxritraLayout's lookup matches on.
     */
    private PageLayoutEntity pageLayoutEntity;

    /**
     * getPageElementLayoutList returns this list itself, so the editor's additions and callers
     * share it.
     */
    private List<PageElementLayout> pageElementLayoutList;

    private PageLayout.Editor editor;

    public PageLayout() {
        pageLayoutEntity = new PageLayoutEntity();
        pageElementLayoutList = new ArrayList<>();
        editor = new Editor(this);
    }

    /**
     * IxritraLayout.Editor.addPageLayout uses this constructor with an entity that already holds
     * the layout id and the page id.
     */
    public PageLayout(PageLayoutEntity pageLayoutEntity) {
        this.pageLayoutEntity = pageLayoutEntity;
        pageElementLayoutList = new ArrayList<>();
        editor = new Editor(this);
    }

    @Override
    public long getPageId() {
        return pageLayoutEntity.getPageId();
    }

    public PageLayoutEntity getPageLayoutEntity() {
        return pageLayoutEntity;
    }

    public void setPageLayoutEntity(PageLayoutEntity pageLayoutEntity) {
        this.pageLayoutEntity = pageLayoutEntity;
    }

    @Override
    public List<PageElementLayout> getPageElementLayoutList() {
        return pageElementLayoutList;
    }

    public void setPageElementLayoutList(List<PageElementLayout> pageElementLayoutList) {
        this.pageElementLayoutList = pageElementLayoutList;
    }

    @Override
    public PLayoutEngineParameters getLayoutEngineParameters() {
        // STUB
        return null;
    }

    public Editor editor() {
        return editor;
    }

    static public class Editor implements PPageLayout.PEditor<LayoutStore, IxritraLayout> {
        private PageLayout pageLayout;
        private IxritraLayout parent;
        /**
         * Null until setStore is called; while null, addPageElementLayout changes memory only.
         */
        private LayoutStore store;

        public Editor(PageLayout pageLayout) {
            this.pageLayout = pageLayout;
        }

        @Override
        public PResult updatePageElementLayout(Context context, List<PPageElementLayout> pageElementLayout) {
            // STUB
            return null;
        }

        @Override
        public PResult updatePageId(Context context, long pageId) {
            // STUB
            return null;
        }

        @Override
        public PResult updateLayoutEngineParameters(Context context, PLayoutEngineParameters layoutEngineParametersIn) {
            // STUB
            return null;
        }

        @Override
        public PResult updatePageTheme(Context context, String pageThemeId) {
            // STUB
            return null;
        }

        public void addPageElementLayout(Context context, long pageElementId, float sourceRectangleLeft, float sourceRectangleTop, float sourceRectangleRight, float sourceRectangleBottom, float targetRectangleLeft, float targetRectangleTop, float targetRectangleRight, float targetRectangleBottom ) {
            // The first constructor argument is this page's page id, read from the entity, so an
            // element added to page 7 gets 7 as its pageLayoutId.
            PageElementLayout pageElementLayout = new PageElementLayout(pageLayout.getPageId(), pageElementId, new Rectangle(sourceRectangleLeft, sourceRectangleTop, sourceRectangleRight, sourceRectangleBottom), new Rectangle(targetRectangleLeft, targetRectangleTop, targetRectangleRight, targetRectangleBottom));
            // The element is appended in memory before the optional store write, so the list grows
            // by one on every call.
            pageLayout.getPageElementLayoutList().add(pageElementLayout);
            if (store != null) {
                store.addPageElementLayout(context, pageElementLayout);
            }
        }

        @Override
        public void setParent(IxritraLayout parent) {
            this.parent = parent;
        }

        @Override
        public void setStore(LayoutStore store) {
            this.store = store;
            // Every element layout's editor is handed the same store, including elements added
            // before the store was attached.
            for (PageElementLayout pageElementLayout : pageLayout.getPageElementLayoutList()) {
                pageElementLayout.editor().setStore(store);
            }
        }
    }

    @Override
    public String toString() {
        return "PageLayout{" +
                "pageLayoutEntity=" + pageLayoutEntity +
                ", pageElementLayoutList=" + pageElementLayoutList +
                '}';
    }
}
