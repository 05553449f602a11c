/*
 * Read-only reply with a customer's name, contact fields and storeId, filled by deserialization
 * from the matching @SerializedName keys.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.SerializedName;

public class GetCustomerResponse {

    @SerializedName("firstname")
    private String firstname;

    @SerializedName("lastname")
    private String lastname;

    @SerializedName("email")
    private String email;

    @SerializedName("telephone")
    private String telephone;

    /**
     * storeId is 0 when the reply has no storeId key, and the String fields stay null when absent.
     */
    @SerializedName("storeId")
    private int storeId;

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public int getStoreId() {
        return storeId;
    }
}
