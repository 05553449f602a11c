/*
 * Width and height as Values; the pixel and factor subtypes narrow both, and each conversion takes
 * a reference pixel size.
 */
package com.dranoto.ixritra.layout;

import com.dranoto.common.xml.Parsable;

public interface Size extends Parsable {

    public interface PixelSize extends Size {
        Value.PixelValue getWidth();

        Value.PixelValue getHeight();
    }

    public interface FactorSize extends Size {
        Value.FactorValue getWidth();

        Value.FactorValue getHeight();
    }

    Value getWidth();

    Value getHeight();

    PixelSize getPixelSize(PixelSize pixelSize);

    FactorSize getFactorSize(PixelSize pixelSize);
}
