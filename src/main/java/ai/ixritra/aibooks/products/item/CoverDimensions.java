package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Cover size in millimetres.
 */
public class CoverDimensions {
    @Expose
    @SerializedName("width")
    private Double width;
    @Expose
    @SerializedName("height")
    private Double height;
    /**
     * True when the cover is a single page with no spine.
     */
    @Expose
    @SerializedName("single")
    private boolean single;
    @Expose
    @SerializedName("bleed")
    private Bleed bleed;
    /**
     * Spine widths by page count, in ascending limits.
     */
    @Expose
    @SerializedName("spines")
    private List<Spine> spines;

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }

    public boolean getSingle() {
        return single;
    }

    public Bleed getBleed() {
        return bleed;
    }

    public List<Spine> getSpines() {
        return spines;
    }
}
