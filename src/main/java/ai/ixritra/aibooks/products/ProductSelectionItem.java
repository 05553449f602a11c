/*
 * Builds the display data for one selectable tile from a Product, a single Price or a Category,
 * copying its text fields and turning one chosen price into a formatted string plus an optional
 * DisplayPrice. The Product and Category constructors both scan price points for the lowest one.
 * The Category constructor scans every product that ProductUtils returns for the category, and
 * also decides whether the price prefix is shown and whether the tile is disabled. Setters let
 * callers overwrite the text fields later, while disabled and displayPrice are fixed once built.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.DisplayPrice;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;

import android.util.Log;

import java.util.List;

public class ProductSelectionItem {

    private static final String TAG = "ProductSelectionItem";

    private String name;
    private String description;
    private String thumbnail;
    private String tag;
    private String price;
    private DisplayPrice displayPrice;

    /**
     * Only the Product and Category constructors assign this, so an item built from a Price stays
     * enabled.
     */
    private boolean disabled = false;

    public ProductSelectionItem(Product product) {
        this.name = product.getName();
        this.description = product.getDescription();
        this.thumbnail = product.getThumbnail();
        this.tag = product.getTag();
        this.disabled = product.isDisabled();

        //select the cheapest price from the many price points
        double lowestPrice = 0;
        Price lowestPriceObject = null;
        for (Price p : product.getPayment().getPrices()) {
            if (lowestPriceObject == null) {
                lowestPrice = p.getPrice();
                lowestPriceObject = p;
            } else {
                // Strict less-than keeps the first of tied prices: for prices 5, 3, 3 the first 3
                // is chosen and its DisplayPrice is used.
                if (p.getPrice()<lowestPrice){
                    lowestPrice = p.getPrice();
                    lowestPriceObject = p;
                }
            }
        }
        // A product with no prices leaves price and displayPrice null, so getPrice returns null.
        if (lowestPriceObject != null) {
            this.displayPrice = lowestPriceObject.getDisplayPrice();
            // Unlike the other two constructors, no prefix or suffix is added here, only the
            // amount narrowed to float and formatted.
            this.price = ProductUtils.formatPriceWithCurrency((float) lowestPrice);
        }
    }

    public ProductSelectionItem(Price price) {
        this.name = price.getName();
        this.description = "";
        this.thumbnail = price.getThumbnail();
        // A null discount becomes an empty tag, so the tag from this constructor is never null.
        if (price.getDiscount() == null) {
            this.tag = "";
        } else {
            this.tag = price.getDiscount();
        }

        // The suffix is joined straight onto the formatted amount, with no prefix and no space.
        this.price = ProductUtils.formatPriceWithCurrency(price.getPrice().floatValue())+price.getSuffix();
        this.displayPrice = price.getDisplayPrice();

        Log.i(TAG, "ProductSelectionItem: price = "+price);
    }

    public ProductSelectionItem(Category category) {
        this.name = category.getName();
        this.description = category.getDescription();
        this.thumbnail = category.getThumbnail();
        this.tag = category.getTag();

        boolean showPrefix = false;
        Log.i(TAG, "ProductSelectionItem: category type = "+category.getType()+" category name = "+category.getName());
        List<Product> products = ProductUtils.getProductsForCategory(category);
        Log.i(TAG, "ProductSelectionItem: products.size = "+products.size());
        // The prefix shows when more than one price could apply. Two products give true, as does
        // one product with three prices. One product with one price gives true only when it sets
        // always-show-prefix, and no products leave it false.
        if (products.size() == 1){
            //1 product for this category - we need to know if this product has many prices or just 1
            Product p = products.get(0);
            if (p.getPayment().getPrices().size() > 1){
                showPrefix = true;
            } else if (p.getPayment().getPrices().size() == 1){
                //a single price shows the prefix only when the product asks for it
                if (p.isAlwaysShowPrefix()) showPrefix = true;
            }
        } else if (products.size() > 1){
            showPrefix = true;
        }
        Log.i(TAG, "ProductSelectionItem: showPrefix = "+showPrefix);


        //the item is only disabled if all products are disabled
        //otherwise the item is clickable
        boolean finalDisabled = true;
        Price lowestPriceObject = null;
        double lowestPrice = 0;

        for (Product product : products) {
            // Starting from true and ANDing each flag means one enabled product enables the item;
            // with no products the loop is skipped and the item stays disabled.
            finalDisabled = finalDisabled & product.isDisabled();

            //select the cheapest price from the many products and many price points
            for (Price p : product.getPayment().getPrices()) {
                if (lowestPriceObject == null) {
                    //the first price found
                    lowestPrice = p.getPrice();
                    lowestPriceObject = p;
                } else if (p.getPrice() < lowestPrice){
                    //a cheaper price found
                    lowestPrice = p.getPrice();
                    lowestPriceObject = p;
                }

            }
        }
        disabled = finalDisabled;
        Log.d(TAG, "ProductSelectionItem: disabled = "+disabled);
        Log.d(TAG, "ProductSelectionItem: lowestPriceObject = "+lowestPriceObject);
        // With no prices across all products, price and displayPrice keep their null defaults.
        if (lowestPriceObject != null) {
            String formattedPrice = ProductUtils.formatPriceWithCurrency(lowestPriceObject.getPrice().floatValue());

            StringBuilder textPrice = new StringBuilder();
            // The parts are concatenated without separators in the order prefix, amount, suffix,
            // and the prefix comes from the cheapest price object itself.
            if (showPrefix) textPrice.append(lowestPriceObject.getPrefix());
            textPrice.append(formattedPrice);
            textPrice.append(lowestPriceObject.getSuffix());

            this.price = textPrice.toString();

            this.displayPrice = lowestPriceObject.getDisplayPrice();

            Log.i(TAG, "ProductSelectionItem: price = "+this.price);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns null when the constructor found no price to format.
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public DisplayPrice getDisplayPrice() {
        return displayPrice;
    }
}
