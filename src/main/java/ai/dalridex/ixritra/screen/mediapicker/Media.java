/*
 * Row model for a media table, with each field tied to a column name through @Column;
 * getContentValues hands the object to DBUtils to produce ContentValues. Chained setters return
 * this for fluent building. needToUpdate compares the object with a cursor row to decide whether
 * the stored row differs.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.content.ContentValues;
import android.database.Cursor;

import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.mddb.database.Column;

public class Media {
    /**
     * A boxed Long, so it can be null; needToUpdate unboxes it whenever the cursor has a
     * date_taken column.
     */
    @Column(value = "date_taken")
    private Long dateTaken;
    @Column(value = "date_taken_year")
    private String dateTakenYear;
    @Column(value = "date_taken_month")
    private String dateTakenMonth;
    @Column(value = "date_taken_day")
    private String dateTakenDay;
    @Column(value = "data")
    private String data;
    @Column(value = "orientation")
    private int orientation;
    @Column(value = "is_landscape")
    private int isLandscape;
    @Column(value = "width")
    private int width;
    @Column(value = "height")
    private int height;
    @Column(value = "bucket")
    private String bucket;

    @Column(value = "_id")
    private Long _id;

    public Media() {
    }

    public String getData() {
        return data;
    }

    public Media setData(String data) {
        this.data = data;

        return this;
    }

    public Long getDateTaken() {
        return dateTaken;
    }

    public Media setDateTaken(Long dateTaken) {
        this.dateTaken = dateTaken;

        return this;
    }

    public String getDateTakenYear() {
        return dateTakenYear;
    }

    public Media setDateTakenYear(String dateTakenYear) {
        this.dateTakenYear = dateTakenYear;

        return this;
    }

    public String getDateTakenMonth() {
        return dateTakenMonth;
    }

    public Media setDateTakenMonth(String dateTakenMonth) {
        this.dateTakenMonth = dateTakenMonth;

        return this;
    }

    public String getDateTakenDay() {
        return dateTakenDay;
    }

    public Media setDateTakenDay(String dateTakenDay) {
        this.dateTakenDay = dateTakenDay;

        return this;
    }

    public ContentValues getContentValues() {
        return DBUtils.getContentValues(this);
    }

    public int getOrientation() {
        return orientation;
    }

    public Media setOrientation(int orientation) {
        this.orientation = orientation;

        return this;
    }

    /**
     * Returns the stored int flag as it is, not a boolean.
     */
    public int isLandscape() {
        return isLandscape;
    }

    public Media setIsLandscape(int isLandscape) {
        this.isLandscape = isLandscape;

        return this;
    }

    public int getWidth() {
        return width;
    }

    public Media setWidth(int width) {
        this.width = width;

        return this;
    }

    public int getHeight() {
        return height;
    }

    public Media setHeight(int height) {
        this.height = height;

        return this;
    }

    public String getBucket() {
        return bucket;
    }

    public Media setBucket(String bucket) {
        this.bucket = bucket;

        return this;
    }

    /**
     * Checks each column the cursor row carries against the matching field and returns true at the
     * first difference. Columns without a case, such as bucket and _id, are ignored, and a cursor
     * with no compared columns gives false. The cursor must already be on the row to compare.
     * Example: with columns data, width and bucket, equal data and a different width, the method
     * returns true when it reaches width.
     */
    public boolean needToUpdate(Cursor cursor) {
        String[] names = cursor.getColumnNames();

        for (String name : names) {
            int index = cursor.getColumnIndex(name);
            switch (name) {
                case "data":
                    // The cursor value is the receiver of equals, so a null field counts as
                    // changed whenever the column holds text.
                    if (!cursor.getString(index).equals(data)) {
                        return true;
                    }
                    break;
                case "is_landscape":
                    if (cursor.getInt(index) != isLandscape) {
                        return true;
                    }
                    break;
                case "width":
                    if (cursor.getInt(index) != width) {
                        return true;
                    }
                    break;
                case "height":
                    if (cursor.getInt(index) != height) {
                        return true;
                    }
                    break;
                case "orientation":
                    if (cursor.getInt(index) != orientation) {
                        return true;
                    }
                    break;
                case "date_taken_year":
                    if (!cursor.getString(index).equals(dateTakenYear)) {
                        return true;
                    }
                    break;
                case "date_taken_month":
                    if (!cursor.getString(index).equals(dateTakenMonth)) {
                        return true;
                    }
                    break;
                case "date_taken_day":
                    if (!cursor.getString(index).equals(dateTakenDay)) {
                        return true;
                    }
                    break;
                case "date_taken":
                    // dateTaken is unboxed here, so it must be non-null whenever the cursor
                    // includes date_taken.
                    if (cursor.getLong(index) != dateTaken) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }
}
