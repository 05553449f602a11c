/*
 * Describes a photo product: meta info, book and order ids, an ordered list of surfaces and a map
 * of print templates keyed by cover, page or spread. The constructor fills that map with fixed
 * default sizes and sets the type to PHOTO_BOOK, so callers only replace what differs. The getters
 * hand back the live list and map, so changes made through them alter this product.
 */
package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> <b>Photo Book</b> or <b>Photo Print</b> sheet configuration metadata (model) of the V3 prepress GPS system.
 *
 * @see Surface
 */
public class Product extends ModelBase<Product.Type> {

    /**
     * Keys into targetTemplate; the constructor stores one template under each of them.
     */
    public static final String KEY_COVER = "cover";
    public static final String KEY_PAGE = "page";
    public static final String KEY_SPREAD = "spread";

    public enum Type {
        PHOTO_BOOK,
        PHOTO_PRINT,
        GREETING_CARD,
        POST_CARD
    }

    @Expose
    @SerializedName("meta-info")
    private MetaInfo metaInfo;

    @Expose
    private String bookId;

    @Expose
    private String orderId;

    /**
     * By default set 1.0
     */
    private float version = 1.0f;

    @Expose
    private List<Surface> surfaces = new ArrayList<>();

    @Expose
    private Map<String, Template> targetTemplate;

    private int pages;

    private String coverId;

    /**
     * The 1.0f initializer of version is replaced here by ver. The page preview is 2555 - 13 - 13
     * = 2529 on each side. The spread preview is 5035 - 26 = 5009 wide by 2529 high. The cover has
     * zero bleed, so its preview stays 5388 by 2676.
     */
    public Product(float ver) {
        targetTemplate = new HashMap<>();
        targetTemplate.put(KEY_PAGE, new Template(2555, 2555, new Rect(13.0, 13.0, 13.0, 13.0)));
        targetTemplate.put(KEY_SPREAD, new Template(5035, 2555, new Rect(13.0, 13.0, 13.0, 13.0)));
        targetTemplate.put(KEY_COVER, new Template(5388, 2676, new Rect(0.0, 0.0, 0.0, 0.0)));
        setType(Type.PHOTO_BOOK);
        version = ver;
    }

    public List<Surface> getSurfaces() {
        return surfaces;
    }

    public void setSurfaces(List<Surface> surfaces) {
        this.surfaces = surfaces;
    }

    public Map<String, Template> getTargetTemplate() {
        return targetTemplate;
    }

    public void setTargetTemplate(Map<String, Template> targetTemplate) {
        this.targetTemplate = targetTemplate;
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

    public int getPages() {
        return pages;
    }

    public Product setPages(int pages) {
        this.pages = pages;
        return this;
    }

    public String getCoverId() {
        return coverId;
    }

    public Product setCoverId(String coverId) {
        this.coverId = coverId;
        return this;
    }

    public float getVersion() {
        return version;
    }

    /**
     * Takes an int, so a fractional version such as 2.1 cannot be set here; an argument of 2 is
     * stored as 2.0f.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public Product setMetaInfo(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        return this;
    }
}
