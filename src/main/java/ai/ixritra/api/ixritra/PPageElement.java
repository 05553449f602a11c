/*
 * One item placed on a page: media, text or formula, with effect, flip, rotation, preferred crop
 * and an order. Its nested enums add int lookups over their declared order. PVariable names the
 * keys that text can refer to, such as dates, titles and page counts. Changes go through PEditor,
 * which also removes the element. Each editor call takes a Context and returns a PResult.
 */
package ai.ixritra.api.ixritra;

import ai.ixritra.api.common.PBaseEditor;
import ai.ixritra.api.common.PRectangle;
import ai.ixritra.api.common.PResult;

import android.content.Context;

public interface PPageElement
{
    long getId();
    PEditor editor();

    String getMedia();
    String getText();
    String getFormula();
    PEffect getEffect();
    PFlip getFlip();
    PRectangle getPreferCropRectangle();
    int getOrder();
    PRotation getRotation();

    enum PEffect          {        NONE, AUTO         }
    /**
     * NONE takes ordinal 0, so ordinals are not degrees. valueOf(1) gives _0, valueOf(90) throws,
     * and _90 is valueOf(2).
     */
    enum PRotation
    {
        NONE,
        _0,
        _90,
        _180,
        _270;

        /**
         * Looks up the constant by ordinal, with 0 giving NONE and 4 giving _270. Any value below
         * 0 or above 4 throws ArrayIndexOutOfBoundsException. This overload sits beside the
         * built-in valueOf(String).
         */
        public static PRotation valueOf(final int rotation) {
            return PRotation.values()[rotation]; }

    }
    enum PFlip
    {
        NONE,
        VERTICAL,
        HORIZONTAL;

        /**
         * Looks up the constant by ordinal, so 0 gives NONE, 1 VERTICAL and 2 HORIZONTAL. Any
         * other value throws ArrayIndexOutOfBoundsException.
         */
        public static PFlip valueOf(final int flip) {
            return PFlip.values()[flip];
        }
    }
    /**
     * String keys for values like startDate, totalPages and mainTitle.
     */
    interface PVariable
    {
        String VARIABLE_START_DATE = "startDate";
        String VARIABLE_END_DATE = "endDate";
        String VARIABLE_SUBTITLE = "subTitle";
        String VARIABLE_MAIN_TITLE = "mainTitle";
        String VARIABLE_CURRENT_PAGE = "currentPage";
        String VARIABLE_TOTAL_PAGES = "totalPages";
    }

    interface PEditor<Store, Parent> extends PBaseEditor<Store, Parent>
    {
        PResult updateMedia(final Context context, final String media);

        PResult updateOrder(final Context context, final int order);

        PResult updateFormula(final Context context, final String formula);

        PResult updateEffect(final Context context, final PEffect effect);

        PResult updateText(final Context context, final String text);

        PResult updateFlip(final Context context, final PFlip flip);

        PResult updateRotation(final Context context, final PRotation rotation);

        /**
         * The crop is given either as a PRectangle or, in the next overload, as four floats in
         * left, top, right, bottom order.
         */
        PResult updatePreferCropRectangle(final Context context, final PRectangle rectangle);

        PResult updatePreferCropRectangle(final Context context, final float l, final float t,
                                          final float r, final float b);

        PResult remove(final Context context);

    }
}
