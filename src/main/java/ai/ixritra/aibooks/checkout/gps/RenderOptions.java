/*
 * Gson data holder for a set of rendering options, read from and written to JSON. Each JSON key
 * matches its Java field name, and ReorderBookResponse carries one instance under the key
 * renderOptions. It holds no logic, so every getter returns whatever the JSON held or a setter
 * last stored.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RenderOptions {

    @SerializedName("imageFormat")
    @Expose
    private String imageFormat;

    /**
     * Boolean and Integer fields are boxed, so a key missing from the JSON stays null instead of
     * false or 0. Callers that unbox getFormatData, getPdf, getDpi and the like into primitives
     * throw NullPointerException when the key was absent.
     */
    @SerializedName("formatData")
    @Expose
    private Boolean formatData;

    @SerializedName("separateCover")
    @Expose
    private Boolean separateCover;

    @SerializedName("productId")
    @Expose
    private String productId;

    /**
     * Both size fields are plain Integer values with no unit given by this class, and nothing here
     * checks them for range or sign.
     */
    @SerializedName("pdfBookSize")
    @Expose
    private Integer pdfBookSize;

    @SerializedName("pdfCoverSize")
    @Expose
    private Integer pdfCoverSize;

    @SerializedName("psp")
    @Expose
    private String psp;

    @SerializedName("sendToPsp")
    @Expose
    private Boolean sendToPsp;

    @SerializedName("coverUrl")
    @Expose
    private String coverUrl;

    @SerializedName("pdf")
    @Expose
    private Boolean pdf;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("dpi")
    @Expose
    private Integer dpi;

    @SerializedName("bookUrl")
    @Expose
    private String bookUrl;

    @SerializedName("render")
    @Expose
    private Boolean render;

    /**
     * The SerializedName values, not the getter names, fix the JSON keys, so renaming a field or
     * accessor keeps the wire format as long as those values stay the same.
     */
    public String getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    public Boolean getFormatData() {
        return formatData;
    }

    public void setFormatData(Boolean formatData) {
        this.formatData = formatData;
    }

    public Boolean getSeparateCover() {
        return separateCover;
    }

    public void setSeparateCover(Boolean separateCover) {
        this.separateCover = separateCover;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Integer getPdfBookSize() {
        return pdfBookSize;
    }

    public void setPdfBookSize(Integer pdfBookSize) {
        this.pdfBookSize = pdfBookSize;
    }

    public Integer getPdfCoverSize() {
        return pdfCoverSize;
    }

    public void setPdfCoverSize(Integer pdfCoverSize) {
        this.pdfCoverSize = pdfCoverSize;
    }

    public String getPsp() {
        return psp;
    }

    public void setPsp(String psp) {
        this.psp = psp;
    }

    public Boolean getSendToPsp() {
        return sendToPsp;
    }

    public void setSendToPsp(Boolean sendToPsp) {
        this.sendToPsp = sendToPsp;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public Boolean getPdf() {
        return pdf;
    }

    public void setPdf(Boolean pdf) {
        this.pdf = pdf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDpi() {
        return dpi;
    }

    public void setDpi(Integer dpi) {
        this.dpi = dpi;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public Boolean getRender() {
        return render;
    }

    public void setRender(Boolean render) {
        this.render = render;
    }

}
