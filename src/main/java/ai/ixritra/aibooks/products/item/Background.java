/*
 * Gson fills source, color, width and height from the JSON, and no setters exist. Width and height
 * are primitive ints, so missing keys read as 0, while a missing source or color stays null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A background image or colour, with its size in pixels.
 */
public class Background {
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("color")
    private String color;
    @Expose
    @SerializedName("width")
    private int width;
    @Expose
    @SerializedName("height")
    private int height;

    public String getSource() {
        return source;
    }

    public String getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
