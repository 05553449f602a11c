/*
 * Reply to book creation carrying the new book's id, which is null when the answer has none.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.SerializedName;

public class CreateBookResponse {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
