/*
 * Gson-mapped surface geometry: a float width and height, a background, a bleed, a single target
 * or a list of targets, and an integer "strategy" list. Plain accessors store and return each part
 * as is. Nothing here checks the sizes or reconciles the two target forms.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Surface {

    @Expose
    @SerializedName("background")
    private Background background;
    @Expose
    @SerializedName("bleed")
    private Bleed bleed;
    /**
     * Primitive floats read 0 when the key is missing, so a zero size cannot be told apart from an
     * absent one.
     */
    @Expose
    @SerializedName("width")
    private float width;
    @Expose
    @SerializedName("height")
    private float height;
    /**
     * Neither this list nor strategy below has an initial value, so both are null when their keys
     * are absent.
     */
    @Expose
    @SerializedName("targets")
    private List<Target> targets;
    @Expose
    @SerializedName("target")
    private Target target;

    @Expose
    @SerializedName("strategy")
    private List<Integer> strategy;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public List<Target> getTargets() {
        return targets;
    }

    public void setTargets(List<Target> targets) {
        this.targets = targets;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Bleed getBleed() {
        return bleed;
    }

    public void setBleed(Bleed bleed) {
        this.bleed = bleed;
    }

    public List<Integer> getStrategy() {
        return strategy;
    }

    public void setStrategy(List<Integer> strategy) {
        this.strategy = strategy;
    }
}
