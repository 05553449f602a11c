/*
 * Holds one element of a page: its ids, type, file path, and flip and rotation kept as ordinals.
 * Its Editor changes these fields in memory and repeats media, flip and rotation changes on the
 * store, naming the element by the parent page's ixritraId and pageIndex together with its own id.
 * Removal goes through the parent page's editor, so the page list and the store stay in step.
 */
package ai.ixritra.internal.ixritra;

import ai.ixritra.api.common.PRectangle;
import ai.ixritra.api.common.PResult;
import ai.ixritra.api.ixritra.PPageElement;

import android.content.Context;

public class PageElement implements PPageElement {

    /**
     * Stays 0 until setId; store updates pass this value as the element id.
     */
    private long id;
    private long pageId;

    private int type;
    private String filePath;
    /**
     * updateFlip stores pFlip.ordinal(), and getFlip hands that number to PFlip.valueOf.
     */
    private int flipIndex;
    /**
     * Ordinal written by updateRotation and turned back in getRotation through PRotation.valueOf.
     */
    private int rotationIndex;
    private Editor editor = new Editor(this);

    public PageElement() {
    }

    /**
     * Media element built from a path; type, flip and rotation stay 0.
     */
    public PageElement(String filePath) {

        this.filePath = filePath;
    }

    @Override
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

    /**
     * The media is the file path itself; a null path is not counted as a selected photo by Page.
     */
    @Override
    public String getMedia() {
        return filePath;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public PFlip getFlip() {
        return PFlip.valueOf(flipIndex);
    }

    @Override
    public PRotation getRotation() {
        return PRotation.valueOf(rotationIndex);
    }

    @Override
    public PEffect getEffect() {
        return null;
    }

    @Override
    public String getFormula() {
        return null;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public PRectangle getPreferCropRectangle() {
        return null;
    }

    public int getFlipIndex() {
        return flipIndex;
    }

    public void setFlipIndex(int flipIndex) {
        this.flipIndex = flipIndex;
    }

    public int getRotationIndex() {
        return rotationIndex;
    }

    public void setRotationIndex(int rotationIndex) {
        this.rotationIndex = rotationIndex;
    }

    @Override
    public Editor editor() {
        return editor;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Editor getEditor() {
        return editor;
    }

    /**
     * Replacing the editor also changes what editor() returns, since both read the same field.
     */
    public void setEditor(Editor editor) {
        this.editor = editor;
    }

    @Override
    public String toString() {
        return "PageElement{" +
                "id=" + id +
                ", pageId=" + pageId +
                ", type=" + type +
                ", filePath='" + filePath + '\'' +
                ", flipIndex=" + flipIndex +
                ", rotationIndex=" + rotationIndex +
                '}';
    }


    public static class Editor implements PPageElement.PEditor<IxritraStore, Page> {

        private PageElement pageElement;
        private Page parent;
        /**
         * Given by the page editor's setStore; when null, edits stay in memory.
         */
        private IxritraStore store;

        public Editor(PageElement pageElement) {
            this.pageElement = pageElement;
        }

        @Override
        public void setStore(IxritraStore store) {
            this.store = store;
        }

        @Override
        public void setParent(Page parent) {
            this.parent = parent;
        }

        @Override
        public PResult updateText(Context context, String text) {
            return null;
        }

        @Override
        public PResult updateMedia(Context context, String filePath) {
            // The field changes before the store call; with a store set, parent must already be
            // set, since its page entity gives the ixritraId and pageIndex.
            pageElement.setFilePath(filePath);

            if (store != null) {
                store.updatePageElementMedia(
                        context,
                        parent.getPageEntity().getIxritraId(),
                        parent.getPageEntity().getPageIndex(),
                        pageElement.getId(),
                        filePath);
            }

            return null;
        }

        @Override
        public PResult updateEffect(Context context, PPageElement.PEffect pEffect) {
            return null;
        }

        @Override
        public PResult updateFormula(Context context, String formula) {
            return null;
        }

        @Override
        public PResult updateFlip(Context context, PFlip pFlip) {

            // The ordinal kept here is what getFlip reads back.
            pageElement.setFlipIndex(pFlip.ordinal());

            if (store != null) {
                store.updatePageElementFlip(
                        context,
                        parent.getPageEntity().getIxritraId(),
                        parent.getPageEntity().getPageIndex(),
                        pageElement.getId(),
                        pFlip);

            }

            return null;
        }

        @Override
        public PResult updateRotation(Context context, PPageElement.PRotation pRotation) {

            pageElement.setRotationIndex(pRotation.ordinal());

            if (store != null) {
                store.updatePageElementRotation(
                        context,
                        parent.getPageEntity().getIxritraId(),
                        parent.getPageEntity().getPageIndex(),
                        pageElement.getId(),
                        pRotation);
            }

            return null;
        }

        @Override
        public PResult updateOrder(Context context, int order) {


            return null;
        }

        @Override
        public PResult updatePreferCropRectangle(Context context, float left, float top, float right, float bottom) {
            return null;
        }

        @Override
        public PResult updatePreferCropRectangle(Context context, PRectangle pRectangle) {
            return null;
        }

        @Override
        public PResult remove(Context context) {

            // parent is dereferenced even without a store, so setParent must come first; the page
            // editor drops the element from its list and the store.
            parent.editor().removePageElement(context, pageElement);

            return null;
        }

    }
}
