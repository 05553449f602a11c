/*
 * Looks up the screen's display metrics through the given context's resources, for sizing code.
 */
package com.dranoto.dsg.mmap.api.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayMetricsUtil {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
