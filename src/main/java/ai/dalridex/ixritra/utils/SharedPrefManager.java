/*
 * Stores small app settings as strings in the SharedPreferences file named after the package.
 * These are a default book size kept as Gson JSON, a book size id and a price for each order, the
 * last deleted book, a reference id, and a product name that is only read here. Per-order values
 * sit under the order id joined to a fixed suffix, so each order gets its own entry. Every write
 * uses apply(), which updates the in-memory copy at once and saves to disk in the background.
 */
package ai.dalridex.ixritra.utils;

import ai.dalridex.ixritra.opencart.item.BookSize;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SharedPrefManager {
    private String KEY_BOOK_SIZE_ID = "book_size_id";
    private String KEY_BOOK_SIZE_PRICE = "book_size_price";
    private String KEY_DEFAULT_BOOK_SIZE = "default_book_size";
    private String KEY_CURRENTLY_DELETED_BOOK = "currently_deleted_book";
    private String KEY_REF_ID = "red_id";
    private String KEY_PRODUCT_NAME = "selected.product.name";


    /**
     * Opened in private mode, so only this app can read it; instances built from the same context
     * see the same stored values.
     */
    private final SharedPreferences sharedPreferences;

    public SharedPrefManager(Context context) {
        this.sharedPreferences = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
    }

    public void saveDefaultBookSize(BookSize bookSize) {
        Gson gson = new Gson();
        String bookSizeJson = gson.toJson(bookSize);

        sharedPreferences
                .edit()
                .putString(KEY_DEFAULT_BOOK_SIZE, bookSizeJson)
                .apply();
    }

    public BookSize getDefaultBookSize() {
        Type type = new TypeToken<BookSize>() {
        }.getType();

        // Returns null when nothing was saved. Otherwise Gson rebuilds the BookSize from the JSON
        // that saveDefaultBookSize wrote, and any field missing from that JSON keeps its default
        // value.
        String bookJsonString = sharedPreferences.getString(KEY_DEFAULT_BOOK_SIZE, null);
        if (bookJsonString != null)
            return (BookSize) new Gson().fromJson(bookJsonString, type);


        return null;
    }

    /**
     * The key is the order id followed by the suffix: order "42" is stored under "42book_size_id".
     * getBookSizeId must get the same order id to find the value, and the price methods use the
     * same scheme.
     */
    public void saveBookSizeId(String order_id, String bookSizeId) {
        sharedPreferences
                .edit()
                .putString(order_id + KEY_BOOK_SIZE_ID, bookSizeId)
                .apply();
    }

    public String getBookSizeId(String order_id) {
        return sharedPreferences.getString(order_id + KEY_BOOK_SIZE_ID, null);
    }

    public void saveCurrDeletedBook(String order_id) {
        sharedPreferences
                .edit()
                .putString(KEY_CURRENTLY_DELETED_BOOK, order_id)
                .apply();
    }

    public String getCurrDeletedBook() {
        // Unlike the other getters, this one falls back to a non-null default when nothing is
        // stored, so callers can compare the result without a null check.
        return sharedPreferences.getString(KEY_CURRENTLY_DELETED_BOOK, "");
    }

    public void saveBookSizePrice(String order_id, String price) {
        sharedPreferences
                .edit()
                .putString(order_id + KEY_BOOK_SIZE_PRICE, price)
                .apply();
    }

    public String getBookSizePrice(String order_id) {
        return sharedPreferences.getString(order_id + KEY_BOOK_SIZE_PRICE, null);
    }

    public void saveRefId(String refId) {
        sharedPreferences
                .edit()
                .putString(KEY_REF_ID, refId)
                .apply();
    }

    public String getRefId() {
        return sharedPreferences.getString(KEY_REF_ID, null);
    }

    public String getProductName() {
        return sharedPreferences.getString(KEY_PRODUCT_NAME, null);
    }
}
