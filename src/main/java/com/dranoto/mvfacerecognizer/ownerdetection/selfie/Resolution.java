package com.dranoto.mvfacerecognizer.ownerdetection.selfie;

import android.graphics.Bitmap;
import android.media.Image;

/**
 * Wrapper class to ease the use and the storage of resolutions
 */
public class Resolution {
    int width, height;


    public Resolution(int x, int y) {
        this.width = x;
        this.height = y;
    }

    /***
     * Returns the number of pixels
     */
    public int getNumberPixels() {
        // This is an int product, e.g. 4000*3000 = 12,000,000.
        return width * height;
    }

    /***
     * Returns the length of the diagonal
     */
    public double getDiagonal() {
        // The squares are summed in int before the square root, e.g. 1920x1080 gives sqrt(4852800)
        // ≈ 2202.9.
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Returns the resolution with width and height swapped
     */
    public Resolution reverse() {
        return new Resolution(this.height, this.width);
    }

    /**
     * Width and height must match exactly, so 1920x1080 is not equal to 1080x1920. Callers test
     * reverse() for the other orientation.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Resolution)) {
            return false;
        }
        Resolution Res = (Resolution) o;
        return Res.height == this.height && Res.width == this.width;
    }

    @Override
    public String toString() {
        return "Resolution : (" + this.width + "*" + this.height + ")";
    }

    public static void main(String[] args) {
        System.out.println(new Resolution(1080, 980));
    }

    /**
     * @return the image dimensions as a resolution instance
     */
    public static Resolution getImageDimension(Image image) {
        return new Resolution(image.getWidth(), image.getHeight());
    }

    /**
     * @return the image dimensions as a resolution instance
     */
    public static Resolution getImageDimension(Bitmap bitmap) {
        return new Resolution(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * compare to another resolution
     * returns -1 if  this < Res
     * 0 if the two resolutions are equal
     * 1 if this > Res
     *
     * @param Res other instance of resolution
     */
    public int compare(Resolution Res) {
        // Ordering uses only the diagonal, so 3x4 and 4x3 compare as 0 (both have diagonal 5) even
        // though equals() is false.
        return this.getDiagonal() < Res.getDiagonal() ? -1 :
                this.getDiagonal() == Res.getDiagonal() ? 0 : 1;
    }
}
