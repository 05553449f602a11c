/*
 * Static helpers that return a pixel size's width and height as the plain Value type.
 */
package com.dranoto.ixritra.layout;

public final class SizePixelSizeDefaults {
    public static Value getWidthDefault(Size.PixelSize factorSize) {
        return factorSize.getWidth();
    }

    public static Value getHeightDefault(Size.PixelSize factorSize) {
        return factorSize.getHeight();
    }
}
