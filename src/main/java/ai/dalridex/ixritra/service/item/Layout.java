/*
 * One cover part read from JSON: its type as text, a width and height, a background image path and
 * a list of patterns. The width and height are primitive ints and read as 0 when the JSON leaves
 * them out, while the path and the pattern list read as null.
 */
package ai.dalridex.ixritra.service.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * One part of a cover spread (back cover, spine or front cover) with its size and patterns.
 */
public class Layout {
    @SerializedName("layoutType")
    @Expose
    private String layoutType;
    @SerializedName("width")
    @Expose
    private int width;
    @SerializedName("height")
    @Expose
    private int height;
    @SerializedName("backgroundImagePath")
    @Expose
    private String backgroundImagePath;
    @SerializedName("layoutPatterns")
    @Expose
    private List<LayoutPattern> layoutPatterns;

    public String getLayoutType() {
        return layoutType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public List<LayoutPattern> getLayoutPatterns() {
        return layoutPatterns;
    }
}
