package ai.ixritra.internal.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Collection titles made from its dates.
 */
public class TitleUtils {

    /**
     * "start ~ end" in the default locale's medium date format, or one date when both fall on the
     * same day.
     */
    public static String getSubTitleFromDate(long startTimeMs, long endTimeMs) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        String start = format.format(new Date(startTimeMs));
        String end = format.format(new Date(endTimeMs));
        return start.equals(end) ? start : start + " ~ " + end;
    }
}
