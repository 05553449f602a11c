/*
 * Layout of one page: the page id, an element layout list and the engine parameters. The nested
 * PEditor sets the id, element layouts, page theme and parameters.
 */
package ai.ixritra.api.layout;

import ai.ixritra.api.common.PBaseEditor;
import ai.ixritra.api.common.PResult;

import android.content.Context;

import java.util.List;

public interface PPageLayout
{
    long getPageId();

    List<? extends PPageElementLayout> getPageElementLayoutList();

    PLayoutEngineParameters getLayoutEngineParameters();


    interface PEditor<Store, Parent> extends PBaseEditor<Store, Parent>{

        PResult updatePageId(final Context context, long pageId);

        /**
         * Takes a List<PPageElementLayout>, while the getter returns List<? extends
         * PPageElementLayout>.
         */
        PResult updatePageElementLayout(
                final Context context, List<PPageElementLayout> pageElementLayoutList);

        PResult updatePageTheme(final Context context, String pageTheme);

        PResult updateLayoutEngineParameters(final Context context,
                                             PLayoutEngineParameters layoutEngineParameters);
    }
}
