/*
 * Holds one entry of spine data read from JSON: a width as a double and the page bounds as ints.
 * It has getters only, so the parsed values are not changed after reading.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Spine width in millimetres for books of lowerLimit to upperLimit pages.
 */
public class Spine {
    /**
     * The width reads as 0.0 when the JSON has no width key.
     */
    @Expose
    @SerializedName("width")
    private double width;
    @Expose
    @SerializedName("lowerLimit")
    private int lowerLimit;
    @Expose
    @SerializedName("upperLimit")
    private int upperLimit;

    public double getWidth() {
        return width;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }
}
