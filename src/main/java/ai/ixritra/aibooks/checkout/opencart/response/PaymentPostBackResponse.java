/*
 * Read-only reply whose only field is a date string, kept as text and not parsed here.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.SerializedName;

public class PaymentPostBackResponse {

    @SerializedName("date")
    private String date;

    public String getDate() {
        return date;
    }
}
