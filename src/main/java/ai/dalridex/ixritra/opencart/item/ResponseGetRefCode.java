/*
 * Plain holder of two strings, link and refId, with package-visible fields and no JSON
 * annotations.
 */
package ai.dalridex.ixritra.opencart.item;

public class ResponseGetRefCode {
    String link, refId;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }
}
