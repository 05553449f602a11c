/*
 * Rectangle parsed from an XML node and convertible to pixel or factor form against a pixel size;
 * the pixel form also yields an Android Rect.
 */
package com.dranoto.ixritra.layout;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.Parsable;

public interface Rect extends Parsable {
    Rect parse(Node node);

    interface PixelRect extends Rect {
        android.graphics.Rect getAosRect();
    }

    interface FactorRect extends Rect {
    }

    interface RectCS extends Rect {
    }


    interface RectLTRB {
    }

    PixelRect getPixelRect(Size.PixelSize pixelSize);

    FactorRect getFactorRect(Size.PixelSize pixelSize);
}
