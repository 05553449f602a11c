/*
 * Builds the two-digit, one-based header label for a page spread, logging each call at debug
 * level.
 */
package ai.dalridex.ixritra.utils.debug;

import android.util.Log;

public class AlbumUtils {
    private static final String TAG = AlbumUtils.class.getName();
    public static String getPageSpreadHeader(int position, int pageSpreadCount){
        Log.d(TAG,"getPageSpreadHeader: " +position +" " + pageSpreadCount);

        // The first spread shows only page 1, the last only page position*2, and the others two
        // pages; for example, position 2 of 5 gives "Pg. 4 & 5".
        if(position == 0){
            return String.format("Page Spread # %02d (Pg. %d)", position + 1, position * 2 +1);
        }else if(position == pageSpreadCount-1){
            return String.format("Page Spread # %02d (Pg. %d)", position + 1, position * 2);
        }else {
            return String.format("Page Spread # %02d (Pg. %d & %d)", position + 1, position * 2, (position*2)+1);
        }
    }
}
