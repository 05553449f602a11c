/*
 * Mutable holder for a start progress value, with a setter that returns this for chaining.
 */
package com.dranoto.internal.as.api.common;

import com.dranoto.as.api.common.Engine;

public class StartProgress implements Engine.Start.Progress {

    private float progress;

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public StartProgress setProgress(float progress) {
        this.progress = progress;
        return this;
    }
}
