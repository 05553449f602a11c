/*
 * Asks for the variations of one product: Gson sends the id and amount set here, with 0 for either
 * one left unset.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class CartVariationRequestItem {

    @SerializedName("id")
    private int id;

    @SerializedName("amount")
    private int amount;

    public void setId(int id) {
        this.id = id;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
