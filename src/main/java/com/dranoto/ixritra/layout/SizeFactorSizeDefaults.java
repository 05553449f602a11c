/*
 * Static helpers that return a factor size's width and height as the plain Value type.
 */
package com.dranoto.ixritra.layout;

public final class SizeFactorSizeDefaults {
    public static Value getWidthDefault(Size.FactorSize factorSize) {
        return factorSize.getWidth();
    }

    public static Value getHeightDefault(Size.FactorSize factorSize) {
        return factorSize.getHeight();
    }
}
