/*
 * Item wrapper for media rows that lazily reads the date, orientation, landscape flag and size
 * from the item cursor and caches each one, with -1 meaning not read yet.
 */
package ai.dalridex.ixritra.screen.mediapicker;

public class MediaItemInfo extends GroupedCursor.ItemInfo {
    private long dateTaken = -1;
    private int orientation = -1;
    private int isLandscape = -1;
    private int width = -1;
    private int height = -1;


    public MediaItemInfo() {
    }

    public long getDateTaken() {
        // Reads at the cursor's current row without calling move(), so the cursor must already be
        // on this item's row. A value stored as negative is read again on every call.
        if (dateTaken < 0) {
            dateTaken = getLong("date_taken");
        }

        return dateTaken;
    }

    public int getOrientation() {
        if (orientation < 0) {
            orientation = getInt("orientation");
        }

        return orientation;
    }

    public int getIsLandscape() {
        if (isLandscape < 0) {
            isLandscape = getInt("is_landscape");
        }

        return isLandscape;
    }

    public int getWidth() {
        if (width < 0) {
            width = getInt("width");
        }

        return width;
    }

    public int getHeight() {
        if (height < 0) {
            height = getInt("height");
        }

        return height;
    }
}
