package com.dranoto.modelviewer.engine.model;

/**
 * Eye position, look-at point and up vector of the view matrix. The changed flag tells the
 * renderer to rebuild its view matrix.
 */
public class Camera {
    public float xPos, yPos, zPos;
    public float xView, yView, zView;
    public float xUp, yUp, zUp;

    private boolean changed;

    public void setDefault(float xPos, float yPos, float zPos,
                           float xView, float yView, float zView,
                           float xUp, float yUp, float zUp) {
        this.xPos = xPos;
        this.yPos = yPos;
        this.zPos = zPos;
        this.xView = xView;
        this.yView = yView;
        this.zView = zView;
        this.xUp = xUp;
        this.yUp = yUp;
        this.zUp = zUp;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean hasChanged() {
        return changed;
    }
}
