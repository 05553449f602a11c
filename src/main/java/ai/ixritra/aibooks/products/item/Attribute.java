/*
 * Gson maps the eight JSON keys of an attribute onto matching fields, which callers read through
 * getters only, as there are no setters. Every field is a reference type, so each key absent from
 * the JSON leaves its field null.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An attribute that groups the products of a category, for example the cover type.
 */
public class Attribute {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("displayStyle")
    private String displayStyle;
    /**
     * Boxed, so an attribute without an order yields null, and unboxing it straight to an int
     * throws NullPointerException.
     */
    @Expose
    @SerializedName("order")
    private Integer order;
    @Expose
    @SerializedName("tag")
    private String tag;
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName("slug")
    private String slug;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public Integer getOrder() {
        return order;
    }

    public String getTag() {
        return tag;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSlug() {
        return slug;
    }
}
