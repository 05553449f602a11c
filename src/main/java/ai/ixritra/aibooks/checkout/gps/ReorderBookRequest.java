/*
 * Gson request body carrying two string identifiers under the keys bookId and endUserId. Neither
 * is checked, so a null field is simply omitted when Gson serializes with its default settings.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReorderBookRequest {

    @SerializedName("bookId")
    @Expose
    private String bookId;
    @SerializedName("endUserId")
    @Expose
    private String endUserId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getEndUserId() {
        return endUserId;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

}
