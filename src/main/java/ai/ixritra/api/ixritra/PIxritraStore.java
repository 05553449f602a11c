/*
 * Store for ixritras, their pages and page elements. Every method takes an Android Context. An
 * ixritra is named by a long id, a page by an int index within that ixritra, and an element by a
 * long id within that page. Add methods return a long, and most update and remove methods return
 * void, so failures are not reported back through a PResult here.
 */
package ai.ixritra.api.ixritra;

import ai.ixritra.internal.common.Builder;
import ai.ixritra.internal.ixritra.IxritraStore;

import android.content.Context;

import java.util.List;

public interface PIxritraStore
{
    /**
     * Hands back IxritraStore.getInstance() instead of constructing a store.
     */
    Builder<PIxritraStore> BUILDER = new Builder<PIxritraStore>() {
        @Override
        public PIxritraStore create() {
            return IxritraStore.getInstance();
        }
    };

    /**
     * This overload filters by collection id, and the next one takes only the Context.
     */
    List<? extends PIxritra> getIxritraList(final Context context, final long collectionId);
    List<? extends PIxritra> getIxritraList(final Context context);

    PPage getPage(final Context context, final long ixritraId, final int pageIndex);

    /**
     * Takes a whole PIxritra, so its pages and elements are passed in one call rather than through
     * addPageElement.
     */
    long addIxritra(final Context context, final PIxritra ixritra);

    long addPageElement(final Context context, final long ixritraId, final int pageIndex, final PPageElement pageElement);

    void updateIxritraTitle(final Context context, final long ixritraId, final int titleId, final String title);

    /**
     * Here the collection id is a String and a page index is required, while
     * PIxritra.getCollectionId returns a long.
     */
    void updateIxritraCollectionId(final Context context, final long ixritraId, final int pageIndex, final String collectionId);

    /**
     * The page theme is passed as a plain String.
     */
    void updatePageTheme(final Context context, final long ixritraId, final int pageIndex, final String pageTheme);

    /**
     * Same parameters as updateIxritraTitle, but this one returns a long where that one returns
     * void.
     */
    long updateTitle(final Context context, final long ixritraId, final int titleId, final String title);

    void updatePageType(final Context context, final long ixritraId, final int pageIndex, final PPage.PPageType pageType);

    void updatePage(final Context context, final long ixritraId, final PPage page);

    void updatePageElementMedia(final Context context, final long ixritraId, final int pageIndex,
                                final long pageElementId, final String media);
    /**
     * The int order here is the value PPageElement.getOrder returns.
     */
    void updatePageElementOrder(final Context context, final long ixritraId, final int pageIndex,
                                final long pageElementId, final int order);

    void updatePageElementText(final Context context, final long ixritraId, final int pageIndex,
                               final long pageElementId, final String text);


    void updatePageElementEffect(final Context context, final long ixritraId, final int pageIndex,
                                 final long pageElementId, final PPageElement.PEffect effect);
    void updatePageElementFlip(final Context context, final long ixritraId, final int pageIndex,
                               final long pageElementId, final PPageElement.PFlip flip);
    void updatePageElementRotation(final Context context, final long ixritraId, final int pageIndex,
                                   final long pageElementId, final PPageElement.PRotation rotation);

    /**
     * The arguments come in the order left, top, right, bottom, the same edges PRectangle exposes.
     * Only the first three are declared final.
     */
    void updatePageElementPreferCropRectangle(
            final Context context, final long ixritraId, final int pageIndex,
            final long pageElementId, final float left, final float top, float right,
            float bottom);
    /**
     * The current index comes first and the target second, so moving page 5 to index 2 is
     * updatePageIndex(context, id, 5, 2). PIxritra.PEditor.movePageSpread takes the target first.
     */
    void updatePageIndex(final Context context, final long ixritraId, final int pageIndex,
                         final int newPageIndex);

    /**
     * Several pages are removed in one call, by a list of boxed Integer indexes.
     */
    void removePages(final Context context, final long ixritraId, final List<Integer> pageIndexList);

    /**
     * The element alone identifies what to remove, with no ixritra id or page index.
     */
    void removePageElement(final Context context, final PPageElement pElement);
}
