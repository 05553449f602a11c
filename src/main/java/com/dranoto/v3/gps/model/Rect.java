/*
 * Holds four edges and an origin as doubles plus two scale strings, each marked @Expose so that a
 * Gson honouring the annotation reads and writes all of them. The four-argument constructor leaves
 * the origin at 0 and both scale strings null.
 */
package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;

/**
 * Edges of a target area, a crop (fractions 0..1 of the image) or a bleed (pixels per side).
 */
public class Rect {
    @Expose
    private double left;
    @Expose
    private double top;
    @Expose
    private double right;
    @Expose
    private double bottom;
    @Expose
    private double originX;
    @Expose
    private double originY;
    @Expose
    private String scaleXBy;
    @Expose
    private String scaleYBy;

    public Rect() {
    }

    public Rect(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public double getOriginX() {
        return originX;
    }

    public void setOriginX(double originX) {
        this.originX = originX;
    }

    public double getOriginY() {
        return originY;
    }

    public void setOriginY(double originY) {
        this.originY = originY;
    }

    public String getScaleXBy() {
        return scaleXBy;
    }

    public void setScaleXBy(String scaleXBy) {
        this.scaleXBy = scaleXBy;
    }

    public String getScaleYBy() {
        return scaleYBy;
    }

    public void setScaleYBy(String scaleYBy) {
        this.scaleYBy = scaleYBy;
    }

    /**
     * Nothing orders the edges: a crop with left 0.1 and right 0.6 gives width 0.5, half the
     * image, while right 0.1 and left 0.6 gives -0.5.
     */
    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }
}
