package com.dranoto.v3.gps.model;

/**
 * <p> <b>Photo Book</b> or <b>Photo Print</b> sheet element configuration metadata (model) of the V3 prepress GPS system.
 *
 * @see Surface
 * @see Product
 */
public class Element extends ModelBase<Element.Type> {

    public enum Type {
        IMAGE,
        EXTRA,
        UNSAFE
    }

    private Source source;
    private Rect target;
    private Integer zIndex; //this field is used to adjust the z-order of element

    /**
     * New elements start as IMAGE; call setType afterwards to make one EXTRA or UNSAFE.
     */
    public Element() {
        setType(Type.IMAGE);
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Rect getTarget() {
        return target;
    }

    public void setTarget(Rect target) {
        this.target = target;
    }

    /**
     * Boxed, so null means no z-order was set; unboxing it into an int throws.
     */
    public Integer getzIndex() {
        return zIndex;
    }

    public void setzIndex(Integer zIndex) {
        this.zIndex = zIndex;
    }
}
