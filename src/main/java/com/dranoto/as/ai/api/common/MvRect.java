/*
 * Rectangle given by four double edges: top, left, right and bottom.
 */
package com.dranoto.as.ai.api.common;

public interface MvRect {
    double getTop();

    double getLeft();

    double getRight();

    double getBottom();
}
