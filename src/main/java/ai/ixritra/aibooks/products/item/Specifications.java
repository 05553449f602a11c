package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Print specifications of a product.
 */
public class Specifications {
    @Expose
    @SerializedName("rotatable")
    private boolean rotatable;
    /**
     * A product that is not printable goes straight to the cart.
     */
    @Expose
    @SerializedName("printable")
    private boolean printable;
    @Expose
    @SerializedName("layflat")
    private boolean layflat;
    /**
     * "left" or "right": the side the first page of a book starts on.
     */
    @Expose
    @SerializedName("start")
    private String start;
    @Expose
    @SerializedName("base")
    private Base base;
    @Expose
    @SerializedName("min")
    private Limit min;
    @Expose
    @SerializedName("max")
    private Limit max;
    @Expose
    @SerializedName("dimensions")
    private Dimensions dimensions;

    public boolean isRotatable() {
        return rotatable;
    }

    public boolean isPrintable() {
        return printable;
    }

    public boolean isLayflat() {
        return layflat;
    }

    public String getStart() {
        return start;
    }

    public Base getBase() {
        return base;
    }

    public Limit getMin() {
        return min;
    }

    public Limit getMax() {
        return max;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }
}
