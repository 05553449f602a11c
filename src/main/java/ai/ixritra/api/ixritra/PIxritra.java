/*
 * Read access to a generated ixritra: its id, collection id, pages and cover page, titles,
 * repeating page elements, page and photo counts, cover candidates, and the engine parameters used
 * to make it. Changes go through the nested PEditor, which gets its store and parent from
 * PBaseEditor. Each editor call takes a Context and returns a PResult.
 */
package ai.ixritra.api.ixritra;

import ai.ixritra.api.common.PBaseEditor;
import ai.ixritra.api.common.PResult;

import android.content.Context;

import java.util.List;

public interface PIxritra{

    long getId();
    long getCollectionId();

    PPage getPage(int index);
    PPage getCoverPage();
    /**
     * Titles are read by index here but written through the editor with a titleId.
     */
    String getTitle(final int index);

    List<? extends PPage> getPageList();
    List<? extends PPageElement> getRepeatPageElementList();
    PIxritraEngineParameters getIxritraEngineParameters();

    int getNumberOfPages();
    int getNumberOfSelectedPhotos();

    List<String> getCoverPhotoCandidateList();

    /**
     * Returns the raw PEditor type, so its Store and Parent type arguments are left unchecked.
     */
    PEditor editor();

    interface PEditor<Store, Parent> extends PBaseEditor<Store, Parent>{

        PResult updateCoverPage(final Context context, PPage coverPage);

        PResult updateCollectionId(final Context context, final long collectionId);
        PResult updateTitle(final Context context, final int titleId, final String string);

        PResult addRepeatText(final Context context, final String text);
        PResult addRepeatFormula(final Context context, final String formula);
        PResult addRepeatMedia(final Context context, final String media);
        /**
         * The destination index comes first and the source index second, so moving spread 3 to
         * position 0 is movePageSpread(context, 0, 3).
         */
        PResult movePageSpread(final Context context, final int toPageIndex,
                               final int fromPageIndex);

        PResult removePageSpread(final Context context, final int index);
        /**
         * PResult defines RESULT_FAILED_REMOVE_PAGESPREAD (-7) and RESULT_FAILED_INSERT_PAGESPREAD
         * (-8), which are named for this call and removePageSpread.
         */
        PResult insertPageSpread(final Context context, final int index,
                                 final List<String> mediaList);
    }

    /**
     * Reports the outcome of a check over the whole ixritra as a PResult.
     */
    PResult validate();
}
