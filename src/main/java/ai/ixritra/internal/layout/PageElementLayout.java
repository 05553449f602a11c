/*
 * Holds one element's placement on a page: its own id, the id it is grouped under, the element id,
 * and a source and a target rectangle. PageElementLayout.Editor only keeps a back-reference here.
 * PageLayout.Editor.addPageElementLayout builds instances through the four-argument constructor,
 * creating both rectangles from raw left, top, right and bottom floats.
 */
package ai.ixritra.internal.layout;

import ai.ixritra.api.common.PRectangle;
import ai.ixritra.api.common.PResult;
import ai.ixritra.api.layout.PPageElementLayout;
import ai.ixritra.internal.common.Rectangle;

import android.content.Context;

public class PageElementLayout implements PPageElementLayout {
    /**
     * Stays 0 unless setId is called.
     */
    private long id;
    private long pageLayoutId;
    private long pageElementId;
    /**
     * These fields have the concrete Rectangle type. getSourceRectangle and getTargetRectangle
     * return these same instances as PRectangle, not copies.
     */
    private Rectangle sourceRectangleEmbedded;
    private Rectangle targetRectangleEmbedded;

    private Editor editor;

    /**
     * Leaves every id at 0 and both rectangles null until the setters fill them.
     */
    public PageElementLayout() {
        editor = new PageElementLayout.Editor(this);
    }

    /**
     * The pageLayoutId argument receives whatever the caller passes; PageLayout.Editor passes the
     * page's page id.
     */
    public PageElementLayout(long pageLayoutId, long pageElementId, Rectangle sourceRectangleEmbedded, Rectangle targetRectangleEmbedded) {
        this.pageLayoutId = pageLayoutId;
        this.pageElementId = pageElementId;
        this.sourceRectangleEmbedded = sourceRectangleEmbedded;
        this.targetRectangleEmbedded = targetRectangleEmbedded;
        // Each instance owns exactly one editor, created here, that points back at it.
        editor = new PageElementLayout.Editor(this);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPageLayoutId() {
        return pageLayoutId;
    }

    public void setPageLayoutId(long pageLayoutId) {
        this.pageLayoutId = pageLayoutId;
    }

    @Override
    public long getPageElementId() {
        // Stub
        return 0;
    }

    public void setPageElementId(long pageElementId) {
        this.pageElementId = pageElementId;
    }

    @Override
    public PRectangle getSourceRectangle() {
        return sourceRectangleEmbedded;
    }

    @Override
    public PRectangle getTargetRectangle() {
        return targetRectangleEmbedded;
    }

    public Rectangle getSourceRectangleEmbedded() {
        return sourceRectangleEmbedded;
    }

    public void setSourceRectangleEmbedded(Rectangle sourceRectangleEmbedded) {
        this.sourceRectangleEmbedded = sourceRectangleEmbedded;
    }

    public Rectangle getTargetRectangleEmbedded() {
        return targetRectangleEmbedded;
    }

    public void setTargetRectangleEmbedded(Rectangle targetRectangleEmbedded) {
        this.targetRectangleEmbedded = targetRectangleEmbedded;
    }

    @Override
    public Editor editor() {
        return editor;
    }

    public static class Editor implements PPageElementLayout.PEditor<LayoutStore, PageLayout> {
        private PageElementLayout pageElementLayout;

        public Editor(PageElementLayout pageElementLayout) {
            this.pageElementLayout = pageElementLayout;
        }

        @Override
        public PResult updatePageElementId(Context context, long pageElementId) {
            // Stub
            return null;
        }

        @Override
        public PResult updateSourceRectangle(Context context, float left, float top, float right, float bottom) {
            // Stub
            return null;
        }

        @Override
        public PResult updateSourceRectangle(Context context, PRectangle rectangle) {
            // Stub
            return null;
        }

        @Override
        public PResult updateTargetRectangle(Context context, float left, float top, float right, float bottom) {
            // Stub
            return null;
        }

        @Override
        public PResult updateTargetRectangle(Context context, PRectangle rectangle) {
            // Stub
            return null;
        }

        @Override
        public void setParent(PageLayout parent) {
            // Stub
        }

        @Override
        public void setStore(LayoutStore store) {
            // Stub
        }
    }

    /**
     * Both rectangles are printed through their own toString.
     */
    @Override
    public String toString() {
        return "PageElementLayout{" +
                "id=" + id +
                ", pageLayoutId=" + pageLayoutId +
                ", pageElementId=" + pageElementId +
                ", sourceRectangleEmbedded=" + sourceRectangleEmbedded +
                ", targetRectangleEmbedded=" + targetRectangleEmbedded +
                '}';
    }
}
