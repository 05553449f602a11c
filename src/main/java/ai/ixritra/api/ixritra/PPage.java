/*
 * A single page of an ixritra: its index, its type and its page elements. PPageType records how
 * many page slots each type covers. The nested PEditor moves, retypes and refills the page, and
 * each of its calls takes a Context and returns a PResult.
 */
package ai.ixritra.api.ixritra;

import ai.ixritra.api.common.PBaseEditor;
import ai.ixritra.api.common.PResult;

import android.content.Context;

import java.util.List;

public interface PPage
{
    int getPageIndex();
    PPageType getPageType();
    List<? extends PPageElement> getPageElementList();

    /**
     * getPageSpread gives 1 for SINGLE, 2 for SPREAD and 1 for COVER, so a cover takes as many
     * slots as a single page.
     */
    @SuppressWarnings("WeakerAccess") enum PPageType {
        SINGLE(1)
        ,
        SPREAD(2)
        ,
        COVER(1);

        int pageSpread;

        PPageType(final int pageSpread) { this.pageSpread = pageSpread; }

        public int getPageSpread() { return pageSpread; }
    }

    PEditor editor();
    interface PEditor<Store, Parent> extends PBaseEditor<Store, Parent> {

        PResult updatePageIndex (final Context context, int newPageIndex);

        PResult removeAllPageElements(final Context context);

        PResult addMedia(final Context context, final List<String> mediaList);

        PResult addText(final Context context, final List<String> textList);

        PResult updatePageType (final Context context, PPageType pageType);

        /**
         * Neither of these takes an index, unlike updatePageIndex, which takes the new index
         * directly.
         */
        PResult updatePageIndexForwardByPageSpread  (final Context context);
        PResult updatePageIndexBackwardByPageSpread (final Context context);

        PResult removePageElement(final Context context, PPageElement p);
   }
}
