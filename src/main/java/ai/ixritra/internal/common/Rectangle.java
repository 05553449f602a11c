/*
 * Holds a rectangle as fractions of an image's width and height, read through PRectangle. The from
 * factory turns an OpenCV pixel rect into these fractions using the bitmap's size.
 */
package ai.ixritra.internal.common;

import ai.ixritra.api.common.PRectangle;

import android.graphics.Bitmap;

import org.opencv.core.Rect;

/**
 * Edges as fractions of an image, 0..1.
 */
public class Rectangle implements PRectangle {
    private float left;
    private float top;
    private float right;
    private float bottom;

    public Rectangle() {
    }

    public Rectangle(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The pixel rect as fractions of the bitmap it was found in.
     */
    public static Rectangle from(Rect rect, Bitmap bitmap) {
        // The sizes are kept as floats so the divisions below give fractions instead of integer
        // quotients that would drop to 0.
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Right and bottom are x plus width and y plus height; for example, a 100 by 50 rect at
        // 200, 100 in a 400 by 200 bitmap gives 0.5, 0.5, 0.75, 0.75.
        return new Rectangle(rect.x / width, rect.y / height, (rect.x + rect.width) / width, (rect.y + rect.height) / height);
    }

    @Override
    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    @Override
    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    @Override
    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    @Override
    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "Rectangle{" + left + ", " + top + ", " + right + ", " + bottom + '}';
    }
}
