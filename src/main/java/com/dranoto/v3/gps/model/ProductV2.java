/*
 * Describes a photo product in the V2 form: meta info, book and order ids, and an ordered list of
 * SurfaceV2 entries. A free-text type and a template id take the place of Product's enum type and
 * built-in template map. The version comes only from the constructor argument or setVersion.
 * getSurfaces returns the live list, so edits made through it change this product.
 */
package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> <b>Photo Book</b> or <b>Photo Print</b> sheet configuration metadata (model) of the V3 prepress GPS system.
 *
 * @see SurfaceV2
 */
public class ProductV2 {

    @Expose
    @SerializedName("meta-info")
    private MetaInfo metaInfo;

    @Expose
    private String bookId;

    @Expose
    private String orderId;

    /**
     * By default set 2.1
     */
    private float version = 2.1f;

    @Expose
    private List<SurfaceV2> surfaces = new ArrayList<>();

    private String type;
    private String templateId;

    /**
     * Replaces the 2.1f initializer with ver. Apart from the empty surface list, nothing is
     * created here.
     */
    public ProductV2(float ver) {
        version = ver;
    }

    public List<SurfaceV2> getSurfaces() {
        return surfaces;
    }

    public void setSurfaces(List<SurfaceV2> surfaces) {
        this.surfaces = surfaces;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public ProductV2 setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public float getVersion() {
        return version;
    }

    /**
     * The int argument widens to float, so 2 becomes 2.0f; a value such as 2.1 can only come from
     * the constructor.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public ProductV2 setType(String type) {
        this.type = type;
        return this;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public ProductV2 setMetaInfo(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }

    public ProductV2 setPages(int pages) {
        return this;
    }
}
