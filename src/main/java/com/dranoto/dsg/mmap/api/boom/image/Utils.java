package com.dranoto.dsg.mmap.api.boom.image;

import android.graphics.RectF;

import com.dranoto.common.xml.Node;

/** Helpers for reading layout files. */
public class Utils {
    private Utils() {
    }

    /** A rectangle from the element's left, top, right and bottom attributes (0 when missing). */
    public static RectF createRectF(Node node) {
        return new RectF(node.getFloatAttribute("left", 0f), node.getFloatAttribute("top", 0f),
                node.getFloatAttribute("right", 0f), node.getFloatAttribute("bottom", 0f));
    }
}
