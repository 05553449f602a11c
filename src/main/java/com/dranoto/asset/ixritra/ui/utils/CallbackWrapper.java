/*
 * Builds one page-rect callback from any number of objects; when pages are created it passes the
 * same page list to each argument that implements that callback, in argument order.
 */
package com.dranoto.asset.ixritra.ui.utils;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.List;

public interface CallbackWrapper extends IxriTraUiEngine.OnPageRectCreateCallback {

    class Builder {

        public static CallbackWrapper build(Object... callbacks) {
            return new CallbackWrapper() {
                @Override
                public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pages) {
                    // Calling build((Object[]) null) leaves the array null, and the wrapper then
                    // does nothing.
                    if (callbacks != null) {
                        for (Object callback : callbacks) {
                            // Null entries and objects of other types fail this check and are
                            // skipped silently.
                            if (callback instanceof IxriTraUiEngine.OnPageRectCreateCallback) {
                                ((IxriTraUiEngine.OnPageRectCreateCallback) callback).onRectCreated(pages);
                            }
                        }
                    }
                }
            };
        }
    }
}
