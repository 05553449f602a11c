/*
 * Process-wide access point that writes layout objects through the LayoutDao of
 * IxritraSdkDatabase. Adding a layout or a page layout first attaches this store to its editor. It
 * then inserts the entity and copies the returned id back into it, so the object and its stored
 * row share an id. Layouts loaded from the DAO also get the store attached, so later edits made
 * through their editors are written too.
 */
package ai.ixritra.internal.layout;

import ai.ixritra.api.layout.PLayoutEngineParameters;
import ai.ixritra.api.layout.PLayoutStore;
import ai.ixritra.api.layout.PPageLayout;
import ai.ixritra.api.layout.PIxritraLayout;
import ai.ixritra.internal.common.db.IxritraSdkDatabase;

import android.content.Context;

import java.util.List;

public class LayoutStore implements PLayoutStore {
    private LayoutStore() {}

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static final LayoutStore INSTANCE = new LayoutStore();
    public static LayoutStore getInstance() {
        return INSTANCE;
    }

    @Override
    public long addIxritraLayout(Context context, PIxritraLayout ixritraLayout) {
        // Only this package's IxritraLayout can be stored. Any other PIxritraLayout
        // implementation is not written, and 0 is returned.
        if (ixritraLayout instanceof IxritraLayout) {
            IxritraLayout pl = (IxritraLayout)ixritraLayout;
            // The store is attached before the insert. Only the entity is passed to the DAO, so
            // page layouts already in the list are not inserted here, but their editors now hold
            // the store for future element additions.
            pl.editor().setStore(this);
            // The id returned by the DAO replaces the entity's id, and that same value is what
            // this method returns.
            pl.getIxritraLayoutEntity().setId(this.getLayoutDao(context).addIxritraLayout(pl.getIxritraLayoutEntity()));
            return pl.getIxritraLayoutEntity().getId();
        } else {
            return 0;
        }
    }

    @Override
    public void updateIxritraTheme(Context context, long ixritraId, String themeId) {
        // STUB
    }

    @Override
    public List<IxritraLayout> getIxritraLayoutList(Context context) {
        List<IxritraLayout> ixritraLayoutList = getLayoutDao(context).getIxritraLayoutList();
        for (IxritraLayout ixritraLayout : ixritraLayoutList) {
            ixritraLayout.editor().setStore(this);
        }
        return ixritraLayoutList;
    }

    @Override
    public long updatePageLayout(Context context, long ixritraLayoutId, int pageElementIndex, PPageLayout pageLayoutIn) {
        // STUB
        return 0;
    }

    @Override
    public void updatePageLayoutEngineParameters(Context context, long ixritraLayoutId, int pageIndex, PLayoutEngineParameters layoutEngineParametersIn) {
        // STUB
    }

    @Override
    public void updatePageElementLayoutSourceRectangle(Context context, long ixritraLayoutId, int pageIndex, long pageElementLayoutID, float sourceRectangleLeft, float sourceRectangleTop, float sourceRectangleRight, float sourceRectangleBottom) {
        // STUB
    }

    @Override
    public void updatePageElementLayoutTargetRectangle(Context context, long ixritraLayoutId, int pageIndex, long pageElementLayoutID, float targetRectangleLeft, float targetRectangleTop, float targetRectangleRight, float targetRectangleBottom) {
        // STUB
    }

    /**
     * Same pattern as addIxritraLayout: the store is attached, then the inserted id is written
     * back into the entity.
     */
    public long addPageLayout(Context context, PageLayout pageLayout) {
        pageLayout.editor().setStore(this);
        pageLayout.getPageLayoutEntity().setId(getLayoutDao(context).addPageLayout(pageLayout.getPageLayoutEntity()));
        return pageLayout.getPageLayoutEntity().getId();
    }

    public void addPageElementLayout(Context context, PageElementLayout pageElementLayout) {
        // Unlike addPageLayout, nothing from this insert is written back into the element.
        getLayoutDao(context).addPageElementLayout(pageElementLayout);
    }

    public LayoutDao getLayoutDao(Context context) {
        // The DAO is looked up again on every call, using the given context.
        LayoutDao layoutDao =  IxritraSdkDatabase.getDatabase(context).getLayoutDao();
        return layoutDao;
    }
}
