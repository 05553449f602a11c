/*
 * Static text helpers for the debug views: extracting a bare file name, turning
 * underscore-separated category keys into spaced capitalized words, and building cluster titles
 * and date-range subtitles. The date helpers share formatters built once with the default locale.
 */
package ai.dalridex.ixritra.utils.debug.view;

import android.util.Log;

import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.TextMap;
import com.dranoto.mediaevents.MediaEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StringUtils
{
    /**
     * The locale is captured when the class loads, so a later locale change does not affect these
     * formats.
     */
    private static SimpleDateFormat formatter =  new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    private static SimpleDateFormat formatterMonth = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    private static SimpleDateFormat formatterDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static SimpleDateFormat formatterDay = new SimpleDateFormat("dd",Locale.getDefault());

    private StringUtils()
    {
    }

    public static String getFileNameFromPath(final String filePath)
    {
        // Takes the text between the last slash and the last dot, so /a/b/photo.jpg gives photo.
        String filename = filePath.substring(filePath.lastIndexOf('/') + 1,
                filePath.lastIndexOf('.'));
        return filename;
    }

    public static String getDisplayNameForCategory(final String category) {
        //block category, change string to displayName
        String display = category;

        if (category!=null){
            // Each underscore-separated part gets an upper-cased first letter and a trailing
            // space, so beach_day becomes Beach Day with a space at the end; a null category is
            // returned as is.
            String[] displayNames = category.split("_");
            StringBuilder builder = new StringBuilder();
            for(String s : displayNames){
                builder.append(s.substring(0,1).toUpperCase());
                builder.append(s.substring(1));
                builder.append(" ");
            }
            display = builder.toString();
        }
        return display;
    }

    public static String getTitleForCluster(final MediaCluster mediaCluster) {
        //add title;
        TextMap textMap = mediaCluster.getTextMap();
        Log.i("TAG", "getTitleForCluster: textMap = " + textMap.toString());
        Log.i("TAG", "getTitleForCluster: isEmpty = " + textMap.isEmpty());
        // Stays null when the text map is empty or has no location at index 0.
        String title = null;
        if (textMap.isEmpty())
        {

        }
        else if (textMap.getLocation(0) != null)
        {
            title = textMap.getLocation(0);
        }
        return title;
    }

    public static String getSubTitleForCluster(final MediaCluster mediaCluster) {
        //add subtitle.
        MediaEvent mediaEvent = mediaCluster.getMediaEvent();

        Date start = new Date(mediaEvent.getEventStartTimeMs());
        Date end = new Date(mediaEvent.getEventEndTimeMs());
        // Default form covers a start and end in different months; the branches below shorten it
        // when they share a day or a month.
        String subTitle = formatter.format(start) + " - " + formatter.format(end);

        // Comparing yyyyMMdd strings tests for the same calendar day in the default time zone,
        // which gives a single full date.
        if( formatterDate.format(start).equals(formatterDate.format(end))){
            subTitle = formatter.format(start);
        }else{
            if(formatterMonth.format(start).equals(formatterMonth.format(end))){
                // Same month but different days yields the two-digit days joined by a dash,
                // followed by the month name and year.
                subTitle = formatterDay.format(start) + "-" + formatterDay.format(end) + " " + formatterMonth.format(start);
            }
        }
        return subTitle;

    }
    public static String getEventNameByType(String type) {
        // Event types use the same underscore-to-words formatting as categories.
        return getDisplayNameForCategory(type);
    }


}
