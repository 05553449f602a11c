/*
 * Gson fills a category from the catalogue JSON, and setters let code change its name, layout,
 * order and product list afterwards. Products are referenced by a list of product ids rather than
 * Product objects, so callers resolve each id elsewhere. Primitive fields read as 0 or false when
 * their key is missing; boxed and list fields read as null, except carouselItems.
 */
package ai.ixritra.aibooks.products.item;

import ai.dalridex.ixritra.opencart.item.Banner;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the catalogue, or a row made on the home page.
 */
public class Category {
    /**
     * There is no setter for the id, so only parsing sets it, and it stays 0 when the key is
     * missing.
     */
    @Expose
    @SerializedName("categoryId")
    private int categoryId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("subtitle")
    private String subtitle;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("slug")
    private String slug;
    @Expose
    @SerializedName("tag")
    private String tag;
    @Expose
    @SerializedName("thumbnail")
    private String thumbnail;
    @Expose
    @SerializedName("type")
    private String type;
    /**
     * "page" shows the category info page first.
     */
    @Expose
    @SerializedName("displayStyle")
    private String displayStyle;
    /**
     * Cell type in the home grid: 0 is a header, 3 the banners.
     */
    @Expose
    @SerializedName("gridType")
    private int gridType;
    /**
     * Boxed, so an absent order is null rather than 0.
     */
    @Expose
    @SerializedName("order")
    private Integer order;
    /**
     * Ids of the products of this category.
     */
    @Expose
    @SerializedName("products")
    private List<Integer> products;
    /**
     * hidden, disabled and topSeller are primitives, so each is false when its key is missing.
     */
    @Expose
    @SerializedName("hidden")
    private boolean hidden;
    @Expose
    @SerializedName("disabled")
    private boolean disabled;
    @Expose
    @SerializedName("topSeller")
    private boolean topSeller;
    /**
     * Starts as an empty list. Gson keeps that value when the key is absent, because it builds
     * Category through its no-argument constructor; an explicit JSON null still replaces it with
     * null.
     */
    @Expose
    @SerializedName("carouselItems")
    private List<CarouselItem> carouselItems = new ArrayList<>();
    /**
     * There is no initializer, so banners is null, not empty, when the key is missing.
     */
    @Expose
    @SerializedName("banners")
    private List<Banner> banners;

    public int getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSlug() {
        return slug;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    /**
     * Returns 0 when the JSON had no gridType key, which is the same value as a header cell.
     */
    public int getGridType() {
        return gridType;
    }

    public void setGridType(int gridType) {
        this.gridType = gridType;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Returns the stored list itself, so adding or removing ids through it changes this category.
     * It is null when the JSON had no products key.
     */
    public List<Integer> getProducts() {
        return products;
    }

    public void setProducts(List<Integer> products) {
        this.products = products;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public boolean getTopSeller() {
        return topSeller;
    }

    public List<CarouselItem> getCarouselItems() {
        return carouselItems;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }
}
