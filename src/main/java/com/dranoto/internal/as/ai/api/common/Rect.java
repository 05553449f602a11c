/*
 * Exposes a database page rectangle as an MvRect. Nothing is copied at construction, and each edge
 * is read from the wrapped object on every call.
 */
package com.dranoto.internal.as.ai.api.common;

import com.dranoto.as.ai.api.common.MvRect;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class Rect implements MvRect {
    CollectionMediaDescriptorDatabase.Page.Rect rect;

    public Rect(CollectionMediaDescriptorDatabase.Page.Rect rect) {
        this.rect = rect;
    }

    @Override
    public double getLeft() {
        return rect.getLeft();
    }

    @Override
    public double getTop() {
        return rect.getTop();
    }

    @Override
    public double getRight() {
        return rect.getRight();
    }

    @Override
    public double getBottom() {
        return rect.getBottom();
    }
}
