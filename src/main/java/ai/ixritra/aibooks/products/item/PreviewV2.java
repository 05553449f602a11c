/*
 * Gson fills a preview description from the JSON: a source and type, asset files, TargetV2
 * targets, sizes, a rotation, a shadow flag, and portrait and landscape variants. There are no
 * setters, so these values stay as parsed.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Preview of a product drawn from a background and the photo targets.
 */
public class PreviewV2 {
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("assets")
    private List<PreviewAsset> assets;
    @Expose
    @SerializedName("targets")
    private List<TargetV2> targets;
    /**
     * width, height and diameter are boxed Doubles, so each is null rather than 0 when absent.
     */
    @Expose
    @SerializedName("width")
    private Double width;
    @Expose
    @SerializedName("height")
    private Double height;
    @Expose
    @SerializedName("diameter")
    private Double diameter;
    /**
     * This is a primitive float, so a missing rotate reads as 0.
     */
    @Expose
    @SerializedName("rotate")
    private float rotate;
    /**
     * Defaults to true. Gson builds PreviewV2 through its no-argument constructor, so the
     * initializer holds when the key is missing, and only an explicit false turns shadows off.
     */
    @Expose
    @SerializedName("addShadows")
    private boolean addShadows = true;
    @Expose
    @SerializedName("portrait")
    private PreviewOrientation portrait;
    @Expose
    @SerializedName("landscape")
    private PreviewOrientation landscape;
    @Expose
    @SerializedName("defaultOrientation")
    private String defaultOrientation;

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public List<PreviewAsset> getAssets() {
        return assets;
    }

    public List<TargetV2> getTargets() {
        return targets;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }

    public Double getDiameter() {
        return diameter;
    }

    public float getRotate() {
        return rotate;
    }

    public boolean isAddShadows() {
        return addShadows;
    }

    public PreviewOrientation getPortrait() {
        return portrait;
    }

    public PreviewOrientation getLandscape() {
        return landscape;
    }

    public String getDefaultOrientation() {
        return defaultOrientation;
    }
}
