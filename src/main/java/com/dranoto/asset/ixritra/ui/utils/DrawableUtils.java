/*
 * Loads a drawable resource on the shared AsyncTask thread pool, then sets it as the view's
 * background on the main thread in onPostExecute.
 */
package com.dranoto.asset.ixritra.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

public class DrawableUtils {
    public static void setBackgroundDrawable(Context context, int drawableRes, View view) {
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... voids) {
                try {
                    return context.getResources().getDrawable(drawableRes);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // onPostExecute still runs after a failure, so the view's background is set to
                    // null and any existing background is removed.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                // A null view is skipped, and the drawable is then discarded.
                if (view != null) {
                    view.setBackground(drawable);
                }

                super.onPostExecute(drawable);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
