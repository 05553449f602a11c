/*
 * Layout for one ixritra: its own id, the ixritra id, a theme id and one layout per page. Its
 * editor changes only the theme.
 */
package ai.ixritra.api.layout;

import ai.ixritra.api.common.PBaseEditor;
import ai.ixritra.api.common.PResult;

import android.content.Context;

import java.util.List;

public interface PIxritraLayout
{
    long getId();
    long getIxritraId();

    String getThemeId();

    List<? extends PPageLayout> getPageLayoutList();

    PEditor editor();

    interface PEditor<Store, Parent> extends PBaseEditor<Store, Parent>{

        PResult updateTheme(final Context context, String themeId);
    }
}
