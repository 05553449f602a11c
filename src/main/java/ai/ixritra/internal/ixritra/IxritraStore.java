/*
 * Writes an ixritra, its pages, elements and titles through the DAO, and hands itself to each
 * saved or loaded object's editor so later edits come back here. addIxritra inserts the ixritra
 * row first, then each page with that row's id. addPageElement finds the page row by ixritra id
 * and page index before inserting. One shared instance comes from getInstance(), and each call
 * gets the DAO afresh for the given context.
 */
package ai.ixritra.internal.ixritra;

import ai.ixritra.api.ixritra.PPage;
import ai.ixritra.api.ixritra.PPageElement;
import ai.ixritra.api.ixritra.PIxritra;
import ai.ixritra.api.ixritra.PIxritraStore;
import ai.ixritra.internal.common.db.IxritraSdkDatabase;

import android.content.Context;

import java.util.List;

public class IxritraStore implements PIxritraStore {
    /**
     * Single shared instance; IxritraEngine uses it unless another store is set.
     */
    private static final IxritraStore INSTANCE = new IxritraStore();

    public static IxritraStore getInstance() {
        return INSTANCE;
    }

    @Override
    public long addIxritra(Context context, PIxritra pIxritra) {
        // Only Ixritra instances are written. Any other PIxritra is left unsaved, and the
        // method returns 0.
        if (pIxritra instanceof Ixritra) {
            Ixritra ixritra = (Ixritra) pIxritra;

            IxritraDao ixritraDao = getIxritraDao(context);
            // The insert returns the new row id, which is written back so pages and later updates
            // can refer to it.
            ixritra.getIxritraEntity()
                    .setId(ixritraDao.insert(ixritra.getIxritraEntity()));
            // Setting the store lets the ixritra editor send its changes here.
            ixritra.editor().setStore(this);
            for (Page page : ixritra.getPageList()) {
                // Each page gets its parent before being written, so the page editor can reach the
                // ixritra it belongs to.
                page.editor().setParent(ixritra);
                addPage(context, ixritra.getIxritraEntity().getId(), page);
            }

            return ixritra.getIxritraEntity().getId();
        }

        return 0;
    }

    /**
     * Inserts one page row for the given ixritra id and returns the new page id, which is also
     * written onto the page entity.
     */
    public long addPage(Context context, long ixritraId, Page page) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // The owning ixritra id must be set before the insert so the page row is linked to it.
        page.getPageEntity()
                .setIxritraId(ixritraId);
        page.getPageEntity()
                .setId(ixritraDao.insert(page.getPageEntity()));
        page.editor().setStore(this);
        return page.getPageEntity().getId();
    }

    @Override
    public long addPageElement(Context context, long ixritraId, int pageIndex, PPageElement pageElement) {
        // Looks up the page by ixritra id and page index. The element row takes that page's id.
        Page page = getPage(context, ixritraId, pageIndex);

        if (pageElement instanceof PageElement) {
            PageElement pageElement2 = (PageElement) pageElement;
            pageElement2.setPageId(page.getPageEntity().getId());
            pageElement2.setId(getIxritraDao(context).insert(pageElement2));
        }
        // The store is set on the element's editor even when it is not a PageElement and was not
        // inserted; its getId() is then returned as it stands.
        pageElement.editor().setStore(this);

        return pageElement.getId();
    }

    @Override
    public long updateTitle(Context context, long ixritraId, int index, String title) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // Stores the title as a new IxritraTitle row keyed by ixritra id and index, and returns
        // the id from the insert.
        long id = ixritraDao.insert(new IxritraTitle(ixritraId, index, title));
        return id;
    }

    @Override
    public List<Ixritra> getIxritraList(Context context) {
        IxritraDao ixritraDao = getIxritraDao(context);
        List<Ixritra> ixritraList = ixritraDao.getIxritraList();
        for (Ixritra ixritra : ixritraList) {
            // Objects loaded from the DAO carry no store, so it is attached here before they are
            // returned.
            ixritra.editor().setStore(this);
        }

        return ixritraList;
    }

    /**
     * Fetches the DAO from the database for this context on each call, so the store keeps no
     * database reference of its own.
     */
    public IxritraDao getIxritraDao(Context context) {
        return IxritraSdkDatabase.getDatabase(context).getIxritraDao();
    }

    @Override
    public Page getPage(Context context, long ixritraId, int pageIndex) {
        IxritraDao ixritraDao = getIxritraDao(context);
        Page page = ixritraDao.getPage(ixritraId, pageIndex);
        // As with list loading, the loaded page gets this store on its editor.
        page.editor().setStore(this);

        return page;
    }

    @Override
    public void updatePageTheme(Context context, long ixritraId, int pageIndex, String themeId) {
    }

    @Override
    public void removePageElement(Context context, PPageElement pPageElement) {
        // Only PageElement instances are deleted; any other element is left as is.
        if (pPageElement instanceof PageElement) {
            PageElement pageElement = (PageElement) pPageElement;
            IxritraDao ixritraDao = getIxritraDao(context);
            ixritraDao.delete(pageElement);
        }
    }

    @Override
    public void updatePageElementMedia(Context context, long ixritraId, int pageIndex, long pageElementId, String filePath) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // Only the element id selects the row; the ixritra id and page index are not used for this
        // update.
        ixritraDao.updatePageElementFilePath(pageElementId, filePath);
    }

    @Override
    public void updatePageElementRotation(Context context, long ixritraId, int pageIndex, long pageElementId, PPageElement.PRotation rotation) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // Rotation is stored as its enum ordinal, so the order of the PRotation constants decides
        // the stored number; flip below is stored the same way.
        ixritraDao.updatePageElementRotation(pageElementId, rotation.ordinal());
    }

    @Override
    public void updatePageElementFlip(Context context, long ixritraId, int pageIndex, long pageElementId, PPageElement.PFlip flip) {
        IxritraDao ixritraDao = getIxritraDao(context);
        ixritraDao.updatePageElementFlip(pageElementId, flip.ordinal());
    }

    @Override
    public void updatePageElementEffect(Context context, long ixritraId, int pageIndex, long pageElementId, PPageElement.PEffect effect) {

    }

    @Override
    public void updatePageElementText(Context context, long ixritraId, int pageIndex, long pageElementId, String filePath) {

    }

    @Override
    public void updatePageElementOrder(Context context, long ixritraId, int pageIndex, long elementId, int toPosition) {

    }

    @Override
    public void updatePageElementPreferCropRectangle(Context context, long ixritraId, int pageIndex, long elementId, float left, float top, float right, float bottom) {

    }

    @Override
    public void updatePageType(Context context, long ixritraId, int pageIndex, PPage.PPageType pageType) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // Page type is stored by ordinal, as with rotation and flip, and the row is found by
        // ixritra id and page index.
        ixritraDao.updatePageTypeIndex(ixritraId, pageIndex, pageType.ordinal());
    }

    @Override
    public void updatePageIndex(Context context, long ixritraId, int oldPageIndex, int newPageIndex) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // Moves the page at oldPageIndex of this ixritra to newPageIndex.
        ixritraDao.updatePageIndex(ixritraId, oldPageIndex, newPageIndex);
    }

    @Override
    public void updatePage(Context context, long ixritraId, PPage page) {
    }

    @Override
    public void removePages(Context context, long ixritraId, List<Integer> removePagesIndexList) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // Removes pages by index within one ixritra. An empty list is passed to the DAO as it
        // is.
        ixritraDao.removePages(ixritraId, removePagesIndexList);
    }

    @Override
    public void updateIxritraTitle(Context context, long ixritraId, int type, String title) {
        IxritraDao ixritraDao = getIxritraDao(context);
        // The type selects which title of the ixritra to change.
        ixritraDao.updateIxritraTitle(ixritraId, type, title);
    }

    @Override
    public void updateIxritraCollectionId(Context context, long ixritraId, int pageIndex, String collectionId) {

    }

    @Override
    public List<Ixritra> getIxritraList(Context context, long collectionId) {
        return null;
    }
}
