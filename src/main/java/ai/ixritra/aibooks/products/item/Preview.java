/*
 * Gson-mapped description of an item preview. It holds a type and source, an optional width,
 * height or diameter, and a rotation. It also holds a shadow flag, a list of assets, and a
 * placement given as one Target or a list of Targets. Separate portrait and landscape variants sit
 * beside a defaultOrientation string. The class has no logic: accessors store and return values
 * unchanged, and nothing here picks between the single and list placements or between the
 * orientations.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Preview {

    /**
     * Initial field values survive parsing because Gson calls the implicit no-argument
     * constructor, so a missing key leaves shadows switched on.
     */
    @Expose
    @SerializedName("addShadows")
    private boolean addShadows = true;
    @Expose
    @SerializedName("assets")
    private List<PreviewAsset> assets = null;
    /**
     * Boxed Double and Integer sizes stay null when absent, which lets callers tell a missing
     * dimension from zero. The primitive rotate field below cannot do this and reads 0 instead.
     */
    @Expose
    @SerializedName("height")
    private Double height;
    @Expose
    @SerializedName("source")
    private String source;
    /**
     * "target" and "targets" are mapped independently: either, both or neither may be present, and
     * nothing here keeps them consistent.
     */
    @Expose
    @SerializedName("target")
    private Target target;
    @Expose
    @SerializedName("targets")
    private List<Target> targets = null;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("width")
    private Double width;
    @Expose
    @SerializedName("diameter")
    private Integer diameter;

    @Expose
    @SerializedName("rotate")
    private float rotate;

    @Expose
    @SerializedName("portrait")
    private PreviewOrientation portrait;

    @Expose
    @SerializedName("landscape")
    private PreviewOrientation landscape;

    /**
     * Reads "landscape" when the JSON omits the key; an explicit JSON null still replaces it with
     * null.
     */
    @Expose
    @SerializedName("defaultOrientation")
    private String defaultOrientation = "landscape";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAddShadows() {
        return addShadows;
    }

    public void setAddShadows(boolean addShadows) {
        this.addShadows = addShadows;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public List<Target> getTargets() {
        return targets;
    }

    public void setTargets(List<Target> targets) {
        this.targets = targets;
    }

    public Integer getDiameter() {
        return diameter;
    }

    public void setDiameter(Integer diameter) {
        this.diameter = diameter;
    }

    public List<PreviewAsset> getAssets() {
        return assets;
    }

    public void setAssets(List<PreviewAsset> assets) {
        this.assets = assets;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public PreviewOrientation getPortrait() {
        return portrait;
    }

    public void setPortrait(PreviewOrientation portrait) {
        this.portrait = portrait;
    }

    public PreviewOrientation getLandscape() {
        return landscape;
    }

    public void setLandscape(PreviewOrientation landscape) {
        this.landscape = landscape;
    }

    public String getDefaultOrientation() {
        return defaultOrientation;
    }

    public void setDefaultOrientation(String defaultOrientation) {
        this.defaultOrientation = defaultOrientation;
    }
}
