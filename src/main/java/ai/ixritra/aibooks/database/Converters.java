/*
 * Room column converters: item lists and products are stored as Gson JSON text, and project states
 * are stored as their enum ordinal.
 */
package ai.ixritra.aibooks.database;

import ai.ixritra.aibooks.products.item.Product;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class Converters {

    @TypeConverter
    public static String printItemListToString(List<PrintItem> printItems) {
        return new Gson().toJson(printItems);
    }

    @TypeConverter
    public static List<PrintItem> stringToPrintItemList(String data) {
        // A null column reads back as an empty list, not null.
        if (data == null) {
            return Collections.emptyList();
        }
        // The anonymous TypeToken keeps the generic element type, so Gson builds PrintItem objects
        // rather than generic maps.
        Type listType = new TypeToken<List<PrintItem>>(){}.getType();

        return new Gson().fromJson(data, listType);
    }

    @TypeConverter
    public static int stateToInteger(PrintProject.State state) {
        // Storing the ordinal means reordering State values changes how existing rows are read.
        return state.ordinal();
    }

    @TypeConverter
    public static PrintProject.State integerToState(int number) {
        // A number outside the enum's range throws ArrayIndexOutOfBoundsException.
        return PrintProject.State.values()[number];
    }

    @TypeConverter
    public static String productToString(Product product) {
        return new Gson().toJson(product);
    }

    @TypeConverter
    public static Product stringToProduct(String data) {
        if (data == null) {
            return null;
        }
        return new Gson().fromJson(data, Product.class);
    }
}
