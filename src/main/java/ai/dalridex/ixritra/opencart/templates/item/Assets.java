/*
 * Gson data model holding a fixed set of named string entries: four with an unsafe prefix (two
 * holes, two rings), a thumbnail, one cover element, ten backgrounds and fifteen page elements.
 * Each of the 31 fields binds only to the key in its annotation and has one getter and one setter
 * that read or replace it. JSON keys with no matching field are skipped on parsing.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Assets {
    /**
     * The hole and ring entries are plain strings with no validation, each null when its key is
     * missing.
     */
    @SerializedName("unsafeHole2")
    @Expose
    private String unsafeHole2;
    @SerializedName("unsafeRings2")
    @Expose
    private String unsafeRings2;

    @SerializedName("unsafeRings1")
    @Expose
    private String unsafeRings1;

    @SerializedName("unsafeHole1")
    @Expose
    private String unsafeHole1;

    /**
     * Null when the JSON has no "thumbnail" key; nothing supplies a default.
     */
    @SerializedName("thumbnail")
    @Expose
    private String thumbnail;

    /**
     * Only cover element 1 has a field; a "coverElement2" key in the JSON would be dropped.
     */
    @SerializedName("coverElement1")
    @Expose
    private String coverElement1;

    /**
     * Background fields run from 1 to 10 but are declared out of order. Binding goes by annotated
     * name, so background9 reads only "background9" whatever its position.
     */
    @SerializedName("background9")
    @Expose
    private String background9;
    @SerializedName("background2")
    @Expose
    private String background2;
    @SerializedName("background1")
    @Expose
    private String background1;
    @SerializedName("background10")
    @Expose
    private String background10;
    @SerializedName("background7")
    @Expose
    private String background7;
    @SerializedName("background4")
    @Expose
    private String background4;
    @SerializedName("background6")
    @Expose
    private String background6;
    @SerializedName("background5")
    @Expose
    private String background5;
    @SerializedName("background8")
    @Expose
    private String background8;
    @SerializedName("background3")
    @Expose
    private String background3;

    /**
     * Page element fields run from 1 to 15, also unordered. A key such as "pageElement16" has no
     * field and is lost on parsing.
     */
    @SerializedName("pageElement14")
    @Expose
    private String pageElement14;

    @SerializedName("pageElement8")
    @Expose
    private String pageElement8;

    @SerializedName("pageElement11")
    @Expose
    private String pageElement11;

    @SerializedName("pageElement2")
    @Expose
    private String pageElement2;

    @SerializedName("pageElement5")
    @Expose
    private String pageElement5;

    @SerializedName("pageElement3")
    @Expose
    private String pageElement3;

    @SerializedName("pageElement4")
    @Expose
    private String pageElement4;

    @SerializedName("pageElement13")
    @Expose
    private String pageElement13;

    @SerializedName("pageElement7")
    @Expose
    private String pageElement7;

    @SerializedName("pageElement1")
    @Expose
    private String pageElement1;

    @SerializedName("pageElement15")
    @Expose
    private String pageElement15;
    /**
     * Declaration order does not matter for parsing, because each key is matched by name.
     */
    @SerializedName("pageElement9")
    @Expose
    private String pageElement9;


    @SerializedName("pageElement6")
    @Expose
    private String pageElement6;

    @SerializedName("pageElement12")
    @Expose
    private String pageElement12;

    @SerializedName("pageElement10")
    @Expose
    private String pageElement10;

    /**
     * The accessors below add no defaults or checks, so a template missing a key returns null from
     * its getter.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCoverElement1() {
        return coverElement1;
    }

    public void setCoverElement1(String coverElement1) {
        this.coverElement1 = coverElement1;
    }

    /**
     * The accessor pairs follow yet another order than the fields; find one by name, not by
     * position.
     */
    public String getBackground9() {
        return background9;
    }

    public void setBackground9(String background9) {
        this.background9 = background9;
    }

    public String getBackground2() {
        return background2;
    }

    public void setBackground2(String background2) {
        this.background2 = background2;
    }

    public String getBackground1() {
        return background1;
    }

    public void setBackground1(String background1) {
        this.background1 = background1;
    }

    public String getBackground10() {
        return background10;
    }

    public void setBackground10(String background10) {
        this.background10 = background10;
    }

    public String getBackground7() {
        return background7;
    }

    public void setBackground7(String background7) {
        this.background7 = background7;
    }

    public String getBackground4() {
        return background4;
    }

    public void setBackground4(String background4) {
        this.background4 = background4;
    }

    public String getBackground6() {
        return background6;
    }

    public void setBackground6(String background6) {
        this.background6 = background6;
    }

    public String getBackground5() {
        return background5;
    }

    public void setBackground5(String background5) {
        this.background5 = background5;
    }

    public String getBackground8() {
        return background8;
    }

    public void setBackground8(String background8) {
        this.background8 = background8;
    }

    public String getBackground3() {
        return background3;
    }

    public void setBackground3(String background3) {
        this.background3 = background3;
    }

    /**
     * The unsafe accessors are interleaved among the page element ones rather than grouped.
     */
    public String getUnsafeHole2() {
        return unsafeHole2;
    }

    public void setUnsafeHole2(String unsafeHole2) {
        this.unsafeHole2 = unsafeHole2;
    }

    public String getUnsafeRings2() {
        return unsafeRings2;
    }

    public void setUnsafeRings2(String unsafeRings2) {
        this.unsafeRings2 = unsafeRings2;
    }

    /**
     * A setter changes only this object; callers that serialize it again carry the new value out.
     */
    public String getPageElement14() {
        return pageElement14;
    }

    public void setPageElement14(String pageElement14) {
        this.pageElement14 = pageElement14;
    }

    public String getUnsafeRings1() {
        return unsafeRings1;
    }

    public void setUnsafeRings1(String unsafeRings1) {
        this.unsafeRings1 = unsafeRings1;
    }

    public String getPageElement8() {
        return pageElement8;
    }

    public void setPageElement8(String pageElement8) {
        this.pageElement8 = pageElement8;
    }

    public String getPageElement11() {
        return pageElement11;
    }

    public void setPageElement11(String pageElement11) {
        this.pageElement11 = pageElement11;
    }

    public String getPageElement2() {
        return pageElement2;
    }

    public void setPageElement2(String pageElement2) {
        this.pageElement2 = pageElement2;
    }

    public String getPageElement5() {
        return pageElement5;
    }

    public void setPageElement5(String pageElement5) {
        this.pageElement5 = pageElement5;
    }

    public String getPageElement3() {
        return pageElement3;
    }

    public void setPageElement3(String pageElement3) {
        this.pageElement3 = pageElement3;
    }

    public String getPageElement4() {
        return pageElement4;
    }

    public void setPageElement4(String pageElement4) {
        this.pageElement4 = pageElement4;
    }

    public String getPageElement13() {
        return pageElement13;
    }

    public void setPageElement13(String pageElement13) {
        this.pageElement13 = pageElement13;
    }

    public String getUnsafeHole1() {
        return unsafeHole1;
    }

    public void setUnsafeHole1(String unsafeHole1) {
        this.unsafeHole1 = unsafeHole1;
    }

    public String getPageElement7() {
        return pageElement7;
    }

    public void setPageElement7(String pageElement7) {
        this.pageElement7 = pageElement7;
    }

    public String getPageElement6() {
        return pageElement6;
    }

    public void setPageElement6(String pageElement6) {
        this.pageElement6 = pageElement6;
    }

    public String getPageElement1() {
        return pageElement1;
    }

    public void setPageElement1(String pageElement1) {
        this.pageElement1 = pageElement1;
    }

    public String getPageElement12() {
        return pageElement12;
    }

    public void setPageElement12(String pageElement12) {
        this.pageElement12 = pageElement12;
    }

    public String getPageElement15() {
        return pageElement15;
    }

    public void setPageElement15(String pageElement15) {
        this.pageElement15 = pageElement15;
    }

    public String getPageElement9() {
        return pageElement9;
    }

    public void setPageElement9(String pageElement9) {
        this.pageElement9 = pageElement9;
    }

    public String getPageElement10() {
        return pageElement10;
    }

    public void setPageElement10(String pageElement10) {
        this.pageElement10 = pageElement10;
    }
}
