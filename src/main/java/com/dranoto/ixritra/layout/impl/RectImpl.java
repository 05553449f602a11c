/*
 * Describes a rectangle in two forms, by left-top and right-bottom corners or by centre and size,
 * and resolves either into factor or pixel form against a pixel size. RectImpl.parse picks the
 * form from the child nodes: corner nodes build a corner rect, centre or size nodes build a centre
 * rect, and the corner form wins when both appear; with neither, a default corner rect from factor
 * 0,0 to 1,1 is returned. The final Pixel and Factor subclasses return themselves from their own
 * conversion, and the pixel variants can produce an android.graphics.Rect.
 */
package com.dranoto.ixritra.layout.impl;

import com.dranoto.common.xml.Node;
import com.dranoto.ixritra.layout.Point;
import com.dranoto.ixritra.layout.Rect;
import com.dranoto.ixritra.layout.Size;

public abstract class RectImpl implements Rect {

    private static final String TAG = RectImpl.class.getName();

    public static class RectLTRBImpl extends RectImpl implements RectLTRB {
        /**
         * parse fills these default FactorPointImpl objects in place, so a missing attribute keeps
         * the factor 0,0 or 1,1 default.
         */
        private Point leftTop = new PointImpl.FactorPointImpl(0, 0);
        private Point rightBottom = new PointImpl.FactorPointImpl(1, 1);

        public RectLTRBImpl() {

        }

        public RectLTRBImpl(Point leftTop, Point rightBottom) {
            this.leftTop = leftTop;
            this.rightBottom = rightBottom;
        }


        public Point getLeftTop() {
            return leftTop;
        }

        public RectLTRBImpl setLeftTop(PointImpl leftTop) {
            this.leftTop = leftTop;
            return this;
        }

        public Point getRightBottom() {
            return rightBottom;
        }

        @Override
        public FactorRect getFactorRect(Size.PixelSize pixelSize) {
            // Each corner converts on its own, so a rect may mix pixel and factor corners in its
            // input.
            return new FactorRectLTRBImpl(getLeftTop().getFactorPoint(pixelSize),
                    getRightBottom().getFactorPoint(pixelSize));
        }

        @Override
        public Rect.PixelRect getPixelRect(Size.PixelSize pixelSize) {
            return new PixelRectLTRBImpl(getLeftTop().getPixelPoint(pixelSize),
                    getRightBottom().getPixelPoint(pixelSize));
        }

        @Override
        public String toString() {
            return "RectLTRBImpl{" +
                    "leftTop=" + leftTop +
                    ", bottomRight=" + rightBottom +
                    '}';
        }
    }

    public static class RectCSImpl extends RectImpl implements RectCS {
        /**
         * parse fills these defaults in place, so centre factor 0.5,0.5 and FactorSizeImpl's 1,1
         * remain wherever attributes are absent.
         */
        private Point center = new PointImpl.FactorPointImpl(0.5f, 0.5f);
        private Size size = new SizeImpl.FactorSizeImpl();

        /**
         * Only code inside RectImpl can call these directly; other code gets centre rects from
         * parse or the public subclasses.
         */
        private RectCSImpl() {
        }

        private RectCSImpl(Point center, Size size) {
            this.center = center;
            this.size = size;
        }

        public Point getCenter() {
            return center;
        }

        public RectCSImpl setCenter(Point center) {
            this.center = center;
            return this;
        }

        public Size getSize() {
            return size;
        }

        public RectCSImpl setSize(Size size) {
            this.size = size;
            return this;
        }

        @Override
        public Rect.FactorRect getFactorRect(Size.PixelSize pixelSize) {
            return new FactorRectCSImpl(getCenter().getFactorPoint(pixelSize), getSize().getFactorSize(pixelSize));
        }

        @Override
        public Rect.PixelRect getPixelRect(Size.PixelSize pixelSize) {
            // The size is resolved against the same parent size as the centre, not relative to the
            // centre point.
            return new PixelRectCSImpl(getCenter().getPixelPoint(pixelSize), getSize().getPixelSize(pixelSize));
        }

        @Override
        public String toString() {
            return "RectCSImpl{" +
                    "center=" + center +
                    ", size=" + size +
                    '}';
        }
    }

    @Override
    public Rect parse(Node node) {
        // The switch has no cases, so attributes on the rect node are ignored.
        for (String key : node.attributes.keySet()) {
            switch (key) {
            }
        }
        // Both forms are created lazily on their first matching child, so a repeated child parses
        // into the same point or size and later attribute values overwrite earlier ones.
        RectLTRBImpl rectLTRB = null;
        RectCSImpl rectCS = null;
        for (Node child : node.childNodes) {
            switch (child.name) {
            case "leftTop":
                if (rectLTRB == null)
                    rectLTRB = new RectLTRBImpl();
                // The return value of parse is ignored; this depends on PointImpl.parse filling
                // the existing point.
                rectLTRB.getLeftTop().parse(child);
                break;
            case "rightBottom":
                if (rectLTRB == null)
                    rectLTRB = new RectLTRBImpl();
                rectLTRB.getRightBottom().parse(child);
                break;
            case "center":
                if (rectCS == null)
                    rectCS = new RectCSImpl();
                rectCS.getCenter().parse(child);
                break;
            case "size":
                if (rectCS == null)
                    rectCS = new RectCSImpl();
                // getSize() here is a SizeImpl, whose parse fills it in place and whose Parsable
                // return value is not needed.
                rectCS.getSize().parse(child);
                break;
            }
        }
        // Example: with both leftTop and center children, the corner rect is returned and the
        // centre data is dropped.
        if (rectLTRB != null)
            return rectLTRB;
        else if (rectCS != null)
            return rectCS;
        // With no recognised child, the fallback is the corner default from factor 0,0 to 1,1, not
        // the centre default that FrameImpl starts with.
        return new RectLTRBImpl();
    }

    public static final class FactorRectLTRBImpl extends RectLTRBImpl implements FactorRect {
        public FactorRectLTRBImpl() {
            super(new PointImpl.FactorPointImpl(0, 0), new PointImpl.FactorPointImpl(1, 1));
        }

        public FactorRectLTRBImpl(Point.FactorPoint leftTop, Point.FactorPoint rightBottom) {
            super(leftTop, rightBottom);
        }

        public FactorRectLTRBImpl(float left, float top, float right, float bottom) {
            super(new PointImpl.FactorPointImpl(left, top), new PointImpl.FactorPointImpl(right, bottom));
        }

        @Override
        public Rect.FactorRect getFactorRect(Size.PixelSize pixelSize) {
            return this;
        }

        @Override
        public Rect.PixelRect getPixelRect(Size.PixelSize pixelSize) {
            // The corners are scaled against the given size each time, so one factor rect yields
            // different pixel rects for different sizes.
            return new PixelRectLTRBImpl(getLeftTop().getPixelPoint(pixelSize),
                    getRightBottom().getPixelPoint(pixelSize));
        }
    }

    public static final class PixelRectLTRBImpl extends RectLTRBImpl implements Rect.PixelRect {

        public PixelRectLTRBImpl(Point.PixelPoint leftTop, Point.PixelPoint rightBottom) {
            super(leftTop, rightBottom);
        }

        @Override
        public android.graphics.Rect getAosRect() {
            // Corner coordinates map straight to left, top, right and bottom with no reordering.
            return new android.graphics.Rect(getLeftTop().getX().getIntValue(), getLeftTop().getY().getIntValue(),
                    getRightBottom().getX().getIntValue(), getRightBottom().getY().getIntValue());
        }

        @Override
        public PixelRect getPixelRect(Size.PixelSize pixelSize) {
            return this;
        }
    }

    public static final class PixelRectCSImpl extends RectCSImpl implements PixelRect {

        public PixelRectCSImpl(Point.PixelPoint center, Size.PixelSize size) {
            super(center, size);
        }

        @Override
        public android.graphics.Rect getAosRect() {
            // Edges are the centre minus and plus half the size, each cast to int, which truncates
            // toward zero. Example: centre 100,50 and size 31x20 give w 15.5 and h 10, so left
            // (int)84.5 is 84, top 40, right (int)115.5 is 115 and bottom 60.
            float x0 = getCenter().getX().getValue();
            float y0 = getCenter().getY().getValue();
            float width = getSize().getWidth().getValue();
            float height = getSize().getHeight().getValue();

            float w = width / 2;
            float h = height / 2;
            return new android.graphics.Rect((int) (x0 - w), (int) (y0 - h), (int) (x0 + w), (int) (y0 + h));
        }

        @Override
        public PixelRect getPixelRect(Size.PixelSize pixelSize) {
            return this;
        }

    }

    public static final class FactorRectCSImpl extends RectCSImpl implements FactorRect {
        public FactorRectCSImpl() {
            // Passes the same centre 0.5,0.5 and size 1,1 that RectCSImpl's fields default to.
            super(new PointImpl.FactorPointImpl(0.5f, 0.5f), new SizeImpl.FactorSizeImpl());
        }

        public FactorRectCSImpl(Point.FactorPoint center, Size.FactorSize size) {
            super(center, size);
        }

        @Override
        public FactorRect getFactorRect(Size.PixelSize pixelSize) {
            // Returns itself, since the typed constructor accepts only a factor point and a factor
            // size.
            return this;
        }

    }

}
