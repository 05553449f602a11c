/*
 * Number readable as a float or an int, and convertible to pixel or factor form relative to a
 * reference pixel value.
 */
package com.dranoto.ixritra.layout;

public interface Value {
    public interface PixelValue extends Value {
    }

    public interface FactorValue extends Value {
    }

    float getValue();

    int getIntValue();

    PixelValue getPixelValue(PixelValue pixelValue);

    FactorValue getFactorValue(PixelValue pixelValue);
}
