/*
 * Holds one cart entry built around a PrintProject, together with its upload progress, a per-item
 * log and the figures used to price quantities. Identity comes only from the PrintProject, so two
 * items for the same project are equal. State and the retry counter change only through setState
 * and increaseUploadRetryCount; getAmount reads state but nothing here advances it. Gson skips
 * transient fields, so a restored item starts with empty upload lists and map, an empty log and a
 * fresh date format.
 */
package ai.ixritra.aibooks.checkout.item;

import ai.ixritra.aibooks.checkout.opencart.item.OCCartItem;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.GpsPage;
import ai.dalridex.ixritra.gps.UploadInfo;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ShoppingCartItem {

    public static final int MAX_RETRY_COUNT = 5;

    public enum State {
        INIT,
        REORDER_ITEM,
        UPLOADING_FILES,
        UPLOADING_LAYOUT,
        UPLOAD_PAUSED,
        UPLOADING_COMPLETED,
        UPLOADING_ERROR,
        PENDING_PAYMENT,
        PAID
    }

    private PrintProject printProject;
    private OCCartItem ocCartItem;

    private boolean pickupInStoreAvailable;
    private boolean deliverToHomeAvailable;
    private int quantity = 1;
    private String coverPreviewURL;
    private String option;
    private String bookId;
    private boolean upsell;
    /**
     * Stays -1 until setUpsellId assigns a value.
     */
    private int upsellId = -1;
    /**
     * Returned by getAmount only when ProductUtils.isIxriTra and isCalendar are both false, the
     * project has no print items and state is REORDER_ITEM.
     */
    private int reorderAmount = 1;


    private State state = State.INIT;

    /**
     * Working data for an upload in progress; the getters hand out these live collections, so
     * callers fill and change them in place.
     */
    private transient List<GpsPage> uploadPageList = new ArrayList<>();
    private transient List<CollectionMediaDescriptorDatabase.Page> captionList = new ArrayList<>();
    private transient Map<String, UploadInfo> uploadInfoMap = new HashMap<>();

    /**
     * Not transient, so unlike the collections above these lists are written into Gson output.
     */
    private List<String> files = new ArrayList<>();
    private List<FileInfo> fileInfos = new ArrayList<>();

    private boolean layOutCreated;
    private boolean layOutUploaded;

    private String layoutFilePath;

    /**
     * Starts at 1 rather than 0 and only grows through increaseUploadRetryCount, which applies no
     * cap of its own.
     */
    private int uploadRetryCount = 1;

    private transient StringBuffer stringBufferLogs = new StringBuffer();
    /**
     * One formatter per item, giving millisecond timestamps plus a time zone name.
     * SimpleDateFormat is not thread-safe, so an item's log lines should be appended from one
     * thread at a time.
     */
    private transient SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

    public PrintProject getPrintProject() {
        return printProject;
    }

    public void setPrintProject(PrintProject printProject) {
        this.printProject = printProject;
    }


    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public boolean isPickupInStoreAvailable() {
        return pickupInStoreAvailable;
    }

    public boolean isDeliverToHomeAvailable() {
        return deliverToHomeAvailable;
    }

    public void setDeliverToHomeAvailable(boolean deliverToHomeAvailable) {
        this.deliverToHomeAvailable = deliverToHomeAvailable;
    }

    public void setPickupInStoreAvailable(boolean pickupInStoreAvailable) {
        this.pickupInStoreAvailable = pickupInStoreAvailable;
    }

    public OCCartItem getOcCartItem() {
        return ocCartItem;
    }

    public void setOcCartItem(OCCartItem ocCartItem) {
        this.ocCartItem = ocCartItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShoppingCartItem that = (ShoppingCartItem) o;
        // Throws NullPointerException when this item has no PrintProject; hashCode uses the same
        // field, so equal items hash equally.
        return printProject.equals(that.printProject);
    }

    @Override
    public int hashCode() {
        return Objects.hash(printProject);
    }

    public List<GpsPage> getUploadPageList() {
        return uploadPageList;
    }

    public List<CollectionMediaDescriptorDatabase.Page> getCaptionList() {
        return captionList;
    }

    public List<String> getFiles() {
        return files;
    }

    public List<FileInfo> getFileInfos() {
        return fileInfos;
    }

    public Map<String, UploadInfo> getUploadInfoMap() {
        return uploadInfoMap;
    }

    @Deprecated
    public boolean isLayOutCreated() {
        return layOutCreated;
    }

    @Deprecated
    public void setLayOutCreated(boolean layOutCreated) {
        this.layOutCreated = layOutCreated;
    }

    public String getLayoutFilePath() {
        return layoutFilePath;
    }

    public void setLayoutFilePath(String layoutFilePath) {
        this.layoutFilePath = layoutFilePath;
    }

    public boolean isLayOutUploaded() {
        return layOutUploaded;
    }

    public void setLayOutUploaded(boolean layOutUploaded) {
        this.layOutUploaded = layOutUploaded;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getCoverPreviewURL() {
        return coverPreviewURL;
    }

    public void setCoverPreviewURL(String coverPreviewURL) {
        this.coverPreviewURL = coverPreviewURL;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setReorderAmount(int amount) {
        this.reorderAmount = amount;
    }

    /**
     * Ixritra and calendar products always count as 1. Other products sum the quantities of their
     * print items, e.g. items of 2 and 3 give 5. With no print items, a REORDER_ITEM returns
     * reorderAmount and any other state returns 1. Requires a non-null printProject.
     */
    public int getAmount() {
        boolean isIxriTra = ProductUtils.isIxriTra(printProject.getProduct());
        boolean isCalendar = ProductUtils.isCalendar(printProject.getProduct());
        if (!(isIxriTra || isCalendar)) {
            if (printProject.getPrintItems().size() > 0) {
                int count = 0;
                for (PrintItem printItem :
                        printProject.getPrintItems()) {
                    count += printItem.getQuantity();
                }
                return count;
            } else if (state == State.REORDER_ITEM) return reorderAmount;
            else return 1;
        } else return 1;
    }

    public int getUpsellId() {
        return upsellId;
    }

    public void setUpsellId(int upsellId) {
        this.upsellId = upsellId;
    }

    public boolean isUpsell() {
        return upsell;
    }

    public void setUpsell(boolean upsell) {
        this.upsell = upsell;
    }

    /**
     * Builds the timestamp, a tab, then method, text and message joined by colon-space, ending in
     * a newline; e.g. ("upload", "page", "sent") ends in "upload: page: sent".
     */
    public void appendLogLine(final String sourceMethod, final String sourceText, final String message) {
        String logLine = logDateFormat.format(new Date())
                + "\t" + sourceMethod + ": " + sourceText + ": " + message + "\n";
        stringBufferLogs.append(logLine);
    }

    /**
     * Same format as the String overload; string concatenation turns the int into its decimal
     * text.
     */
    public void appendLogLine(final String sourceMethod, final String sourceText, final int message) {
        String logLine = logDateFormat.format(new Date())
                + "\t" + sourceMethod + ": " + sourceText + ": " + message + "\n";
        stringBufferLogs.append(logLine);
    }

    /**
     * Returns everything appended since the item was created, as one string; nothing here clears
     * the buffer.
     */
    public String getLog() {
        return stringBufferLogs.toString();
    }

    /**
     * False when there is no PrintProject or no Product; otherwise the answer comes from the
     * product's specifications, which must not be null.
     */
    public boolean isPrintable() {
        if (printProject != null) {
            Product product = printProject.getProduct();
            if (product != null) {
                return product.getSpecifications().isPrintable();
            }
        }
        return false;
    }

    public int getUploadRetryCount() {
        return uploadRetryCount;
    }

    public void increaseUploadRetryCount() {
        ++uploadRetryCount;
    }

    /**
     * Multiplies quantity by getAmount and by the pack multiplier of the first price of the
     * catalog product with the same SKU, rounded to nearest. E.g. quantity 1, amount 5 and
     * multiplier 0.5 give round(2.5) = 3. With no catalog match, no prices or no pack, it returns
     * quantity times amount.
     */
    public int getDisplayQuantity() {
        try {
            Product productWithPricingAndPack = ProductUtils.getProductSkuMap().get(printProject.getProduct().getSku());
            if (productWithPricingAndPack != null) {
                List<Price> prices = productWithPricingAndPack.getPayment().getPrices();
                if (prices.size() > 0) {
                    Price price = prices.get(0);
                    if (price.getPack() != null) {
                        float multiplier = price.getPack().getMultiplier();
                        return Math.round(quantity * getAmount() * multiplier);
                    }
                }
            }
        } catch (Exception e) {
            // Lookup errors are printed and the method falls back to the unscaled figure below;
            // that fallback still calls getAmount, so a null printProject throws there.
            e.printStackTrace();
        }
        return quantity * getAmount();
    }
}
