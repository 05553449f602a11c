/*
 * Requires each implementing view to expose an Android Context.
 */
package ai.dalridex.ixritra.utils.mvp;

import android.content.Context;

public interface BaseView {
    Context getContext();
}
