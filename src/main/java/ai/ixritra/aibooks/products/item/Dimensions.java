package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Sizes in millimetres of the pages (surfaces) and of the cover.
 */
public class Dimensions {
    @Expose
    @SerializedName("surfaces")
    private List<Surface> surfaces;
    @Expose
    @SerializedName("cover")
    private CoverDimensions cover;

    public List<Surface> getSurfaces() {
        return surfaces;
    }

    public CoverDimensions getCover() {
        return cover;
    }
}
