/*
 * Holds a single file path as an MvAsset; setFilePath returns the same object so calls can be
 * chained.
 */
package com.dranoto.internal.as.ai.api.common;

import com.dranoto.as.ai.api.common.MvAsset;

public class Asset implements MvAsset {
    private String filePath;

    public Asset(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public Asset setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }
}
