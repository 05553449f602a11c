package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface stands for a <b>page</b>, <b>spread</b> or <b>cover</b> in a <b>Photo Book</b> or a <b>Photo Print</b> sheet. It may contain elements configured to be rendered.
 *
 * @see ElementV2
 * @see Source
 * @see Rect
 */
public class SurfaceV2 extends ModelBase<SurfaceV2.Type> {

    /**
     * A separate enum from Surface.Type, so Surface.Type.PAGE does not equal SurfaceV2.Type.PAGE;
     * convert by name.
     */
    public enum Type {
        PAGE,
        SPREAD,
        COVER
    }

    public enum PageSide {
        LEFT,
        RIGHT
    }

    @Expose
    private String backgroundColor; //Page background color setting

    @Expose
    private Integer oriented; //page orientation

    private String surfaceIndex;

    /**
     * page side property: LEFT / RIGHT
     */
    private PageSide pageSide;

    private List<ElementV2> elements = new ArrayList<>();

    /**
     * by default set <b>SPREAD</b> type
     */
    public SurfaceV2() {
        // New surfaces are spreads; set PAGE or COVER explicitly.
        setType(Type.SPREAD);
    }

    public String getSurfaceIndex() {
        return surfaceIndex;
    }

    public void setSurfaceIndex(String surfaceIndex) {
        this.surfaceIndex = surfaceIndex;
    }

    public List<ElementV2> getElements() {
        return elements;
    }

    /**
     * Replaces the list object itself, so a caller still holding the old list no longer affects
     * this surface.
     */
    public void setElements(List<ElementV2> elements) {
        this.elements = elements;
    }

    public PageSide getPageSide() {
        return pageSide;
    }

    public void setPageSide(PageSide pageSide) {
        this.pageSide = pageSide;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public SurfaceV2 setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Integer getOriented() {
        return oriented;
    }

    public SurfaceV2 setOriented(Integer oriented) {
        this.oriented = oriented;
        return this;
    }
}
