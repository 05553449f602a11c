/*
 * A print product read from JSON by Gson, together with its nested photo limits and its price
 * tiers. Gson builds Limits and each PricePack from the matching nested objects. Every field is
 * read-only after parsing.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A print product of the older print-type screens.
 */
public class Product {

    /**
     * uuid is read as an int. A numeric string parses, but a non-numeric string value makes Gson
     * fail rather than keep the text.
     */
    @SerializedName("uuid")
    private int uuid;

    @SerializedName("name")
    private String name;

    @SerializedName("size")
    private String size;

    @SerializedName("thumbnail")
    private String thumbnail;

    @SerializedName("currency")
    private String currency;

    /**
     * width and height are ints and read as 0 when missing. Their unit is not stated here.
     */
    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    @SerializedName("limits")
    private Limits limits;

    /**
     * Null when the key is absent from the JSON.
     */
    @SerializedName("pricePacks")
    private List<PricePack> pricePacks;

    public int getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCurrency() {
        return currency;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Limits getLimits() {
        return limits;
    }

    public List<PricePack> getPricePacks() {
        return pricePacks;
    }

    /**
     * Holds the photo-count bounds and a dpi value from the nested limits object. Nothing here
     * checks that minPhotos is at most maxPhotos.
     */
    public static class Limits {

        @SerializedName("minPhotos")
        private int minPhotos;

        @SerializedName("maxPhotos")
        private int maxPhotos;

        @SerializedName("dpi")
        private int dpi;

        public int getMinPhotos() {
            return minPhotos;
        }

        public int getMaxPhotos() {
            return maxPhotos;
        }

        public int getDpi() {
            return dpi;
        }
    }
}
