/*
 * Plain holder that Gson fills from JSON by the serialized names, one object per suggested place,
 * with only getters and setters and no logic of its own.
 */
package ai.ixritra.aibooks.checkout.item;

import com.google.gson.annotations.SerializedName;

/**
 * A place offered while the user types an address or looks for a store.
 */
public class AddressPrediction {

    @SerializedName("name")
    private String name;

    /**
     * The place's identifier as received, kept as text and passed on unchanged.
     */
    @SerializedName("placeId")
    private String placeId;

    /**
     * Stays false when the JSON has no such key, since Gson leaves an absent boolean at its
     * default.
     */
    @SerializedName("googleLogo")
    private boolean googleLogo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public boolean isGoogleLogo() {
        return googleLogo;
    }

    public void setGoogleLogo(boolean googleLogo) {
        this.googleLogo = googleLogo;
    }
}
