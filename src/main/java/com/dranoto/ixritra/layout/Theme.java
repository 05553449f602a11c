/*
 * Produces the Frame for a layout; LayoutEngineImpl passes a layout number as the load argument
 * and caches nothing beyond what it keeps itself.
 */
package com.dranoto.ixritra.layout;

import android.content.Context;

import com.dranoto.ixritra.Constants;
import com.dranoto.ixritra.layout.impl.ResourceTheme;
import com.dranoto.sdkbase.BuilderConfig;

public interface Theme {
    public static final BuilderConfig.Builder<Theme> RESOURCE_THEME_BUILDER = new BuilderConfig.Builder<Theme>(Constants.BUILDER_CONFIG, ResourceTheme.class, int[].class);

    Frame load(Context context, int layoutCount);
}
