package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface stands for a <b>page</b>, <b>spread</b> or <b>cover</b> in a <b>Photo Book</b> or a <b>Photo Print</b> sheet. It may contain elements configured to be rendered.
 *
 * @see Element
 * @see Source
 * @see Rect
 */
public class Surface extends ModelBase<Surface.Type> {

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

    /**
     * Kept as a string, so any index text is accepted as is.
     */
    private String surfaceIndex;

    /**
     * page side property: LEFT / RIGHT
     */
    private PageSide pageSide;

    private List<Element> elements = new ArrayList<>();

    /**
     * by default set <b>SPREAD</b> type
     */
    public Surface() {
        // New surfaces are spreads; set PAGE or COVER explicitly.
        setType(Type.SPREAD);
    }

    public String getSurfaceIndex() {
        return surfaceIndex;
    }

    public void setSurfaceIndex(String surfaceIndex) {
        this.surfaceIndex = surfaceIndex;
    }

    public List<Element> getElements() {
        return elements;
    }

    public void setElements(List<Element> elements) {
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

    public Surface setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Integer getOriented() {
        return oriented;
    }

    public Surface setOriented(Integer oriented) {
        this.oriented = oriented;
        return this;
    }
}
