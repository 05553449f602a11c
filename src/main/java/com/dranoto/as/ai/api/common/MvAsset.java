/*
 * Asset handle that exposes a file path. BUILDER returns a new Asset constructed with null, and
 * setFilePath returns the concrete Asset so a path can be set right after creation.
 */
package com.dranoto.as.ai.api.common;

import com.dranoto.as.api.common.Builder;
import com.dranoto.internal.as.ai.api.common.Asset;

public interface MvAsset {
    Builder<MvAsset> BUILDER = new Builder<MvAsset>() {

        @Override
        public MvAsset create() {
            return new Asset(null);
        }
    };

    String getFilePath();

    Asset setFilePath(String filePath);
}
