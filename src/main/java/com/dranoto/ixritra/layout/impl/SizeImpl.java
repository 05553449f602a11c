/*
 * Holds a width and height as Values and resolves them to pixel or factor form against a parent
 * pixel size, width against width and height against height. FactorSizeImpl and PixelSizeImpl
 * narrow the getters by casting and skip the conversion when already in their own form. parse
 * overwrites width or height from attributes of those names and fills the object in place, which
 * RectImpl.parse relies on.
 */
package com.dranoto.ixritra.layout.impl;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.Parsable;
import com.dranoto.ixritra.layout.Size;
import com.dranoto.ixritra.layout.Value;

public class SizeImpl implements Size {
    private Value width = new ValueImpl.FactorValueImpl(1);
    private Value height;

    public SizeImpl(Value width, Value height) {
        this.width = width;
        this.height = height;
    }

    public Value getWidth() {
        return width;
    }

    public SizeImpl setWidth(Value width) {
        this.width = width;
        return this;
    }

    public Value getHeight() {
        return height;
    }

    public SizeImpl setHeight(Value height) {
        this.height = height;
        return this;
    }

    public Size.PixelSize getPixelSize(Size.PixelSize parentSize) {
        // Each dimension resolves only against its own parent dimension, so a factor width never
        // depends on the parent height.
        return new PixelSizeImpl(width.getPixelValue(parentSize.getWidth()),
                height.getPixelValue(parentSize.getHeight()));
    }

    public Size.FactorSize getFactorSize(Size.PixelSize parentPixelSize) {
        return new FactorSizeImpl(width.getFactorValue(parentPixelSize.getWidth()),
                height.getFactorValue(parentPixelSize.getHeight()));
    }

    public static class FactorSizeImpl extends SizeImpl implements Size.FactorSize {

        public FactorSizeImpl() {
            super(new ValueImpl.FactorValueImpl(1), new ValueImpl.FactorValueImpl(1));
        }

        public FactorSizeImpl(Value.FactorValue width, Value.FactorValue height) {
            super(width, height);
        }

        public FactorSizeImpl(float width, float height) {
            super(new ValueImpl.FactorValueImpl(width), new ValueImpl.FactorValueImpl(height));
        }

        @Override
        public Value.FactorValue getWidth() {
            // Relies on width still being a FactorValue, which the typed constructors ensure.
            return (Value.FactorValue) super.getWidth();
        }

        @Override
        public Value.FactorValue getHeight() {
            return (Value.FactorValue) super.getHeight();
        }


        @Override
        public Size.FactorSize getFactorSize(Size.PixelSize pixelSize) {
            // The instanceof check covers the case where parse has put a non-factor value in; then
            // it falls back to full conversion against pixelSize.
            if (super.getWidth() instanceof Value.FactorValue
                    && super.getHeight() instanceof Value.FactorValue) {
                return this;
            }
            return super.getFactorSize(pixelSize);
        }
    }

    public static class PixelSizeImpl extends SizeImpl implements Size.PixelSize  {

        public PixelSizeImpl(Value.PixelValue width, Value.PixelValue height) {
            super(width, height);
        }

        public PixelSizeImpl(float width, float height) {
            super(new ValueImpl.PixelValueImpl(width), new ValueImpl.PixelValueImpl(height));
        }

        /**
         * Relies on width being a PixelValue, which both constructors ensure.
         */
        public Value.PixelValue getWidth() {
            return (Value.PixelValue) super.getWidth();
        }

        public Value.PixelValue getHeight() {
            return (Value.PixelValue) super.getHeight();
        }

        @Override
        public Size.PixelSize getPixelSize(Size.PixelSize pixelSize) {
            // Already in pixels, so the parent size is ignored and the same instance is returned.
            return this;
        }
    }

    @Override
    public Parsable parse(Node node) {
        for (String key : node.attributes.keySet()) {
            switch (key) {
            case "width":
                width = ValueImpl.getValue(node.attributes.get(key));
                break;
            case "height":
                height = ValueImpl.getValue(node.attributes.get(key));
                break;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return "SizeImpl{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
