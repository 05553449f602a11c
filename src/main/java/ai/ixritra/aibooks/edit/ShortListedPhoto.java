package ai.ixritra.aibooks.edit;

import android.graphics.RectF;

import com.dranoto.v3.effect.MvEffects;

import java.util.Objects;

/**
 * One photo in the editor's shortlisted bottom bar; keeps the edits it had when it last held a
 * page, so they come back when it is placed again.
 */
public class ShortListedPhoto {

    private String path;
    private boolean selected;
    /**
     * Null until the photo has held a page; the editor then computes a crop for it.
     */
    private RectF cropRect;
    private boolean flip;
    private float rotation;
    private boolean portrait;
    private String filterName = MvEffects.Type.NONE.getName();
    private int borderColor = 0;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public RectF getCropRect() {
        return cropRect;
    }

    public void setCropRect(RectF cropRect) {
        this.cropRect = cropRect;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Identity is the path alone, as for PrintItem.
        return Objects.equals(path, ((ShortListedPhoto) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }
}
