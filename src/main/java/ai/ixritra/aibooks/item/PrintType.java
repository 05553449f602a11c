/*
 * Enumerates printable product kinds, grouped as photo prints, wall decor, photo books, magnets,
 * bags, a phone case and a mug, plus NONE, with two static lookups keyed by an integer product id.
 */
package ai.ixritra.aibooks.item;

import com.puppibook.app.R;

public enum PrintType {
    NONE,

    PHOTO_PRINTS_SQUARE_10x10,
    PHOTO_PRINTS_SQUARE_20x20,
    PHOTO_PRINTS_CLASSIC_10x15,
    PHOTO_PRINTS_CLASSIC_15x20,


    WALL_DECOR_SINGLE_CANVAS,
    WALL_DECOR_SMALL_CANVAS,
    WALL_DECOR_LARGE_CANVAS,
    WALL_DECOR_LONG_SQUARE,
    WALL_DECOR_CLOUD,
    WALL_DECOR_SQUARE,


    PHOTO_BOOK_SQUARE_PERSONAL,
    PHOTO_BOOK_SQUARE_LUXURY,


    MAGNET_HEART,
    MAGNET_CIRCLE,
    MAGNET_SQUARE,
    MAGNET_RECTANGLE,


    LARGE_JUTE_BAG,
    MEDIUM_JUTE_BAG,
    SMALL_JUTE_BAG,
    BEACH_BAG,
    SHOPPING_BAG,


    IPHONE_11_CASE,


    MUG;


    /**
     * Returns the light gray color resource for every productId; the argument is not read.
     */
    @Deprecated
    public static int getImageResource(int productId) {
        return R.color.color_light_gray;
    }

    /**
     * Returns NONE whatever productId is passed.
     */
    public static PrintType getPrintTypeForProduct(int productId) {
        return NONE;
    }

}
