/*
 * Keeps a process-wide product catalogue in static fields. The catalogue is filled either from a
 * cached JSON response on disk by loadProductsFromCache or through the setters, and it answers
 * lookups by product id, SKU, category slug and category id. Most other methods read one Product's
 * specifications, either a product passed in or the one held by the StoryApplication behind an
 * Activity context. From these they answer flags (print type, aspect, direction, layflat) and
 * geometry: millimetre sizes, pixel sizes at the product dpi, aspect ratios, and bleed and target
 * areas on the first surface. The template methods walk template assets, decide which ones belong
 * to a surface from their strategy list and cycle, and pick the n-th photo or text asset. Many
 * methods catch any failure and return a fixed default rather than throwing.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.item.Attribute;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Currency;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.products.item.Surface;
import ai.ixritra.aibooks.products.item.Target;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.google.gson.Gson;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProductUtils {
    private static final String TAG = "ProductUtils";
    /**
     * The catalogue fields are static and shared by every caller in the process, and reads and
     * writes to them are not synchronized. loadProductsFromCache replaces baseURL, currency, the
     * two flags and categories, then refills both maps. Each setter replaces a single field.
     */
    private static String baseURL;
    private static Currency currency;
    private static List<Category> categories;
    /**
     * Only read and written through getSelectedCategory and setSelectedCategory. Nothing in this
     * class derives it from the loaded categories, so it can refer to a category that a later
     * reload no longer contains.
     */
    private static Category selectedCategory;
    /**
     * productMap is keyed by product id and productSkuMap by SKU. Both map objects are created
     * once and cleared in place on reload. A reference returned earlier by getProductMap or
     * getProductSkuMap therefore sees the new contents rather than a stale copy.
     */
    private static Map<Integer, Product> productMap = new HashMap<>();
    private static Map<String, Product> productSkuMap = new HashMap<>();
    private static boolean pricesIncludeTax;
    private static boolean payInStore;
    /**
     * Starts as "horizontal". It is not part of the cached response, so loadProductsFromCache
     * leaves it unchanged and only setHomePageDisplayStyle alters it.
     */
    private static String homePageDisplayStyle = "horizontal";

    /**
     * CATEGORY is the attribute type that getCategoryName looks for. It is compared with equals,
     * so the attribute type must match in case exactly.
     */
    public static final String CATEGORY = "category";
    public static final String SIZE = "size";
    public static final String SHAPE = "shape";
    public static final String COVER = "cover";
    public static final String BINDING = "binding";

    public static Category getSelectedCategory() {
        return selectedCategory;
    }

    public static void setSelectedCategory(Category selectedCategory) {
        ProductUtils.selectedCategory = selectedCategory;
    }

    public static List<Category> getCategories() {
        return categories;
    }

    /**
     * A product counts as available when its id appears in the id list of any loaded category.
     * Before any categories are set or loaded the answer is false. productMap is not consulted, so
     * an id can be reported available here even though no Product is stored for it.
     */
    public static boolean isProductAvailable(int productId) {
        if (categories != null) {
            for (Category category : categories) {
                if (category.getProducts().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setCategories(List<Category> categories) {
        // Sorts the given list in place, ascending by getOrder through its compareTo. The same
        // list object is then kept, not a copy, so later changes the caller makes to it show
        // through getCategories. A category with a null order makes the sort throw before anything
        // is stored.
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category c1, Category c2) {
                return c1.getOrder().compareTo(c2.getOrder());
            }
        });
        ProductUtils.categories = categories;
    }

    public static Map<Integer, Product> getProductMap() {
        return productMap;
    }

    public static Map<String, Product> getProductSkuMap() {
        return productSkuMap;
    }

    /**
     * Rebuilds the catalogue from prod_products.json in the app's files directory, parsed by Gson
     * into a ListProductsResponse. Any exception is logged and swallowed. If opening or parsing
     * fails, nothing is changed. If a later step fails, for example a null product list, the
     * scalar fields and categories are already replaced and both maps are already cleared.
     */
    public static void loadProductsFromCache(Context context) {
        Log.i(TAG, "loadProductsFromCache+");
        try {
            Gson gson = new Gson();
            File dst = new File(context.getFilesDir(), "prod_products.json");
            ListProductsResponse productResponse;
            // The try-with-resources block closes the reader as soon as parsing ends, before any
            // static field is touched, so the file is not held open while the state is rebuilt.
            try (FileReader reader = new FileReader(dst)) {
                productResponse = gson.fromJson(reader, ListProductsResponse.class);
            }
            baseURL = productResponse.getBaseUrl();
            currency = productResponse.getCurrency();
            pricesIncludeTax = productResponse.getPricesIncludeTax();
            payInStore = productResponse.isPayInStore();
            // Categories are stored in the order the file lists them. The getOrder sort done by
            // setCategories is not applied on this path.
            categories = productResponse.getCategories();
            // Both maps are emptied before refilling, so products missing from the new file
            // disappear. When two products share an id or a SKU, the one read last replaces the
            // earlier entry in that map.
            productMap.clear();
            productSkuMap.clear();
            for (Product product : productResponse.getProducts()) {
                Log.i(TAG, "loadProductsFromCache: product id = " + product.getId() + " name = " + product.getName());
                productMap.put(product.getId(), product);
                productSkuMap.put(product.getSku(), product);
            }
        } catch (Exception e) {
            Log.i(TAG, "loadProductsFromCache: ex = " + e.getMessage());
        }
        Log.i(TAG, "loadProductsFromCache-");
    }

    public static String getBaseURL() {
        return baseURL;
    }

    public static void setBaseURL(String baseURL) {
        ProductUtils.baseURL = baseURL;
    }

    public static Currency getCurrency() {
        return currency;
    }

    public static void setCurrency(Currency currency) {
        ProductUtils.currency = currency;
    }

    public static boolean isPricesIncludeTax() {
        return pricesIncludeTax;
    }

    public static void setPricesIncludeTax(boolean pricesIncludeTax) {
        ProductUtils.pricesIncludeTax = pricesIncludeTax;
    }

    public static boolean isPayInStore() {
        return payInStore;
    }

    public static void setPayInStore(boolean payInStore) {
        ProductUtils.payInStore = payInStore;
    }

    public static String getHomePageDisplayStyle() {
        return homePageDisplayStyle;
    }

    public static void setHomePageDisplayStyle(String displayStyle) {
        ProductUtils.homePageDisplayStyle = displayStyle;
    }

    /**
     * Returns the name of the first attribute whose type equals CATEGORY and whose name is
     * non-null. Attributes with a null type or null name are passed over. A product with no such
     * attribute gives "". So does a failure such as a null product or null attribute list, which
     * is caught and printed.
     */
    public static String getCategoryName(Product product) {
        try {
            for (Attribute attr : product.getAttributes()) {
                if (attr.getType() == null) {
                    continue;
                }
                if (attr.getType().equals(CATEGORY) == true) {
                    if (attr.getName() != null) {
                        return attr.getName();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Matches the slug case-insensitively against each loaded category, in the stored order, and
     * returns the first hit. A null slug, no loaded categories, or no match gives null.
     */
    public static Category getCategoryForSlug(String slug) {
        try {
            if (categories != null && slug != null) {
                for (Category category : categories) {
                    if (category.getSlug() != null && category.getSlug().equalsIgnoreCase(slug)) {
                        return category;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first loaded category with the given numeric id, or null when none matches or no
     * categories are loaded.
     */
    public static Category getCategoryForId(int categoryId) {
        try {
            if (categories != null) {
                for (Category category : categories) {
                    if (category.getCategoryId() == categoryId) {
                        return category;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the width of the first surface directly. Unlike the cover variants below, nothing is
     * caught here, so a product without specifications, dimensions or surfaces makes this throw.
     */
    public static float getWidthMMForProduct(Product product) {
        return product.getSpecifications().getDimensions().getSurfaces().get(0).getWidth();
    }

    public static float getHeightMMForProduct(Product product) {
        return product.getSpecifications().getDimensions().getSurfaces().get(0).getHeight();
    }

    /**
     * Prefers the cover's width, read through floatValue() from a boxed number. Without a cover it
     * falls back to the first surface width, as getWidthMMForProduct does. Any failure along
     * either chain is caught and leaves the result at 0.
     */
    public static float getWidthMMForProductCover(Product product) {
        float productWidthMM = 0;
        try {
            if (product.getSpecifications().getDimensions().getCover() != null) {
                productWidthMM = product.getSpecifications().getDimensions().getCover().getWidth().floatValue();
            } else {
                productWidthMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getWidth();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return productWidthMM;
    }

    /**
     * Same choice as getWidthMMForProductCover, applied to heights: cover height when a cover
     * exists, else first surface height, and 0 on any failure.
     */
    public static float getHeightMMForProductCover(Product product) {
        float productHeightMM = 0;
        try {
            if (product.getSpecifications().getDimensions().getCover() != null) {
                productHeightMM = product.getSpecifications().getDimensions().getCover().getHeight().floatValue();
            } else {
                productHeightMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getHeight();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return productHeightMM;
    }

    /**
     * Returns the cover's single flag when a cover exists. Without a cover, or if reading fails,
     * the answer is true.
     */
    public static boolean isSingleCover(Product product) {
        try {
            if (product.getSpecifications().getDimensions().getCover() != null) {
                return product.getSpecifications().getDimensions().getCover().getSingle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads the cover flag of the product held by the StoryApplication behind the Activity. A
     * context that is not such an Activity, a missing selected product or a missing cover all end
     * in the catch. Each of those gives true, the same default as isSingleCover.
     */
    public static boolean isSingleCoverForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product selectedProduct = storyApplication.getSelectedProduct();
            return selectedProduct.getSpecifications().getDimensions().getCover().getSingle();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the product's direction string unchanged, including null. The value "ttb" is only
     * returned when reading throws, for example for a null product.
     */
    public static String getDirection(Product product) {
        try {
            return product.getDirection();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "ttb";
    }

    /**
     * Same as getDirection for the selected product. A context that cannot be cast to an Activity
     * backed by StoryApplication also falls through to "ttb".
     */
    public static String getDirectionForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product selectedProduct = storyApplication.getSelectedProduct();
            return selectedProduct.getDirection();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "ttb";
    }

    /**
     * The first surface's background colour string is converted with Color.parseColor, whose
     * format errors are not caught here. With no background the result is 0, which as an Android
     * colour int is fully transparent.
     */
    public static int getSurfaceBackgroundColor(Product product) {
        Surface surface = product.getSpecifications().getDimensions().getSurfaces().get(0);
        if (surface.getBackground() != null) {
            return Color.parseColor(surface.getBackground().getColor());
        }
        return 0;
    }

    /**
     * The target's relative x, clamped so it is never below 0. For example, a relative x of -0.02
     * yields 0. With no target or no relative block the offset is 0.
     */
    public static float getTargetXOffset(Product product) {
        Target target = product.getSpecifications().getDimensions().getSurfaces().get(0).getTarget();
        if (target != null) {
            if (target.getRelative() != null) {
                return Math.max(0, target.getRelative().getX());
            }
        }
        return 0;
    }

    /**
     * Same as getTargetXOffset for the relative y: values below 0 are clamped to 0, and a missing
     * target or relative block gives 0.
     */
    public static float getTargetYOffset(Product product) {
        Target target = product.getSpecifications().getDimensions().getSurfaces().get(0).getTarget();
        if (target != null) {
            if (target.getRelative() != null) {
                return Math.max(0, target.getRelative().getY());
            }
        }
        return 0;
    }

    /**
     * The target's relative width, capped at 1 so it never exceeds the whole surface. For example,
     * 1.05 yields 1. With no target or relative block the ratio is 1, meaning the full surface
     * width.
     */
    public static float getTargetWidthRatio(Product product) {
        Target target = product.getSpecifications().getDimensions().getSurfaces().get(0).getTarget();
        if (target != null) {
            if (target.getRelative() != null) {
                return Math.min(1, target.getRelative().getWidth());
            }
        }
        return 1;
    }

    /**
     * Same as getTargetWidthRatio for the relative height: capped at 1, and 1 when no target or
     * relative block exists.
     */
    public static float getTargetHeightRatio(Product product) {
        Target target = product.getSpecifications().getDimensions().getSurfaces().get(0).getTarget();
        if (target != null) {
            if (target.getRelative() != null) {
                return Math.min(1, target.getRelative().getHeight());
            }
        }
        return 1;
    }

    /**
     * Ratio of the target width plus its overhang past the surface edges to the target width.
     * Example: surface width 200, target x -3, target width 206. Then left = 3 and right = 206 - 3
     * - 200 = 3, so bleed = 6 and the factor is 212 / 206 ≈ 1.029. With no target the factor is 1.
     */
    public static float getTargetWidthBleedFactor(Product product) {
        Surface surface = product.getSpecifications().getDimensions().getSurfaces().get(0);
        Target target = surface.getTarget();
        if (target != null) {
            // A negative target x means the target starts left of the surface edge. Negating it
            // gives the left overhang.
            float left = target.getX() * -1;
            // The right overhang is what remains of the target width after the left overhang and
            // the surface width.
            float right = target.getWidth() - left - surface.getWidth();
            // Clamping to 0 means an inset target on either side adds no bleed rather than a
            // negative amount.
            left = Math.max(left, 0);
            right = Math.max(right, 0);
            float bleed = left + right;
            // Float division: a target width of 0 yields NaN or infinity instead of throwing.
            return (target.getWidth() + bleed) / target.getWidth();
        }
        return 1;
    }

    /**
     * Vertical counterpart of getTargetWidthBleedFactor. Example: surface height 280, target y -4,
     * target height 290. Then top = 4 and bottom = 290 - 4 - 280 = 6, so bleed = 10 and the factor
     * is 300 / 290 ≈ 1.034.
     */
    public static float getTargetHeightBleedFactor(Product product) {
        Surface surface = product.getSpecifications().getDimensions().getSurfaces().get(0);
        Target target = surface.getTarget();
        if (target != null) {
            float top = target.getY() * -1;
            float bottom = target.getHeight() - top - surface.getHeight();
            top = Math.max(top, 0);
            bottom = Math.max(bottom, 0);
            float bleed = top + bottom;
            return (target.getHeight() + bleed) / target.getHeight();
        }
        return 1;
    }

    /**
     * Width of the part of the target that lies on the surface: target width minus the clamped
     * left and right overhangs. With the numbers from getTargetWidthBleedFactor, 206 - 3 - 3 =
     * 200. Without a target the surface width itself is returned.
     */
    public static float getTargetWidthMMForProduct(Product product) {
        Surface surface = product.getSpecifications().getDimensions().getSurfaces().get(0);
        Target target = surface.getTarget();
        if (target != null) {
            float left = target.getX() * -1;
            float right = target.getWidth() - left - surface.getWidth();
            left = Math.max(left, 0);
            right = Math.max(right, 0);
            return target.getWidth() - left - right;
        }
        return surface.getWidth();
    }

    /**
     * Height of the target's part that lies on the surface. With the numbers from
     * getTargetHeightBleedFactor, 290 - 4 - 6 = 280. Without a target the surface height is
     * returned.
     */
    public static float getTargetHeightMMForProduct(Product product) {
        Surface surface = product.getSpecifications().getDimensions().getSurfaces().get(0);
        Target target = surface.getTarget();
        if (target != null) {
            float top = target.getY() * -1;
            float bottom = target.getHeight() - top - surface.getHeight();
            top = Math.max(top, 0);
            bottom = Math.max(bottom, 0);
            return target.getHeight() - top - bottom;
        }
        return surface.getHeight();
    }

    /**
     * Builds the list in the order of the category's product ids. An id that productMap does not
     * hold adds a null element rather than being skipped. A category with no id list gives an
     * empty list.
     */
    public static List<Product> getProductsForCategory(Category category) {
        List<Product> products = new ArrayList<>();
        if (category.getProducts() != null) {
            for (int productId : category.getProducts()) {
                products.add(productMap.get(productId));
            }
        }
        return products;
    }

    /**
     * Without a loaded currency, a default with 2 decimals, a left symbol "$" and an empty right
     * symbol is created. It is stored in the static field, so getCurrency returns it afterwards.
     */
    public static String formatPriceWithCurrency(float price) {
        if (currency == null) {
            currency = new Currency();
            currency.setDecimals(2);
            currency.setLeft("$");
            currency.setRight("");
        }
        // Builds a format such as "%.2f". String.format rounds half up and uses the default
        // locale, so the decimal separator follows the device locale. For example, 3.456 becomes
        // "3.46".
        String priceStr = String.format("%." + currency.getDecimals() + "f", price);
        // Wraps the number with the left and right symbols. With the default currency, 3.5 becomes
        // "$3.50".
        priceStr = String.format("%s%s%s", currency.getLeft(), priceStr, currency.getRight());
        return priceStr;
    }

    /**
     * Cover width divided by cover height, rounded to two decimals by scaling by 100, rounding and
     * dividing back. Example: 210 / 297 ≈ 0.7071, then 70.71, rounded to 71, giving 0.71. A
     * product without a cover fails inside the try and gets 1.
     */
    public static float getCoverAspectRatio(Context context, Product product) {
        Log.i(TAG, "getCoverAspectRatio: ");
        float pageAspectRatio = 1f;
        float productWidthMM = 0;
        float productHeightMM = 0;
        try {
            productWidthMM = product.getSpecifications().getDimensions().getCover().getWidth().floatValue();
            productHeightMM = product.getSpecifications().getDimensions().getCover().getHeight().floatValue();
            pageAspectRatio = productWidthMM / productHeightMM;
            pageAspectRatio *= 100;
            pageAspectRatio = Math.round(pageAspectRatio);
            pageAspectRatio /= 100;
            Log.i(TAG, "getCoverAspectRatio: product.getSku(): " + product.getSku() + ", productWidthMM: " + productWidthMM + ", productHeightMM:  " + productHeightMM + ", pageAspectRatio: " + pageAspectRatio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getCoverAspectRatio: pageAspectRatio: " + pageAspectRatio);
        return pageAspectRatio;
    }

    /**
     * Same rounding as getCoverAspectRatio for the selected product. The cast to Activity and
     * StoryApplication sits outside the try, so a wrong context throws to the caller. A missing
     * cover or a missing selected product still returns 1.
     */
    public static float getCoverAspectRatioForSelectedProduct(Context context) {
        Log.i(TAG, "getCoverAspectRatioForSelectedProduct: ");
        StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
        Product product = storyApplication.getSelectedProduct();
        float pageAspectRatio = 1f;
        float productWidthMM = 0;
        float productHeightMM = 0;
        try {
            productWidthMM = product.getSpecifications().getDimensions().getCover().getWidth().floatValue();
            productHeightMM = product.getSpecifications().getDimensions().getCover().getHeight().floatValue();
            pageAspectRatio = productWidthMM / productHeightMM;
            pageAspectRatio *= 100;
            pageAspectRatio = Math.round(pageAspectRatio);
            pageAspectRatio /= 100;
            Log.i(TAG, "getCoverAspectRatioForSelectedProduct: product.getSku(): " + product.getSku() + ", productWidthMM: " + productWidthMM + ", productHeightMM:  " + productHeightMM + ", pageAspectRatio: " + pageAspectRatio);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getCoverAspectRatioForSelectedProduct: pageAspectRatio: " + pageAspectRatio);
        return pageAspectRatio;
    }

    /**
     * Uses half of the first surface's width against its full height. Example: a 420 by 297
     * surface gives 210 / 297 ≈ 0.7071, which rounds to 0.71. Missing dimensions leave the default
     * of 1.
     */
    public static float getPageAspectRatio(Context context, Product product) {
        Log.i(TAG, "getPageAspectRatio: ");
        float pageAspectRatio = 1f;
        float productWidthMM = 0;
        float productHeightMM = 0;
        try {
            productWidthMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getWidth() / 2f;
            productHeightMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getHeight();
            pageAspectRatio = productWidthMM / productHeightMM;
            pageAspectRatio *= 100;
            pageAspectRatio = Math.round(pageAspectRatio);
            pageAspectRatio /= 100;
            Log.i(TAG, "getPageAspectRatio: product.getSku(): " + product.getSku() + ", productWidthMM: " + productWidthMM + ", productHeightMM:  " + productHeightMM + ", pageAspectRatio: " + pageAspectRatio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getPageAspectRatio: pageAspectRatio: " + pageAspectRatio);
        return pageAspectRatio;
    }

    /**
     * Selected-product version of getPageAspectRatio, with the same halving and rounding. As in
     * getCoverAspectRatioForSelectedProduct, the context cast is outside the try and its failure
     * reaches the caller.
     */
    public static float getPageAspectRatioForSelectedProduct(Context context) {
        Log.i(TAG, "getPageAspectRatioForSelectedProduct: ");
        StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
        Product product = storyApplication.getSelectedProduct();
        float pageAspectRatio = 1f;
        float productWidthMM = 0;
        float productHeightMM = 0;
        try {
            productWidthMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getWidth() / 2f;
            productHeightMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getHeight();
            pageAspectRatio = productWidthMM / productHeightMM;
            pageAspectRatio *= 100;
            pageAspectRatio = Math.round(pageAspectRatio);
            pageAspectRatio /= 100;
            Log.i(TAG, "getPageAspectRatioForSelectedProduct: product.getSku(): " + product.getSku() + ", productWidthMM: " + productWidthMM + ", productHeightMM:  " + productHeightMM + ", pageAspectRatio: " + pageAspectRatio);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getPageAspectRatioForSelectedProduct: pageAspectRatio: " + pageAspectRatio);
        return pageAspectRatio;
    }

    /**
     * Converts the first surface width from millimetres to pixels at the product's dpi, using 25.4
     * mm per inch. Example: 210 mm at 300 dpi gives 300 × 210 / 25.4 ≈ 2480.3. Nothing is caught,
     * so missing data throws.
     */
    public static float getWidthPxForSelectedProduct(Context context) {
        Log.i(TAG, "getWidthPxForSelectedProduct: ");
        StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
        Product product = storyApplication.getSelectedProduct();
        int dpi = product.getSpecifications().getBase().getDpi();
        float productWidthMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getWidth();
        float productWidthPx = dpi * productWidthMM / 25.4f;
        return productWidthPx;
    }

    /**
     * Same conversion for the height. Example: 297 mm at 300 dpi gives ≈ 3507.9 px. Missing data
     * throws to the caller.
     */
    public static float getHeightPxForSelectedProduct(Context context) {
        Log.i(TAG, "getHeightPxForSelectedProduct: ");
        StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
        Product product = storyApplication.getSelectedProduct();
        int dpi = product.getSpecifications().getBase().getDpi();
        float productHeightMM = product.getSpecifications().getDimensions().getSurfaces().get(0).getHeight();
        float productHeightPx = dpi * productHeightMM / 25.4f;
        return productHeightPx;
    }

    /**
     * The last entry in the spine list is used. An 8 mm spine at 300 dpi is about 94.5 px,
     * truncated to 94. No cover, or an empty spine list, gives 0. ixriTra is not read.
     */
    public static int getSpinePxForSelectedProduct(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.i(TAG, "getSpinePxForSelectedProduct: +");
        StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
        Product product = storyApplication.getSelectedProduct();
        // The dpi is read outside the try, so a product without base specifications throws to the
        // caller instead of yielding 0.
        int dpi = product.getSpecifications().getBase().getDpi();
        float coverSpine = 0;
        try {
            int size = product.getSpecifications().getDimensions().getCover().getSpines().size();
            coverSpine = (float) (product.getSpecifications().getDimensions().getCover().getSpines().get(size - 1).getWidth() * dpi / 25.4f);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getSpinePxForSelectedProduct: coverSpine: " + coverSpine + " px");
        return (int) coverSpine;
    }

    /**
     * True only for an aspect of "square", compared case-insensitively. A null product or null
     * aspect gives false.
     */
    public static boolean isSquareBook(Product product) {
        Log.i(TAG, "isSquareBook: ");
        try {
            if (product != null) {
                if (product.getAspect() != null) {
                    Log.i(TAG, "isSquareBook: product.getAspect(): " + product.getAspect());
                    if (product.getAspect().equalsIgnoreCase("square")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isSquareBook. A failed context cast is caught and gives false.
     */
    public static boolean isSquareForSelectedProduct(Context context) {
        Log.i(TAG, "isSquareForSelectedProduct: ");
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getAspect() != null) {
                    Log.i(TAG, "isSquareForSelectedProduct: product.getAspect(): " + product.getAspect());
                    if (product.getAspect().equalsIgnoreCase("square")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for an aspect of "portrait", case-insensitive. An aspect that is neither "square",
     * "portrait" nor "landscape" makes all three of these checks false.
     */
    public static boolean isTallBook(Product product) {
        Log.i(TAG, "isTallBook: ");
        try {
            if (product != null) {
                if (product.getAspect() != null) {
                    Log.i(TAG, "isTallBook: product.getAspect(): " + product.getAspect());
                    if (product.getAspect().equalsIgnoreCase("portrait")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isTallBook, with context failures caught as false.
     */
    public static boolean isTallForSelectedProduct(Context context) {
        Log.i(TAG, "isTallForSelectedProduct: ");
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getAspect() != null) {
                    Log.i(TAG, "isTallForSelectedProduct: product.getAspect(): " + product.getAspect());
                    if (product.getAspect().equalsIgnoreCase("portrait")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for an aspect of "landscape", case-insensitive. A null product or aspect gives
     * false.
     */
    public static boolean isWideBook(Product product) {
        Log.i(TAG, "isWideBook: ");
        try {
            if (product != null) {
                if (product.getAspect() != null) {
                    Log.i(TAG, "isWideBook: product.getAspect(): " + product.getAspect());
                    if (product.getAspect().equalsIgnoreCase("landscape")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isWideBook, with context failures caught as false.
     */
    public static boolean isWideForSelectedProduct(Context context) {
        Log.i(TAG, "isWideForSelectedProduct: ");
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getAspect() != null) {
                    Log.i(TAG, "isWideForSelectedProduct: product.getAspect(): " + product.getAspect());
                    if (product.getAspect().equalsIgnoreCase("landscape")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the specifications' layflat flag. A null product or null specifications gives false.
     */
    public static boolean isLayflatBook(Product product) {
        try {
            if (product != null) {
                if (product.getSpecifications() != null) {
                    return product.getSpecifications().isLayflat();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isLayflatBook. A failed context cast or a missing product gives
     * false.
     */
    public static boolean isLayflatBookForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getSpecifications() != null) {
                    return product.getSpecifications().isLayflat();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the selected product's SKU, not its numeric id. "pap_324" is kept when there is no
     * selected product or it has no SKU. The context cast is outside the try and can throw to the
     * caller.
     */
    public static String getProductIdForSelectedProduct(Context context) {
        Log.i(TAG, "getProductIdForSelectedProduct: ");
        String productId = "pap_324";
        StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
        Product product = storyApplication.getSelectedProduct();
        try {
            if (product != null) {
                if (product.getSku() != null) {
                    productId = product.getSku();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getProductIdForSelectedProduct: productId: " + productId);
        return productId;
    }

    /**
     * Which side counts as the single starting page depends on direction. For a book that
     * isRTLBook reports as right-to-left, a start of "left" gives true. For any other book, a
     * start of "right" gives true. A null start throws inside the try and gives false.
     */
    public static boolean isStartWithSinglePage(Product product) {
        Log.i(TAG, "isStartWithSinglePage: ");
        try {
            if (product != null) {
                if (product.getSpecifications() != null) {
                    if (isRTLBook(product)) {
                        if (product.getSpecifications().getStart().equalsIgnoreCase("left")) {
                            Log.i(TAG, "isStartWithSinglePage: return true");
                            return true;
                        }
                    } else {
                        if (product.getSpecifications().getStart().equalsIgnoreCase("right")) {
                            Log.i(TAG, "isStartWithSinglePage: return true");
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isStartWithSinglePage: return false");
        return false;
    }

    /**
     * Same rule as isStartWithSinglePage, checked with explicit null guards instead of a caught
     * exception. Only the context cast sits outside the try.
     */
    public static boolean isStartWithSinglePageForSelectedProduct(Context context) {
        Log.i(TAG, "isStartWithSinglePageForSelectedProduct: ");
        StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
        Product product = storyApplication.getSelectedProduct();
        try {
            if (isRTLBookForSelectedProduct(context)) {
                if (product != null) {
                    if (product.getSpecifications() != null && product.getSpecifications().getStart() != null && product.getSpecifications().getStart().equalsIgnoreCase("left")) {
                        Log.i(TAG, "isStartWithSinglePageForSelectedProduct: return true");
                        return true;
                    }
                }
            } else {
                if (product != null) {
                    if (product.getSpecifications() != null && product.getSpecifications().getStart() != null && product.getSpecifications().getStart().equalsIgnoreCase("right")) {
                        Log.i(TAG, "isStartWithSinglePageForSelectedProduct: return true");
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isStartWithSinglePageForSelectedProduct: return false");
        return false;
    }

    /**
     * Minimum page count from the specifications. It falls back to 20 when the product,
     * specifications, min block or page value is missing, or when the context cast fails.
     */
    public static int getMinPagesForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getSpecifications() != null && product.getSpecifications().getMin() != null && product.getSpecifications().getMin().getPages() != null) {
                    return product.getSpecifications().getMin().getPages();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 20;
    }

    /**
     * Maximum page count from the specifications, with a fallback of 100 under the same
     * missing-data conditions as the minimum.
     */
    public static int getMaxPagesForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getSpecifications() != null && product.getSpecifications().getMax() != null && product.getSpecifications().getMax().getPages() != null) {
                    return product.getSpecifications().getMax().getPages();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 100;
    }

    /**
     * Product form of getMaxPagesForSelectedProduct, with the same fallback of 100.
     */
    public static int getMaxPages(Product product) {
        try {
            if (product != null) {
                if (product.getSpecifications() != null && product.getSpecifications().getMax() != null && product.getSpecifications().getMax().getPages() != null) {
                    return product.getSpecifications().getMax().getPages();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 100;
    }

    /**
     * True when the first preview entry has exactly one asset. Zero or two or more assets, or no
     * preview, gives false. The preview type is not checked here, so the answer does not depend on
     * isMug.
     */
    public static boolean isFrontOnlyMug(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPreview() != null && product.getPreview().size() > 0
                        && product.getPreview().get(0) != null
                        && product.getPreview().get(0).getAssets() != null
                        && product.getPreview().get(0).getAssets().size() == 1) {
                    Log.i(TAG, "isFrontOnlyMug: product.getSku(): " + product.getSku() + ", return true");
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isFrontOnlyMug: return false");
        return false;
    }

    /**
     * Compares the direction with "rtl" case-insensitively. A null direction throws inside the try
     * and is caught, so such a product is treated as not right-to-left.
     */
    public static boolean isRTLBook(Product product) {
        try {
            if (product != null) {
                if (product.getDirection().equalsIgnoreCase("rtl")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isRTLBook. The context cast is inside the try, so a wrong context
     * gives false.
     */
    public static boolean isRTLBookForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getDirection().equalsIgnoreCase("rtl")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Print type "quikprints", case-insensitive. A null print type throws inside the try and gives
     * false.
     */
    public static boolean isQuikPrints(Product product) {
        try {
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("quikprints")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isQuikPrints, returning false on any failure.
     */
    public static boolean isQuikPrintsForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("quikprints")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Print type "MPSS", case-insensitive, with a null print type caught as false.
     */
    public static boolean isMPSS(Product product) {
        try {
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("MPSS")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isMPSS.
     */
    public static boolean isMPSSForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("MPSS")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Print type "SPSS", case-insensitive, with a null print type caught as false.
     */
    public static boolean isSPSS(Product product) {
        try {
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("SPSS")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isSPSS.
     */
    public static boolean isSPSSForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("SPSS")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the position-th target of the selected product's first surface. A position outside
     * the target list, or any missing link in the chain, is caught and gives null.
     */
    public static Target getMPSSPhotoTarget(Context context, int position) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            return product.getSpecifications().getDimensions().getSurfaces().get(0).getTargets().get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a running photo index to a surface and a slot, then finds the matching PHOTO asset
     * among the page assets. Assets are sorted by zIndex and each is tested against the surface's
     * strategy index, either directly or through its cycle. Only PHOTO assets drawn on that
     * surface are counted, and the one whose count equals the slot is returned. Null is returned
     * when there are no page assets, no match is found, or anything outside the per-asset blocks
     * throws.
     */
    public static ai.dalridex.ixritra.opencart.templates.item.Target getPhotoTargetFromTemplate(Context context, int photoIndex, GetTemplateResponse templateData) {
        try {
            if (templateData != null) {
                if (templateData.getPages() != null && templateData.getPages().getAssets() != null) {
                    Log.i(TAG, "getPhotoTargetFromTemplate: > index: " + photoIndex);
                    // Photos per page come from max photos divided by max pages. When that is 0,
                    // the division on the next line throws ArithmeticException, which the outer
                    // catch turns into null.
                    int numOfPhotosPerPage = getMPSSNumOfPhotosPerPageForSelectedProduct(context);
                    // Strategy indexes start at 1. Example: with 3 photos per page, photo index 7
                    // gives strategyIndex 7 / 3 + 1 = 3 and a slot of 7 % 3 = 1. That is the
                    // second drawn photo on surface 3.
                    int strategyIndex = (photoIndex / numOfPhotosPerPage) + 1;
                    int surfaceIndex = photoIndex % numOfPhotosPerPage;
                    Log.i(TAG, "getPhotoTargetFromTemplate: >> numOfPhotosPerPage: " + numOfPhotosPerPage + ", strategyIndex: " + strategyIndex + ", photoIndexInSurface: " + surfaceIndex);
                    int photoCount = 0;
                    // Sorting by zIndex fixes the order in which photo slots are numbered within a
                    // surface.
                    List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getPages().getAssets());
                    for (Asset asset : sortedAssetList) {
                        int cycle = 0;
                        boolean needToDraw = false;
                        try {
                            if (asset.getCycle() != null) {
                                cycle = asset.getCycle().intValue();
                            }
                            // A strategy list that names the surface index draws the asset there
                            // directly.
                            if (asset.getStrategy() != null && asset.getStrategy().contains(strategyIndex)) {
                                Log.i(TAG, "getPhotoTargetFromTemplate: >> needToDraw asset.getId(): " + asset.getId() + ", strategy contains strategyIndex: " + strategyIndex);
                                needToDraw = true;
                            } else if (asset.getCyclable() != null && asset.getCyclable() == true && asset.getStrategy() != null && asset.getCycle() != null) {
                                if (asset.getCycle().intValue() > 0) {
                                    // a cyclable asset repeats every "cycle" surfaces after each of its strategy indexes
                                    for (int n : asset.getStrategy()) {
                                        cycle = asset.getCycle().intValue();
                                        int index = n + cycle;
                                        // Example: strategy [2] and cycle 4, asked for surface 10.
                                        // The index starts at 6, which is not a match, then steps
                                        // to 10 and matches. Surfaces 2, 6, 10 and 14 draw this
                                        // asset, and surface 3 does not.
                                        while (strategyIndex >= index) {
                                            try {
                                                if (strategyIndex == index) {
                                                    Log.i(TAG, "getPhotoTargetFromTemplate: >>> needToDraw by cycle asset.getId(): " + asset.getId() + ", cycle contains strategyIndex: " + strategyIndex + ", cycle: " + cycle);
                                                    needToDraw = true;
                                                    break;
                                                }
                                                // The break below only leaves the while loop.
                                                // Remaining strategy entries are still tried, but
                                                // needToDraw stays true once set.
                                                cycle += asset.getCycle().intValue();
                                                index = n + cycle;
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // An asset whose strategy or cycle cannot be read is skipped entirely
                            // and does not take a photo slot.
                            e.printStackTrace();
                            continue;
                        }
                        try {
                            // Text and other asset types, and photos not drawn on this surface,
                            // never advance photoCount. Slot numbers therefore count only the
                            // drawn photos.
                            if (needToDraw == true && asset != null) {
                                if (asset.getType() != null) {
                                    if (asset.getType().equals("PHOTO")) {
                                        if (surfaceIndex == photoCount) {
                                            Log.i(TAG, "getPhotoTargetFromTemplate: >>>> RETURN index: " + photoIndex + ", templateResponse.getId(): " + templateData.getId() + ", asset.getId(): " + asset.getId() + ", photoIndex: " + photoCount);
                                            return asset.getTarget();
                                        }
                                        photoCount++;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Same surface and slot search as the template overload, but over a caller-supplied list. No
     * zIndex sort is applied here, so slots follow the list's own order. A null list, or zero
     * photos per page, gives null.
     */
    public static ai.dalridex.ixritra.opencart.templates.item.Target getPhotoTargetFromTemplate(Context context, int photoIndex, List<Asset> assetList) {
        if (assetList != null) {
            try {
                // The assets are iterated from a copy, so the caller's list is read but never
                // reordered or changed.
                List<Asset> sortedAssetList = new LinkedList<>();
                sortedAssetList.addAll(assetList);
                Log.i(TAG, "getPhotoTargetFromTemplate: > index: " + photoIndex);
                int numOfPhotosPerPage = getMPSSNumOfPhotosPerPageForSelectedProduct(context);
                // Same mapping as the template overload: strategy indexes start at 1 and the slot
                // is the remainder.
                int strategyIndex = (photoIndex / numOfPhotosPerPage) + 1;
                int surfaceIndex = photoIndex % numOfPhotosPerPage;
                Log.i(TAG, "getPhotoTargetFromTemplate: >> numOfPhotosPerPage: " + numOfPhotosPerPage + ", strategyIndex: " + strategyIndex + ", photoIndexInSurface: " + surfaceIndex);
                int photoCount = 0;
                for (Asset asset : sortedAssetList) {
                    int cycle = 0;
                    boolean needToDraw = false;
                    try {
                        if (asset.getCycle() != null) {
                            cycle = asset.getCycle().intValue();
                        }
                        if (asset.getStrategy() != null && asset.getStrategy().contains(strategyIndex)) {
                            Log.i(TAG, "getPhotoTargetFromTemplate: >> needToDraw asset.getId(): " + asset.getId() + ", strategy contains strategyIndex: " + strategyIndex);
                            needToDraw = true;
                        } else if (asset.getCyclable() != null && asset.getCyclable() == true && asset.getStrategy() != null && asset.getCycle() != null) {
                            if (asset.getCycle().intValue() > 0) {
                                // a cyclable asset repeats every "cycle" surfaces after each of its strategy indexes
                                for (int n : asset.getStrategy()) {
                                    cycle = asset.getCycle().intValue();
                                    int index = n + cycle;
                                    while (strategyIndex >= index) {
                                        try {
                                            if (strategyIndex == index) {
                                                Log.i(TAG, "getPhotoTargetFromTemplate: >>> needToDraw by cycle asset.getId(): " + asset.getId() + ", cycle contains strategyIndex: " + strategyIndex + ", cycle: " + cycle);
                                                needToDraw = true;
                                                break;
                                            }
                                            cycle += asset.getCycle().intValue();
                                            index = n + cycle;
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A failure while testing one asset skips it without ending the search.
                        e.printStackTrace();
                        continue;
                    }
                    try {
                        if (needToDraw == true && asset != null) {
                            if (asset.getType() != null) {
                                if (asset.getType().equals("PHOTO")) {
                                    // The match is the drawn PHOTO asset whose zero-based count
                                    // equals the slot.
                                    if (surfaceIndex == photoCount) {
                                        Log.i(TAG, "getPhotoTargetFromTemplate: >>>> RETURN index: " + photoIndex + ", asset.getId(): " + asset.getId() + ", photoIndex: " + photoCount);
                                        return asset.getTarget();
                                    }
                                    photoCount++;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Calendar photos need no per-page slot. Index 0 selects the first cover photo when the cover
     * has one. Otherwise the index, shifted by one when the cover has no photo, is used directly
     * as a strategy index over the zIndex-sorted page assets. The first drawn PHOTO asset on that
     * page is returned.
     */
    public static ai.dalridex.ixritra.opencart.templates.item.Target getCalendarPhotoTarget(Context context, int photoIndex, GetTemplateResponse templateData) {
        try {
            if (templateData != null) {
                Log.i(TAG, "getCalendarPhotoTarget: index: " + photoIndex);
                boolean isCover = false;
                // The cover has a photo when any non-null asset on it has type "PHOTO". The scan
                // stops at the first one.
                if (templateData.getCover() != null) {
                    if (templateData.getCover().getAssets() != null) {
                        List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getCover().getAssets());
                        for (Asset asset : sortedAssetList) {
                            try {
                                if (asset == null) {
                                    continue;
                                }
                                if (asset.getType() == null) {
                                    continue;
                                }
                                if (asset.getType().equals("PHOTO")) {
                                    isCover = true;
                                    break;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        if (isCover == true) {
                            // Index 0 with a cover photo returns the first cover PHOTO in zIndex
                            // order. Other indexes skip the cover and search the pages.
                            if (photoIndex == 0) {
                                for (Asset asset : sortedAssetList) {
                                    if (asset != null && asset.getType() != null) {
                                        if (asset.getType().equals("PHOTO")) {
                                            Log.i(TAG, "getCalendarPhotoTarget: 1 asset.getTarget(): " + asset.getTarget());
                                            return asset.getTarget();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // without a cover photo, the first photo goes to the first page
                if (isCover == false) {
                    photoIndex++;
                }
                // With a cover photo, photoIndex keeps its value, so index 1 asks for strategy 1.
                // Without one, index 0 becomes strategy 1. Either way, the first drawn PHOTO asset
                // on that strategy is returned, with no counting of slots.
                if (templateData.getPages() != null && templateData.getPages().getAssets() != null) {
                    List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getPages().getAssets());
                    // Unlike the photo-target search, there is no per-asset try in this loop. An
                    // exception from any one asset ends the whole search in the outer catch, which
                    // gives null.
                    for (Asset asset : sortedAssetList) {
                        int cycle = 0;
                        boolean needToDraw = false;
                        if (asset.getCycle() != null) {
                            cycle = asset.getCycle().intValue();
                        }
                        if (asset.getStrategy() != null && asset.getStrategy().contains(photoIndex)) {
                            Log.i(TAG, "getCalendarPhotoTarget: >> needToDraw asset.getId(): " + asset.getId() + ", strategy contains strategyIndex: " + photoIndex);
                            needToDraw = true;
                        } else if (asset.getCyclable() != null && asset.getCyclable() == true && asset.getStrategy() != null && asset.getCycle() != null) {
                            if (asset.getCycle().intValue() > 0) {
                                // a cyclable asset repeats every "cycle" surfaces after each of its strategy indexes
                                for (int n : asset.getStrategy()) {
                                    cycle = asset.getCycle().intValue();
                                    int index = n + cycle;
                                    while (photoIndex >= index) {
                                        try {
                                            if (photoIndex == index) {
                                                Log.i(TAG, "getCalendarPhotoTarget: >>> needToDraw by cycle asset.getId(): " + asset.getId() + ", cycle contains strategyIndex: " + photoIndex + ", cycle: " + cycle);
                                                needToDraw = true;
                                                break;
                                            }
                                            cycle += asset.getCycle().intValue();
                                            index = n + cycle;
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (needToDraw == true && asset != null) {
                            if (asset.getType() != null) {
                                if (asset.getType().equals("PHOTO")) {
                                    Log.i(TAG, "getCalendarPhotoTarget: 2 asset.getTarget(): " + asset.getTarget());
                                    return asset.getTarget();
                                }
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "getCalendarPhotoTarget: return null!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the photoIndex-th PHOTO asset's target, counted from 0, in the order the list is
     * given. No zIndex sort is applied. A null list or an index past the last photo gives null.
     */
    public static ai.dalridex.ixritra.opencart.templates.item.Target getCalendarCoverPhotoTarget(Context context, int photoIndex, List<Asset> assetsList) {
        try {
            if (assetsList != null) {
                Log.i(TAG, "getCalendarCoverPhotoTarget: index: " + photoIndex);
                // Starting at -1 makes the first PHOTO asset count as index 0.
                int photoCount = -1;
                List<Asset> sortedAssetList = new LinkedList<>();
                sortedAssetList.addAll(assetsList);
                for (Asset asset : sortedAssetList) {
                    if (asset != null && asset.getType() != null) {
                        if (asset.getType().equals("PHOTO")) {
                            photoCount++;
                            if (photoCount == photoIndex) {
                                Log.i(TAG, "getCalendarCoverPhotoTarget: asset.getTarget(): " + asset.getTarget());
                                return asset.getTarget();
                            }
                        }
                    }
                }
            }
            Log.i(TAG, "getCalendarCoverPhotoTarget: return null!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the same cover test as getCalendarPhotoTarget: true when any non-null cover asset
     * has type "PHOTO". A null template, a missing cover or missing cover assets gives false.
     */
    public static boolean isCoverPhotoInCalendar(Context context, GetTemplateResponse templateData) {
        boolean isCalendarCoverPhoto = false;
        try {
            if (templateData != null) {
                Log.i(TAG, "isCoverPhotoInCalendar: +");
                if (templateData.getCover() != null) {
                    if (templateData.getCover().getAssets() != null) {
                        List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getCover().getAssets());
                        for (Asset asset : sortedAssetList) {
                            try {
                                if (asset == null) {
                                    continue;
                                }
                                if (asset.getType() == null) {
                                    continue;
                                }
                                if (asset.getType().equals("PHOTO")) {
                                    isCalendarCoverPhoto = true;
                                    break;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.i(TAG, "isCoverPhotoInCalendar: isCoverPhoto: " + isCalendarCoverPhoto);
                return isCalendarCoverPhoto;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isCoverPhotoInCalendar: return false!");
        return false;
    }

    /**
     * Relative placement of the position-th target on the selected product's first surface. An
     * out-of-range position or any missing link gives null.
     */
    public static Relative getMPSSPhotoRelativeForSelectedProduct(Context context, int position) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            return product.getSpecifications().getDimensions().getSurfaces().get(0).getTargets().get(position).getRelative();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Product form of getMPSSPhotoRelativeForSelectedProduct, with the same null result on
     * failure.
     */
    public static Relative getMPSSPhotoRelative(Product product, int position) {
        try {
            return product.getSpecifications().getDimensions().getSurfaces().get(0).getTargets().get(position).getRelative();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Max pages for the selected product. It falls back to 0 here, whereas
     * getMaxPagesForSelectedProduct falls back to 100 for the same missing data.
     */
    public static int getMPSSNumOfMaxPagesForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            return product.getSpecifications().getMax().getPages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Product form of getMPSSNumOfMaxPagesForSelectedProduct, with a fallback of 0.
     */
    public static int getMPSSNumOfMaxPages(Product product) {
        try {
            return product.getSpecifications().getMax().getPages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Integer division of max photos by max pages, truncated. Example: 50 photos over 20 pages
     * gives 2. Zero pages, or a missing value, is caught and gives 0. The photo-target searches
     * then fail and return null.
     */
    public static int getMPSSNumOfPhotosPerPageForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            return product.getSpecifications().getMax().getPhotos() / product.getSpecifications().getMax().getPages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Product form of the photos-per-page division, with the same truncation and the same 0 on
     * failure.
     */
    public static int getMPSSNumOfPhotosPerPage(Product product) {
        try {
            return product.getSpecifications().getMax().getPhotos() / product.getSpecifications().getMax().getPages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Max photo count of the selected product, or 0 when it cannot be read.
     */
    public static int getMPSSMaxNumOfPhtos(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            return product.getSpecifications().getMax().getPhotos();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the first surface's background colour string as stored, including null. "#FFFFFF" is
     * only used when reading the chain throws.
     */
    public static String getMPSSSurfaceBGColorForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            return product.getSpecifications().getDimensions().getSurfaces().get(0).getBackground().getColor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "#FFFFFF";
    }

    /**
     * Unlike the selected-product form, every step is null-checked, and a null colour is also
     * replaced by "#FFFFFF".
     */
    public static String getMPSSSurfaceBGColor(Product product) {
        try {
            if (product != null && product.getSpecifications() != null && product.getSpecifications().getDimensions() != null) {
                if (product.getSpecifications().getDimensions().getSurfaces() != null && product.getSpecifications().getDimensions().getSurfaces().size() > 0) {
                    if (product.getSpecifications().getDimensions().getSurfaces().get(0) != null && product.getSpecifications().getDimensions().getSurfaces().get(0).getBackground() != null) {
                        if (product.getSpecifications().getDimensions().getSurfaces().get(0).getBackground().getColor() != null) {
                            return product.getSpecifications().getDimensions().getSurfaces().get(0).getBackground().getColor();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "#FFFFFF";
    }

    /**
     * The RectF carries the four bleed margins of the first surface in its left, top, right and
     * bottom fields. These are margins, not rectangle coordinates. An empty surface list or
     * missing bleed data is caught and gives null.
     */
    public static RectF getBleedMM(Product product) {
        try {
            if (product != null && product.getSpecifications() != null && product.getSpecifications().getDimensions() != null) {
                if (product.getSpecifications().getDimensions().getSurfaces() != null) {
                    Surface surface = product.getSpecifications().getDimensions().getSurfaces().get(0);
                    return new RectF(surface.getBleed().getLeft(), surface.getBleed().getTop(),
                            surface.getBleed().getRight(), surface.getBleed().getBottom());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Selected-product form of getBleedMM, returning null on any failure, including a wrong
     * context.
     */
    public static RectF getBleedMMForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null && product.getSpecifications() != null && product.getSpecifications().getDimensions() != null) {
                if (product.getSpecifications().getDimensions().getSurfaces() != null) {
                    Surface surface = product.getSpecifications().getDimensions().getSurfaces().get(0);
                    return new RectF(surface.getBleed().getLeft(), surface.getBleed().getTop(),
                            surface.getBleed().getRight(), surface.getBleed().getBottom());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks only at the assets of the first overlay, for a type equal to "mask" with exact case.
     * An empty overlay list or a null asset type is caught and gives false.
     */
    public static boolean isExistMaskAssets(Product product) {
        try {
            if (product != null) {
                if (product.getOverlays() != null) {
                    for (ai.ixritra.aibooks.products.item.Asset asset : product.getOverlays().get(0).getAssets()) {
                        if (asset.getType().equals("mask")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isExistMaskAssets, with the same first-overlay rule.
     */
    public static boolean isExistMaskAssetsForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getOverlays() != null) {
                    for (ai.ixritra.aibooks.products.item.Asset asset : product.getOverlays().get(0).getAssets()) {
                        if (asset.getType().equals("mask")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Minimum photo count of the selected product, or 0 when any link is missing.
     */
    public static int getMinPhotosForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getSpecifications() != null && product.getSpecifications().getMin() != null && product.getSpecifications().getMin().getPhotos() != null) {
                    return product.getSpecifications().getMin().getPhotos();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Product form of the minimum photo count. The context argument plays no part in the result.
     */
    public static int getMinPhotos(Context context, Product product) {
        try {
            if (product != null) {
                if (product.getSpecifications() != null && product.getSpecifications().getMin() != null && product.getSpecifications().getMin().getPhotos() != null) {
                    return product.getSpecifications().getMin().getPhotos();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Maximum photo count of the selected product, or 0 when any link is missing.
     */
    public static int getMaxPhotosForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getSpecifications() != null && product.getSpecifications().getMax() != null && product.getSpecifications().getMax().getPhotos() != null) {
                    return product.getSpecifications().getMax().getPhotos();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Product form of the maximum photo count, with a fallback of 0.
     */
    public static int getMaxPhotos(Context context, Product product) {
        try {
            if (product != null) {
                if (product.getSpecifications() != null && product.getSpecifications().getMax() != null && product.getSpecifications().getMax().getPhotos() != null) {
                    return product.getSpecifications().getMax().getPhotos();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Print type "calendar", case-insensitive. A null print type is caught and gives false.
     */
    public static boolean isCalendar(Product product) {
        try {
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("calendar")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isCalendar.
     */
    public static boolean isCalendarForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPrintType().equalsIgnoreCase("calendar")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The templates value is a Boolean. Null and false both give false.
     */
    public static boolean isTemplates(Product product) {
        try {
            if (product != null) {
                if (product.getTemplates() != null && product.getTemplates() == true) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isTemplates.
     */
    public static boolean isTemplatesForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getTemplates() != null && product.getTemplates() == true) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the captionIndex-th TEXT asset on the cover in zIndex order, counting disabled
     * captions too, and reports whether it is disabled. A null disabled flag counts as enabled. An
     * index past the last caption, a null template, or a missing cover gives false.
     */
    public static boolean isDisabledTextInCover(Context context, GetTemplateResponse templateData, int captionIndex) {
        try {
            if (templateData != null) {
                Log.i(TAG, "isDisabledTextInCover: index: " + captionIndex);
                List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getCover().getAssets());
                // Starting at -1 makes the first TEXT asset index 0.
                int textCount = -1;
                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                    if (asset != null && asset.getType() != null) {
                        if (asset.getType().equals("TEXT")) {
                            textCount++;
                            if (textCount == captionIndex) {
                                if (asset.getDisabled() != null && asset.getDisabled() == true) {
                                    Log.i(TAG, "isDisabledTextInCover: return true");
                                    return true;
                                }
                                Log.i(TAG, "isDisabledTextInCover: return false");
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds an id from the product SKU, an underscore and the current time in milliseconds. For
     * example, SKU "abc" gives "abc_" followed by the millisecond count. Two calls for the same
     * SKU in the same millisecond produce the same id. A null project or product gives null.
     */
    public static String createIxriTraId(PrintProject printProject) {
        try {
            Log.i(TAG, "createIxriTraId: project.getProduct().getSku(): " + printProject.getProduct().getSku());
            if (printProject != null && printProject.getProduct() != null) {
                String ixriTraId = printProject.getProduct().getSku() + "_" + System.currentTimeMillis();
                Log.i(TAG, "createIxriTraId: ixriTraId: " + ixriTraId);
                return ixriTraId;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the line count of a TEXT asset on one page surface. strategyIndex picks the surface
     * by the same strategy and cycle rule as the photo search. surfaceIndex is the zero-based
     * position of the text among the TEXT assets drawn there, in zIndex order. When nothing
     * matches or the template lacks page assets, the result is 1.
     */
    public static int getTextLinesFromTemplate(Context context, int strategyIndex, int surfaceIndex, GetTemplateResponse templateData) {
        try {
            if (templateData != null) {
                if (templateData.getPages() != null && templateData.getPages().getAssets() != null) {
                    Log.i(TAG, "getTextLinesFromTemplate: > strategyIndex: " + strategyIndex + ", surfaceIndex: " + strategyIndex + ", targetTextIndex: " + surfaceIndex);
                    int textCount = -1;
                    List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getPages().getAssets());
                    for (Asset asset : sortedAssetList) {
                        int cycle = 0;
                        boolean needToDraw = false;
                        try {
                            if (asset.getCycle() != null) {
                                cycle = asset.getCycle();
                            }
                            // A direct strategy match; a cyclable asset is instead matched at n +
                            // k × cycle as in the photo search.
                            if (asset.getStrategy() != null && asset.getStrategy().contains(strategyIndex)) {
                                Log.i(TAG, "getTextLinesFromTemplate: >> needToDraw asset.getId(): " + asset.getId() + ", strategy contains strategyIndex: " + strategyIndex);
                                needToDraw = true;
                            } else if (asset.getCyclable() != null && asset.getCyclable() == true && asset.getStrategy() != null && asset.getCycle() != null) {
                                if (asset.getCycle() > 0) {
                                    // a cyclable asset repeats every "cycle" surfaces after each of its strategy indexes
                                    for (int n : asset.getStrategy()) {
                                        cycle = asset.getCycle();
                                        int index = n + cycle;
                                        while (strategyIndex >= index) {
                                            try {
                                                if (strategyIndex == index) {
                                                    Log.i(TAG, "getTextLinesFromTemplate: >>> needToDraw by cycle asset.getId(): " + asset.getId() + ", cycle contains strategyIndex: " + strategyIndex + ", cycle: " + cycle);
                                                    needToDraw = true;
                                                    break;
                                                }
                                                cycle += asset.getCycle().intValue();
                                                index = n + cycle;
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // An asset whose strategy or cycle cannot be read is skipped and takes
                            // no text position.
                            continue;
                        }
                        try {
                            if (needToDraw == true && asset != null) {
                                if (asset.getType() != null) {
                                    if (asset.getType().equals("TEXT")) {
                                        // Only TEXT assets drawn on this surface advance the
                                        // count, so photos and other types never shift text
                                        // positions.
                                        textCount++;
                                        if (surfaceIndex == textCount) {
                                            Log.i(TAG, "getTextLinesFromTemplate: return textIndex: " + textCount + ", asset.getLines(): " + asset.getLines());
                                            return asset.getLines();
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getTextLinesFromTemplate: return 1!");
        return 1;
    }

    /**
     * True when any TEXT asset drawn on the given surface is not disabled. Surface 0 reads the
     * cover assets and any other value reads the page assets, both in zIndex order. The surface
     * index itself is the strategy index matched against each asset.
     */
    public static boolean isUserInputTextFromTemplate(Context context, int surfaceIndex, GetTemplateResponse templateData) {
        try {
            if (templateData != null) {
                // The page assets must exist even when surface 0 reads the cover, since this check
                // guards both branches.
                if (templateData.getPages() != null && templateData.getPages().getAssets() != null) {
                    Log.i(TAG, "isUserInputTextFromTemplate: > strategyIndex: " + surfaceIndex + ", surfaceIndex: " + surfaceIndex);
                    List<Asset> sortedAssetList = new LinkedList<>();
                    // On surface 0, a cover asset is drawn when its strategy contains 0.
                    if (surfaceIndex == 0) {
                        sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getCover().getAssets());
                    } else {
                        sortedAssetList = Utils.sortAssetsByzIndex(context, templateData.getPages().getAssets());
                    }
                    for (Asset asset : sortedAssetList) {
                        int cycle = 0;
                        boolean needToDraw = false;
                        try {
                            if (asset.getCycle() != null) {
                                cycle = asset.getCycle();
                            }
                            if (asset.getStrategy() != null && asset.getStrategy().contains(surfaceIndex)) {
                                Log.i(TAG, "isUserInputTextFromTemplate: >> needToDraw asset.getId(): " + asset.getId() + ", strategy contains strategyIndex: " + surfaceIndex);
                                needToDraw = true;
                            } else if (asset.getCyclable() != null && asset.getCyclable() == true && asset.getStrategy() != null && asset.getCycle() != null) {
                                if (asset.getCycle().intValue() > 0) {
                                    // a cyclable asset repeats every "cycle" surfaces after each of its strategy indexes
                                    for (int n : asset.getStrategy()) {
                                        cycle = asset.getCycle();
                                        int index = n + cycle;
                                        while (surfaceIndex >= index) {
                                            try {
                                                if (surfaceIndex == index) {
                                                    Log.i(TAG, "isUserInputTextFromTemplate: >>> needToDraw by cycle asset.getId(): " + asset.getId() + ", cycle contains strategyIndex: " + surfaceIndex + ", cycle: " + cycle);
                                                    needToDraw = true;
                                                    break;
                                                }
                                                cycle += asset.getCycle().intValue();
                                                index = n + cycle;
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            continue;
                        }
                        try {
                            if (needToDraw == true && asset != null) {
                                if (asset.getType() != null) {
                                    if (asset.getType().equals("TEXT")) {
                                        // A null disabled flag counts as enabled, like a false
                                        // one.
                                        if (asset.getDisabled() == null || (asset.getDisabled() != null && asset.getDisabled() != true)) {
                                            Log.i(TAG, "isUserInputTextFromTemplate: return true!");
                                            return true;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isUserInputTextFromTemplate: return false!");
        return false;
    }

    /**
     * Adds up the month counts of every year in the template metadata. Example: two years of 12
     * months each gives 24. If a year's months cannot be read, the total reached before that year
     * is returned.
     */
    public static int getNumOfMonth(Context context, GetTemplateResponse templateData) {
        int numOfMonth = 0;
        try {
            if (templateData != null) {
                if (templateData.getMetadata() != null) {
                    if (templateData.getMetadata().getYears() != null) {
                        List<Year> yearList = templateData.getMetadata().getYears();
                        for (Year year : yearList) {
                            Log.i(TAG, "getNumOfMonth: year.getMonths().size(): " + year.getMonths().size());
                            numOfMonth += year.getMonths().size();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return numOfMonth;
    }

    /**
     * The background flag is a Boolean. Null and false both give false, as does a missing
     * userInput block.
     */
    public static boolean isUserInputBackground(Product product) {
        try {
            if (product != null) {
                if (product.getUserInput() != null && product.getUserInput().getBackground() != null && product.getUserInput().getBackground() == true) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isUserInputBackground.
     */
    public static boolean isUserInputBackgroundForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getUserInput() != null && product.getUserInput().getBackground() != null && product.getUserInput().getBackground() == true) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True whenever the template has a cover object, whether or not that cover holds any assets.
     */
    public static boolean isCalendarCover(Context context, GetTemplateResponse templateData) {
        try {
            if (templateData != null) {
                if (templateData.getCover() != null) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts cover TEXT assets whose disabled flag is null or false, in the list's own order. A
     * failing asset is skipped. A null template or a missing cover gives 0.
     */
    public static int getNumOfCaptionsOnTheCover(Context context, GetTemplateResponse templateData) {
        int numOfCaptions = 0;
        try {
            Log.i(TAG, "getNumOfCaptionsOnTheCover: +");
            if (templateData != null && templateData.getCover() != null && templateData.getCover().getAssets() != null) {
                List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetList = templateData.getCover().getAssets();
                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assetList) {
                    try {
                        if (asset == null) {
                            continue;
                        }
                        if (asset.getType() == null) {
                            continue;
                        }
                        if (asset.getType().equals("TEXT")) {
                            if (asset.getDisabled() == null || (asset.getDisabled() != null && asset.getDisabled() != true)) {
                                Log.i(TAG, "getNumOfCaptionsOnTheCover: asset.getId(): " + asset.getId() + ", enabled caption!");
                                numOfCaptions++;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "getNumOfCaptionsOnTheCover: no cover!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getNumOfCaptionsOnTheCover: return numOfCaptions: " + numOfCaptions);
        return numOfCaptions;
    }

    /**
     * Print type "ixritra", case-insensitive, with an explicit null check instead of a caught
     * exception.
     */
    public static boolean isIxriTra(Product product) {
        try {
            if (product != null) {
                if (product.getPrintType() != null) {
                    if (product.getPrintType().equalsIgnoreCase("ixritra")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isIxriTra.
     */
    public static boolean isIxriTraForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPrintType() != null) {
                    if (product.getPrintType().equalsIgnoreCase("ixritra")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Preview type "mug", case-insensitive. A null preview type gives false.
     */
    public static boolean isMug(Product product) {
        try {
            if (product != null) {
                if (product.getPreviewType() != null) {
                    if (product.getPreviewType().equalsIgnoreCase("mug")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isMug.
     */
    public static boolean isMugForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPreviewType() != null) {
                    if (product.getPreviewType().equalsIgnoreCase("mug")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Preview type "photoblock", case-insensitive. A null preview type gives false.
     */
    public static boolean isPhotoBlock(Product product) {
        try {
            if (product != null) {
                if (product.getPreviewType() != null) {
                    if (product.getPreviewType().equalsIgnoreCase("photoblock")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isPhotoBlock.
     */
    public static boolean isPhotoBlockSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getPreviewType() != null) {
                    if (product.getPreviewType().equalsIgnoreCase("photoblock")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Any non-null subscription object makes this true. There is no try here, so a null product
     * throws.
     */
    public static boolean isSubscriptionProduct(Product product) {
        if (product.getSubscription() != null) {
            return true;
        }
        return false;
    }

    /**
     * The unique-photos option is a string, so "true" matches in any case. Any other value, or a
     * missing option, gives false.
     */
    public static boolean isUniquePhotos(Product product) {
        try {
            if (product != null) {
                if (product.getOptions() != null && product.getOptions().getUniquePhotos() != null) {
                    if (product.getOptions().getUniquePhotos().equalsIgnoreCase("true")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selected-product form of isUniquePhotos.
     */
    public static boolean isUniquePhotosForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            if (product != null) {
                if (product.getOptions() != null && product.getOptions().getUniquePhotos() != null) {
                    if (product.getOptions().getUniquePhotos().equalsIgnoreCase("true")) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns the relative placement of the first target on the first surface into a rectangle.
     * Example: x 0.1, y 0.2, width 0.8, height 0.6 gives left 0.1, top 0.2, right 0.9, bottom 0.8.
     * An empty target list or missing relative data is caught and gives null.
     */
    public static RectF getSurfacesTarget(Product product) {
        try {
            List<Target> targetList = product.getSpecifications().getDimensions().getSurfaces().get(0).getTargets();
            Target target = targetList.get(0);
            if (target != null) {
                RectF rectF = new RectF();
                rectF.left = target.getRelative().getX();
                rectF.top = target.getRelative().getY();
                rectF.right = target.getRelative().getX() + target.getRelative().getWidth();
                rectF.bottom = target.getRelative().getY() + target.getRelative().getHeight();
                return rectF;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Selected-product form of getSurfacesTarget, with the same relative rectangle and the same
     * null result on failure.
     */
    public static RectF getSurfacesTargetForSelectedProduct(Context context) {
        try {
            StoryApplication storyApplication = (StoryApplication) ((Activity) context).getApplication();
            Product product = storyApplication.getSelectedProduct();
            List<Target> targetList = product.getSpecifications().getDimensions().getSurfaces().get(0).getTargets();
            Target target = targetList.get(0);
            if (target != null) {
                RectF rectF = new RectF();
                rectF.left = target.getRelative().getX();
                rectF.top = target.getRelative().getY();
                rectF.right = target.getRelative().getX() + target.getRelative().getWidth();
                rectF.bottom = target.getRelative().getY() + target.getRelative().getHeight();
                return rectF;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
