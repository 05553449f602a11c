package com.dranoto.v3.gps.model;

/**
 * <p> <b>Photo Book</b> or <b>Photo Print</b> sheet element configuration metadata (model) of the V3 prepress GPS system.
 *
 * @see SurfaceV2
 * @see ProductV2
 */
public class ElementV2 {

    /**
     * Unlike Element, nothing sets a default here: id, type and every other field stay null until
     * a setter is called.
     */
    private String id;
    private String type;
    private Source source;
    private Rect target;
    private Integer zIndex; //this field is used to adjust the z-order of element

    public String getId() {
        return id;
    }

    /**
     * Setters return this so an element can be built in one chained expression.
     */
    public ElementV2 setId(String id) {
        this.id = id;
        return this;
    }

    public Source getSource() {
        return source;
    }

    public ElementV2 setSource(Source source) {
        this.source = source;
        return this;
    }

    public Rect getTarget() {
        return target;
    }

    public ElementV2 setTarget(Rect target) {
        this.target = target;
        return this;
    }

    public String getType() {
        return type;
    }

    /**
     * Type is a plain string with no check against Element.Type, so any value is accepted.
     */
    public ElementV2 setType(String type) {
        this.type = type;
        return this;
    }

    public Integer getzIndex() {
        return zIndex;
    }

    public ElementV2 setzIndex(Integer zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
