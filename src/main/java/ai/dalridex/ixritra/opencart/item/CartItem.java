/*
 * Describes one cart book for Simple XML: the user email, cover, SKU, order and book ids, book
 * name, environment, and total page count. Only setters exist, since the object is written out and
 * not read back.
 */
package ai.dalridex.ixritra.opencart.item;

import org.simpleframework.xml.Element;

/**
 * One book of the cart, written as the <User> element of cart.xml.
 */
public class CartItem {
    /**
     * required = false lets Simple XML skip a null field when writing, so an unset email produces
     * no element.
     */
    @Element(name = "email", required = false)
    private String email;
    @Element(name = "cover", required = false)
    private String cover;
    @Element(name = "sku", required = false)
    private String sku;
    @Element(name = "orderId", required = false)
    private String orderId;
    @Element(name = "bookId", required = false)
    private String bookId;
    @Element(name = "bookName", required = false)
    private String bookName;
    @Element(name = "environment", required = false)
    private String environment;
    /**
     * Required and primitive, so it is always written. A cart item whose count was never set
     * writes 0.
     */
    @Element(name = "totalPage")
    private long totalPage;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setTotalPage(long totalPage) {
        this.totalPage = totalPage;
    }
}
