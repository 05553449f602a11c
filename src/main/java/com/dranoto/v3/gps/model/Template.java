/*
 * Sizes one print area: a width and height plus a bleed margin, with an optional background and
 * background color. The preview getters derive the area inside the bleed. They therefore need
 * bleed set first, through the three-argument constructor or setBleed.
 */
package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;

/**
 * <p> <b>Photo Book</b> or <b>Photo Print</b> sheet template metadata (model) of the V3 prepress GPS system.
 *
 */
public class Template {
    @Expose
    private String backgroundColor;
    @Expose
    private String background;
    @Expose
    private int width;
    @Expose
    private int height;
    @Expose
    private Rect bleed;

    /**
     * Width and height stay 0 and bleed stays null until the setters fill them.
     */
    public Template(){}

    public Template(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Template(int width, int height, Rect bleed) {
        this.width = width;
        this.height = height;
        this.bleed = bleed;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Example: width 5035 with a bleed of 13 on the left and 13 on the right gives 5009. The (int)
     * cast truncates any fraction, and a null bleed throws NullPointerException.
     */
    public int getPreviewWidth() {
        return (int) (width - bleed.getLeft() - bleed.getRight());
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Works like getPreviewWidth but subtracts the top and bottom bleed: 2555 - 13 - 13 = 2529.
     */
    public int getPreviewHeight() {
        return (int) (height - bleed.getTop() - bleed.getBottom());
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Rect getBleed() {
        return bleed;
    }

    public Template setBleed(Rect bleed) {
        this.bleed = bleed;
        return this;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public Template setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
