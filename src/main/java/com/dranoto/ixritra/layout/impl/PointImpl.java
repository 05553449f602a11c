/*
 * Holds a 2D point whose x and y are Values and converts it to pixel or factor coordinates against
 * a pixel size, using the width for x and the height for y. The PixelPoint and FactorPoint
 * subclasses return themselves from the matching conversion, so converting an already converted
 * point does no work. parse overwrites x and y from attributes of those names and fills the point
 * in place, leaving a coordinate unchanged when its attribute is absent.
 */
package com.dranoto.ixritra.layout.impl;

import com.dranoto.common.xml.Node;
import com.dranoto.ixritra.layout.Point;
import com.dranoto.ixritra.layout.Size;
import com.dranoto.ixritra.layout.Value;

public class PointImpl implements Point {

    private Value x = new ValueImpl.FactorValueImpl(0);
    private Value y;

    public PointImpl(Value x, Value y) {
        this.x = x;
        this.y = y;
    }

    public Value getX() {
        return x;
    }

    public PointImpl setX(Value x) {
        this.x = x;
        return this;
    }

    public Value getY() {
        return y;
    }

    public PointImpl setY(Value y) {
        this.y = y;
        return this;
    }

    @Override
    public Point.PixelPoint getPixelPoint(Size.PixelSize pixelSize) {
        // x is resolved against the width and y against the height, so a coordinate never uses the
        // other axis.
        return new PixelPointImpl(getX().getPixelValue(pixelSize.getWidth()),
                getY().getPixelValue(pixelSize.getHeight()));
    }

    @Override
    public Point.FactorPoint getFactorPoint(Size.PixelSize screenSize) {
        return new FactorPointImpl(getX().getFactorValue(screenSize.getWidth()),
                getY().getFactorValue(screenSize.getHeight()));
    }

    @Override
    public PointImpl parse(Node node) {
        for (String key : node.attributes.keySet()) {
            switch (key) {
            case "x":
                // ValueImpl.getValue turns the attribute string into a Value; which Value kind
                // comes back depends on that string.
                x = ValueImpl.getValue(node.attributes.get(key));
                break;
            case "y":
                y = ValueImpl.getValue(node.attributes.get(key));
                break;
            }
        }
        return this;
    }

    public static class PixelPointImpl extends PointImpl implements Point.PixelPoint {
        public PixelPointImpl(Value.PixelValue x, Value.PixelValue y) {
            super(x, y);
        }

        public PixelPointImpl(float x, float y) {
            super(new ValueImpl.PixelValueImpl(x), new ValueImpl.PixelValueImpl(y));
        }

        @Override
        public Point.PixelPoint getPixelPoint(Size.PixelSize pixelSize) {
            // Already in pixels, so the size is ignored and the same instance is returned.
            return this;
        }
    }

    public static class FactorPointImpl extends PointImpl implements Point.FactorPoint {
        public FactorPointImpl() {
            // Both coordinates take FactorValueImpl's no-argument default.
            super(new ValueImpl.FactorValueImpl(), new ValueImpl.FactorValueImpl());
        }

        public FactorPointImpl(Value.FactorValue x, Value.FactorValue y) {
            super(x, y);
        }

        public FactorPointImpl(float x, float y) {
            super(new ValueImpl.FactorValueImpl(x), new ValueImpl.FactorValueImpl(y));
        }

        @Override
        public Point.FactorPoint getFactorPoint(Size.PixelSize pixelSize) {
            return this;
        }
    }

    @Override
    public String toString() {
        return "PointImpl{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
