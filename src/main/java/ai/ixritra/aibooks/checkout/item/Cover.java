/*
 * Holds one cover choice as Gson reads it from JSON: its name, description, price text, whether it
 * is recommended and an int resource id, with only getters and setters.
 */
package ai.ixritra.aibooks.checkout.item;

import com.google.gson.annotations.SerializedName;

public class Cover {

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * The price is kept as text exactly as received, so nothing can add or compare prices without
     * parsing them first.
     */
    @SerializedName("price")
    private String price;

    /**
     * Left false when the key is absent, because Gson does not touch a primitive field the JSON
     * lacks.
     */
    @SerializedName("recommended")
    private boolean recommended;

    /**
     * Likewise left at 0 when the JSON has no such key.
     */
    @SerializedName("coverResourceId")
    private int coverResourceId;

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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public int getCoverResourceId() {
        return coverResourceId;
    }

    public void setCoverResourceId(int coverResourceId) {
        this.coverResourceId = coverResourceId;
    }
}
