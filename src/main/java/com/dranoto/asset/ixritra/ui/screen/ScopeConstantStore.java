/*
 * Holds a single boolean switch, false until set, whose setter returns the same instance so calls
 * can be chained.
 */
package com.dranoto.asset.ixritra.ui.screen;

public class ScopeConstantStore {
    private boolean enableSwipeCover = false;

    public boolean isEnableSwipeCover() {
        return enableSwipeCover;
    }

    public ScopeConstantStore setEnableSwipeCover(boolean enableSwipeCover) {
        this.enableSwipeCover = enableSwipeCover;
        return this;
    }
}
