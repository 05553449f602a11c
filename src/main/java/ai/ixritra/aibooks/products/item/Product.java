/*
 * Gson fills a whole catalogue product from the JSON, with payment, specifications, previews,
 * overlays, options and the other sections as their own nested types. There are no setters, so a
 * Product can only change through the stored lists and objects its getters return. Primitive flags
 * and mop read as false or 0 when missing; every other field, including each nested section and
 * list, reads as null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One product of the catalogue (prod_products.json), keyed by id in ProductUtils.getProductMap().
 */
public class Product {
    /**
     * Boxed: products sort by id with compareTo; the catalogue always sends it.
     */
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("sku")
    private String sku;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("metaTitle")
    private String metaTitle;
    @Expose
    @SerializedName("metaDescription")
    private String metaDescription;
    @Expose
    @SerializedName("tag")
    private String tag;
    @Expose
    @SerializedName("family")
    private String family;
    /**
     * Boxed so that products sort by it with compareTo; null when absent.
     */
    @Expose
    @SerializedName("order")
    private Integer order;
    /**
     * hidden, disabled and alwaysShowPrefix are primitive booleans, so each is false when its key
     * is missing.
     */
    @Expose
    @SerializedName("hidden")
    private boolean hidden;
    @Expose
    @SerializedName("disabled")
    private boolean disabled;
    @Expose
    @SerializedName("alwaysShowPrefix")
    private boolean alwaysShowPrefix;
    /**
     * One of the print types in ProductConstants.
     */
    @Expose
    @SerializedName("printType")
    private String printType;
    @Expose
    @SerializedName("previewType")
    private String previewType;
    @Expose
    @SerializedName("editMethod")
    private String editMethod;
    /**
     * Method of preview: 1 or 2.
     */
    @Expose
    @SerializedName("mop")
    private int mop;
    /**
     * "square", "portrait" or "landscape".
     */
    @Expose
    @SerializedName("aspect")
    private String aspect;
    /**
     * "rtl" for right-to-left books.
     */
    @Expose
    @SerializedName("direction")
    private String direction;
    /**
     * Path relative to ProductUtils.getBaseURL().
     */
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    /**
     * A list of Preview entries; it is null, not empty, when the key is missing.
     */
    @Expose
    @SerializedName("preview")
    private List<Preview> preview;
    @Expose
    @SerializedName("overlays")
    private List<Overlay> overlays;
    @Expose
    @SerializedName("overlaysPreviews")
    private OverlaysPreviews overlaysPreviews;
    /**
     * Payment also holds the user's chosen Price, so the Payment that getPayment returns carries
     * that selection and is shared by every holder of this product.
     */
    @Expose
    @SerializedName("payment")
    private Payment payment;
    @Expose
    @SerializedName("specifications")
    private Specifications specifications;
    @Expose
    @SerializedName("attributes")
    private List<Attribute> attributes;
    @Expose
    @SerializedName("upgrades")
    private Upgrades upgrades;
    @Expose
    @SerializedName("upsells")
    private Upsells upsells;
    @Expose
    @SerializedName("serviceOptions")
    private ServiceOptions serviceOptions;
    @Expose
    @SerializedName("shippingMethods")
    private ShippingMethods shippingMethods;
    @Expose
    @SerializedName("renderOptions")
    private RenderOptions renderOptions;
    @Expose
    @SerializedName("options")
    private Options options;
    @Expose
    @SerializedName("subscription")
    private Subscription subscription;
    /**
     * True when the product is made from downloaded templates.
     */
    @Expose
    @SerializedName("templates")
    private Boolean templates;
    @Expose
    @SerializedName("userInput")
    private UserInput userInput;

    /**
     * Returns the boxed id as parsed. If a catalogue entry lacked the key, this would be null, and
     * unboxing it would throw NullPointerException.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public String getMetaTitle() {
        return metaTitle;
    }

    public String getMetaDescription() {
        return metaDescription;
    }

    public String getTag() {
        return tag;
    }

    public String getFamily() {
        return family;
    }

    public Integer getOrder() {
        return order;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isAlwaysShowPrefix() {
        return alwaysShowPrefix;
    }

    /**
     * Returns the raw string from the JSON with no check against the ProductConstants values, so
     * an unknown or missing print type passes through unchanged.
     */
    public String getPrintType() {
        return printType;
    }

    public String getPreviewType() {
        return previewType;
    }

    public String getEditMethod() {
        return editMethod;
    }

    /**
     * Returns 0 when the JSON has no mop key, a value outside the documented 1 or 2.
     */
    public int getMop() {
        return mop;
    }

    /**
     * Returns the parsed string unchanged; it is null when the product has no aspect key.
     */
    public String getAspect() {
        return aspect;
    }

    public String getDirection() {
        return direction;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public List<Preview> getPreview() {
        return preview;
    }

    /**
     * Returns the stored list of overlays, each holding its own Asset list; it is null when
     * absent.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public OverlaysPreviews getOverlaysPreviews() {
        return overlaysPreviews;
    }

    public Payment getPayment() {
        return payment;
    }

    public Specifications getSpecifications() {
        return specifications;
    }

    /**
     * Returns the stored attribute list, so changes made through it change this product.
     */
    public List<Attribute> getAttributes() {
        return attributes;
    }

    public Upgrades getUpgrades() {
        return upgrades;
    }

    public Upsells getUpsells() {
        return upsells;
    }

    public ServiceOptions getServiceOptions() {
        return serviceOptions;
    }

    public ShippingMethods getShippingMethods() {
        return shippingMethods;
    }

    public RenderOptions getRenderOptions() {
        return renderOptions;
    }

    public Options getOptions() {
        return options;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    /**
     * Null when the key is missing, so unboxing it in a condition throws NullPointerException; a
     * missing key is distinct from an explicit false.
     */
    public Boolean getTemplates() {
        return templates;
    }

    public UserInput getUserInput() {
        return userInput;
    }
}
