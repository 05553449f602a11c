/*
 * Store for ixritra layouts. A layout is added whole, then its theme, page layouts, engine
 * parameters and per-element source and target rectangles are updated by layout id, page index and
 * element id. Every method takes a Context. BUILDER returns what LayoutStore.getInstance() gives
 * rather than building a new store.
 */
package ai.ixritra.api.layout;

import ai.ixritra.internal.common.Builder;
import ai.ixritra.internal.layout.LayoutStore;

import android.content.Context;

import java.util.List;

public interface PLayoutStore
{

    Builder<PLayoutStore> BUILDER = new Builder<PLayoutStore>() {
        @Override
        public PLayoutStore create() {
            return LayoutStore.getInstance();
        }
    };

    long addIxritraLayout(final Context context, final PIxritraLayout ixritraLayout);


    /**
     * Returns a long, unlike the other update methods, which return void.
     */
    long updatePageLayout(final Context context, final long ixritraLayoutId, final int pageIndex, final PPageLayout pageLayout);

    void updateIxritraTheme(final Context context, final long ixritraLayoutId, final String theme);

    /**
     * The signature matches the source-rectangle update below, and only the method name tells the
     * two apart. Edges come left, top, right, bottom.
     */
    void updatePageElementLayoutTargetRectangle(final Context context,
                                                final long     ixritraLayoutId,
                                                final int      pageIndex,
                                                final long     pageElementId,
                                                final float    left,
                                                final float    top,
                                                final float    right,
                                                final float    bottom);

    /**
     * The edges come in the same left, top, right, bottom order as in the target update.
     */
    void updatePageElementLayoutSourceRectangle(final Context context,
                                                final long     ixritraLayoutId,
                                                final int      pageIndex,
                                                final long     pageElementId,
                                                final float    left,
                                                final float    top,
                                                final float    right,
                                                final float    bottom);

    /**
     * Replaces the PLayoutEngineParameters of one page, chosen by layout id and page index.
     */
    void updatePageLayoutEngineParameters(final Context context,
                                          final long    ixritraLayoutId,
                                          final int     pageIndex,
                                          final PLayoutEngineParameters layoutEngineParameters);

    List<? extends PIxritraLayout> getIxritraLayoutList(final Context context);
}
