/*
 * Gson data model for one layout element. Each field binds to the JSON key named in its
 * annotation, and the accessors only read or replace fields. An Asset can hold child Assets in its
 * assets list, so the structure is a tree. It also points to Source, Qr and Target objects for its
 * content, code and placement. Boxed fields stay null when their key is absent, while lineSpacing
 * is a primitive that falls back to 0. With a default Gson, null fields are left out when writing,
 * so unset keys vanish on a round trip.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Asset {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("instanceOf")
    @Expose
    private String instanceOf;
    @SerializedName("direction")
    @Expose
    private String direction;
    /**
     * Integer counts with no range check; both stay null if the JSON lacks them.
     */
    @SerializedName("columns")
    @Expose
    private Integer columns;
    @SerializedName("rows")
    @Expose
    private Integer rows;
    @SerializedName("source")
    @Expose
    private Source source;
    @SerializedName("qr")
    @Expose
    private Qr qr;
    @SerializedName("align")
    @Expose
    private String align;
    @SerializedName("target")
    @Expose
    private Target target;
    /**
     * Boxed flag, so an absent key (null) is distinct from an explicit false.
     */
    @SerializedName("disabled")
    @Expose
    private Boolean disabled;
    @SerializedName("lines")
    @Expose
    private Integer lines;
    @SerializedName("cyclable")
    @Expose
    private Boolean cyclable;
    @SerializedName("cycle")
    @Expose
    private Integer cycle;
    /**
     * Primitive float: a missing key, or a JSON null, leaves 0.0f instead of null, unlike every
     * other scalar field here.
     */
    @SerializedName("lineSpacing")
    @Expose
    private float lineSpacing;
    /**
     * Gson binds this field by its annotation, not by the getzIndex accessor name, so the
     * accessor's casing has no effect on parsing.
     */
    @SerializedName("zIndex")
    @Expose
    private Integer zIndex;
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * Child elements of the same type. Walking a layout therefore means recursing, and a leaf has
     * null here rather than an empty list.
     */
    @SerializedName("assets")
    @Expose
    private List<Asset> assets = null;
    /**
     * Stored as given; nothing in this class interprets the numbers.
     */
    @SerializedName("strategy")
    @Expose
    private List<Integer> strategy = null;
    /**
     * Boxed like disabled: null means the key was absent.
     */
    @SerializedName("unsafe")
    @Expose
    private Boolean unsafe;

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    /**
     * Returns null when the key was absent; unboxing that result into a boolean throws
     * NullPointerException.
     */
    public Boolean getCyclable() {
        return cyclable;
    }

    public void setCyclable(Boolean cyclable) {
        this.cyclable = cyclable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getCycle() {
        return cycle;
    }

    public void setCycle(Integer cycle) {
        this.cycle = cycle;
    }

    /**
     * Never null; 0.0f may mean either an explicit zero or a missing key.
     */
    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    /**
     * May be null; compare with Boolean.TRUE to avoid an unboxing exception.
     */
    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getLines() {
        return lines;
    }

    public void setLines(Integer lines) {
        this.lines = lines;
    }

    /**
     * The live list is returned, so changes by the caller alter this element's children.
     */
    public List<Asset> getAssets() {
        return assets;
    }

    public void setAssets(List<Asset> assets) {
        this.assets = assets;
    }

    public List<Integer> getStrategy() {
        return strategy;
    }

    public void setStrategy(List<Integer> strategy) {
        this.strategy = strategy;
    }

    /**
     * May return null; check before unboxing it into an int for sorting.
     */
    public Integer getzIndex() {
        return zIndex;
    }

    public void setzIndex(Integer zIndex) {
        this.zIndex = zIndex;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Qr getQr() {
        return qr;
    }

    public void setQr(Qr qr) {
        this.qr = qr;
    }

    public Boolean getUnsafe() {
        return unsafe;
    }

    public void setUnsafe(Boolean unsafe) {
        this.unsafe = unsafe;
    }

    public Integer getColumns() {
        return columns;
    }

    public void setColumns(Integer columns) {
        this.columns = columns;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public String getInstanceOf() {
        return instanceOf;
    }

    public void setInstanceOf(String instanceOf) {
        this.instanceOf = instanceOf;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
