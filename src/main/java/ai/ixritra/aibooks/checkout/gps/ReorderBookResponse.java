/*
 * Gson model of the reply to a reorder request, mapping a flat set of book fields plus a nested
 * RenderOptions object from JSON. It only stores values and validates or links none of them, so
 * callers must null-check the boxed fields before use.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReorderBookResponse {

    /**
     * Deserialized recursively into RenderOptions; null when the key is missing or holds JSON
     * null.
     */
    @SerializedName("renderOptions")
    @Expose
    private RenderOptions renderOptions;

    @SerializedName("assets")
    @Expose
    private Boolean assets;

    @SerializedName("bookStatus")
    @Expose
    private String bookStatus;

    @SerializedName("bookClientName")
    @Expose
    private String bookClientName;

    @SerializedName("bookUser")
    @Expose
    private String bookUser;

    @SerializedName("bookName")
    @Expose
    private String bookName;

    /**
     * A Long number passed through as received; this class applies no time unit or conversion to
     * it.
     */
    @SerializedName("createdAt")
    @Expose
    private Long createdAt;

    @SerializedName("aspect")
    @Expose
    private String aspect;

    /**
     * id and reorderedFrom are both plain string identifiers; nothing here requires them to differ
     * or to be non-empty.
     */
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("reorderedFrom")
    @Expose
    private String reorderedFrom;

    @SerializedName("bookClientId")
    @Expose
    private String bookClientId;

    /**
     * The only primitive field, so when the key is absent it stays at 0 rather than null, and
     * callers cannot tell a missing amount from an explicit zero.
     */
    @SerializedName("amount")
    @Expose
    private int amount;

    public RenderOptions getRenderOptions() {
        return renderOptions;
    }

    public void setRenderOptions(RenderOptions renderOptions) {
        this.renderOptions = renderOptions;
    }

    public Boolean getAssets() {
        return assets;
    }

    public void setAssets(Boolean assets) {
        this.assets = assets;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public void setBookStatus(String bookStatus) {
        this.bookStatus = bookStatus;
    }

    public String getBookClientName() {
        return bookClientName;
    }

    public void setBookClientName(String bookClientName) {
        this.bookClientName = bookClientName;
    }

    public String getBookUser() {
        return bookUser;
    }

    public void setBookUser(String bookUser) {
        this.bookUser = bookUser;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public String getAspect() {
        return aspect;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReorderedFrom() {
        return reorderedFrom;
    }

    public void setReorderedFrom(String reorderedFrom) {
        this.reorderedFrom = reorderedFrom;
    }

    public String getBookClientId() {
        return bookClientId;
    }

    public void setBookClientId(String bookClientId) {
        this.bookClientId = bookClientId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
