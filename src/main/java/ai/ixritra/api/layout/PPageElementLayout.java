/*
 * Links a page element, by its id, to a source rectangle and a target rectangle. The editor sets
 * the id and either rectangle. Each rectangle can be passed as a PRectangle or as four floats.
 */
package ai.ixritra.api.layout;

import ai.ixritra.api.common.PBaseEditor;
import ai.ixritra.api.common.PRectangle;
import ai.ixritra.api.common.PResult;

import android.content.Context;

public interface PPageElementLayout {


    long getPageElementId();
    PRectangle getSourceRectangle();
    PRectangle getTargetRectangle();

    PEditor editor();
    interface PEditor<Store, Parent> extends PBaseEditor<Store, Parent> {

        PResult updatePageElementId(final Context context, final long pageElementId);

        /**
         * Each rectangle setter has two overloads, one taking a PRectangle and one taking four
         * floats in left, top, right, bottom order.
         */
        PResult updateSourceRectangle(final Context context, final PRectangle sourceRectangle);
        PResult updateSourceRectangle(final Context context, final float left, final float top,
                                      final float right, final float bottom);
        PResult updateTargetRectangle(final Context context, final PRectangle targetRectangle);
        PResult updateTargetRectangle(final Context context, final float left, final float top,
                                      final float right, final float bottom);

    }
}
