/*
 * One image in a print project: its source path, a crop given as fractions of the image, flip,
 * rotation, filter, quantity, border colour and upload data. Java serialization handles cropRect
 * by hand, writing a presence flag and four floats after the default fields. Equality and hashing
 * use the path alone.
 */
package ai.ixritra.aibooks.database;

import android.graphics.RectF;

import com.dranoto.v3.effect.MvEffects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

public class PrintItem implements Serializable {

    private String path;
    /**
     * Fractions of the image, so the default 0,0,1,1 covers the whole picture.
     */
    private RectF cropRect = new RectF(0, 0, 1, 1);
    private boolean flip;
    private float rotation;
    private int quantity = 1;
    private boolean portrait;
    private String filterName = MvEffects.Type.NONE.getName();
    private String uploadPath;
    private int width;
    private int height;
    private int borderColor = 0;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public RectF getCropRect() {
        return cropRect;
    }

    public void setCropRect(RectF cropRect) {
        // The caller's rect is clamped in place and stored without copying; for example -0.1, 0.2,
        // 1.3, 0.9 becomes 0, 0.2, 1, 0.9. A null rect is stored as null.
        if (cropRect != null) {
            try {
                // limit the rect inside [0,0,1,1]
                cropRect.left = Math.max(cropRect.left, 0);
                cropRect.top = Math.max(cropRect.top, 0);
                cropRect.right = Math.min(cropRect.right, 1);
                cropRect.bottom = Math.min(cropRect.bottom, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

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

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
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

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // cropRect is nulled while the default fields are written so default serialization skips
        // it, and finally restores it even if that write throws.
        RectF rect = cropRect;
        cropRect = null;
        try {
            out.defaultWriteObject();
        } finally {
            cropRect = rect;
        }
        // The flag and four floats must be read back in this exact order by readObject.
        out.writeBoolean(rect != null);
        if (rect != null) {
            out.writeFloat(rect.left);
            out.writeFloat(rect.top);
            out.writeFloat(rect.right);
            out.writeFloat(rect.bottom);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // When the flag is false, cropRect stays null after reading, because the default fields
        // carried it as null.
        if (in.readBoolean()) {
            cropRect = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrintItem printItem = (PrintItem) o;
        // Only the path is compared, so two items with the same path but different crops are
        // equal, and path must be non-null on this instance.
        return path.equals(printItem.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }
}
