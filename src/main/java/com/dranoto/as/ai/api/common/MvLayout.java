/*
 * One placed asset: the asset with its source and target rectangles.
 */
package com.dranoto.as.ai.api.common;

public interface MvLayout {
    MvAsset getAsset();

    MvRect getSourceRect();

    MvRect getTargetRect();
}
