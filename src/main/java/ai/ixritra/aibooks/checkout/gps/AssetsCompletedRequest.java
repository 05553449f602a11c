/*
 * Gson body of the print server's assets call, naming the book by id and the upload region; Gson
 * leaves out any field still null.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.SerializedName;

public class AssetsCompletedRequest {

    @SerializedName("region")
    private String region;

    @SerializedName("bookId")
    private String bookId;

    public void setRegion(String region) {
        this.region = region;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
