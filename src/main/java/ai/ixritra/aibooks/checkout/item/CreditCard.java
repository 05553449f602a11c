/*
 * Carries a stored card's holder name, scheme and card number as three strings for Gson to read
 * and write; nothing here checks or formats them.
 */
package ai.ixritra.aibooks.checkout.item;

import com.google.gson.annotations.SerializedName;

public class CreditCard {

    @SerializedName("name")
    private String name;

    @SerializedName("scheme")
    private String scheme;

    /**
     * Kept as a String, so leading zeros survive exactly as received.
     */
    @SerializedName("cardNumber")
    private String cardNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
