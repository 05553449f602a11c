/*
 * Represents a layout length either as an absolute pixel count or as a factor of a parent pixel
 * length, and converts between the two against a given parent. getValue(String) turns text into
 * the matching subclass.
 */
package com.dranoto.ixritra.layout.impl;

import com.dranoto.ixritra.layout.Value;

public abstract class ValueImpl implements Value {
    private float value;
    private ValueType type;

    public ValueImpl(float value, ValueType type) {
        this.value = value;
        this.type = type;
    }

    public float getValue() {
        return value;
    }

    /**
     * Truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
     */
    public int getIntValue() {
        return (int) value;
    }

    /**
     * A case-insensitive "px" suffix selects a pixel value with the last two characters stripped,
     * so "120PX" gives 120 pixels. Any other text is parsed as a factor, such as "0.5", and a
     * non-numeric body throws NumberFormatException.
     */
    public static Value getValue(String value) {
        if (value.toLowerCase().endsWith("px")) {
            return new PixelValueImpl(value);
        }
        return new FactorValueImpl(value);
    }

    @Override
    public String toString() {
        return "ValueImpl{" +
                "value=" + value +
                ", type=" + type +
                '}';
    }

    public static class PixelValueImpl extends ValueImpl implements PixelValue {
        public PixelValueImpl() {
            super(0, ValueType.PIXEL);
        }

        public PixelValueImpl(String value) {
            super(Float.valueOf(value.substring(0, value.length() - 2)), ValueType.PIXEL);
        }

        public PixelValueImpl(float value) {
            super(value, ValueType.PIXEL);
        }

        @Override
        public FactorValue getFactorValue(PixelValue parentPixelValue) {
            // With a parent of 480, a value of 120 px becomes a factor of 0.25. A parent of 0
            // yields Infinity or NaN, because float division does not throw.
            return new FactorValueImpl(getValue() / parentPixelValue.getValue());
        }

        @Override
        public PixelValue getPixelValue(PixelValue parentPixelValue) {
            return this;
        }
    }

    public static class FactorValueImpl extends ValueImpl implements FactorValue {
        public FactorValueImpl() {
            super(0, ValueType.FACTOR);
        }

        public FactorValueImpl(String value) {
            super(Float.valueOf(value), ValueType.FACTOR);
        }

        public FactorValueImpl(float value) {
            super(value, ValueType.FACTOR);
        }

        @Override
        public PixelValue getPixelValue(PixelValue parentPixelValue) {
            // A factor of 0.5 with a parent of 800 px gives 400 px.
            return new PixelValueImpl(getValue() * parentPixelValue.getValue());
        }

        @Override
        public FactorValue getFactorValue(PixelValue parentPixelValue) {
            return this;
        }
    }
}
