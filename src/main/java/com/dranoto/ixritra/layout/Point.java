/*
 * Point parsed from an XML node whose coordinates are Values, convertible to pixel or factor form
 * against a pixel size.
 */
package com.dranoto.ixritra.layout;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.Parsable;

public interface Point extends Parsable {
    Point parse(Node node);

    interface PixelPoint extends Point {
    }

    interface FactorPoint extends Point {
    }

    Value getX();

    Value getY();

    PixelPoint getPixelPoint(Size.PixelSize pixelSize);

    FactorPoint getFactorPoint(Size.PixelSize pixelSize);
}
