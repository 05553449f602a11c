/*
 * Gson-mapped overlay description holding a source string, a TargetV2 placement and an optional
 * nested OverlayV2 under "rotated"; the accessors store and return these unchanged.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OverlayV2 {
    /**
     * Has the same type as its owner, so JSON can nest overlays to any depth; the chain ends where
     * the key is missing and this field stays null.
     */
    @Expose
    @SerializedName("rotated")
    private OverlayV2 rotated;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("target")
    private TargetV2 target;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public TargetV2 getTarget() {
        return target;
    }

    public void setTarget(TargetV2 target) {
        this.target = target;
    }

    public OverlayV2 getRotated() {
        return rotated;
    }

    public void setRotated(OverlayV2 rotated) {
        this.rotated = rotated;
    }
}
