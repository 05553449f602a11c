/*
 * Gson-mapped bundle grouping the overlay, preview, mask and thumbnail for one item, together with
 * a default-orientation string. Each part is its own JSON object mapped to OverlayV2, PreviewV2,
 * Mask or Thumbnail. The plain accessors hand those objects back as parsed, without copying.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OverlaysPreviews {

    /**
     * No initial value is given here, so unlike the same field in Preview this is null when the
     * key is absent.
     */
    @Expose
    @SerializedName("defaultOrientation")
    private String defaultOrientation;

    @Expose
    @SerializedName("mask")
    private Mask mask;

    @Expose
    @SerializedName("overlay")
    private OverlayV2 overlay;

    @Expose
    @SerializedName("preview")
    private PreviewV2 preview;
    @Expose
    @SerializedName("thumbnail")
    private Thumbnail thumbnail;

    public String getDefaultOrientation() {
        return defaultOrientation;
    }

    public void setDefaultOrientation(String defaultOrientation) {
        this.defaultOrientation = defaultOrientation;
    }

    public OverlayV2 getOverlay() {
        return overlay;
    }

    public void setOverlay(OverlayV2 overlay) {
        this.overlay = overlay;
    }

    public PreviewV2 getPreview() {
        return preview;
    }

    public void setPreview(PreviewV2 preview) {
        this.preview = preview;
    }

    public Mask getMask() {
        return mask;
    }

    public void setMask(Mask mask) {
        this.mask = mask;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Thumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }
}
