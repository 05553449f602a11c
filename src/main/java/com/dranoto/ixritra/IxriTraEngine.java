/*
 * Declares an engine with an init call and two queries taking parameter objects, one returning a
 * bitmap result and one a ViewGroup; instances are obtained through the shared BUILDER.
 */
package com.dranoto.ixritra;

import android.view.ViewGroup;

import com.dranoto.ixritra.impl.IxriTraEngineImpl;
import com.dranoto.sdkbase.BuilderConfig;

public interface IxriTraEngine {
    /**
     * Shared builder for engine instances, bound to Constants.BUILDER_CONFIG and
     * IxriTraEngineImpl.
     */
    BuilderConfig.Builder<IxriTraEngine> BUILDER = new BuilderConfig.Builder<>(Constants.BUILDER_CONFIG, IxriTraEngineImpl.class);

    void init(InitParams params);

    GetBitmapResult getBitmap(GetBitmapParams params);

    ViewGroup getViewGroup(GetViewGroupParams params);
}
