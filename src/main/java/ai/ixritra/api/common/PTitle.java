/*
 * Title text that can be read by one-based line index or by key, with an ordering per key and the
 * list of keys. Its nested PEditor writes text by key or by line, and it does not extend
 * PBaseEditor.
 */
package ai.ixritra.api.common;

import android.content.Context;

import java.util.List;

public interface PTitle
{
    String KEY_PERSON_TEXT   = "person_text"  ;
    String KEY_DATE_TEXT     = "date_text"    ;
    String KEY_LOCATION_TEXT = "location_text";

    /**
     * Line indexes start at 1, so the first line is INDEX_LINE_01 = 1 and the eighth is
     * INDEX_LINE_08 = 8.
     */
    int INDEX_LINE_01 = 1;
    int INDEX_LINE_02 = 2;
    int INDEX_LINE_03 = 3;
    int INDEX_LINE_04 = 4;
    int INDEX_LINE_05 = 5;
    int INDEX_LINE_06 = 6;
    int INDEX_LINE_07 = 7;
    int INDEX_LINE_08 = 8;

    int getNumberOfLine();

    String getTextAtLine(int index);
    String getTitleForKey(String key);

    int getOrderForKey(String key);

    List<String> getKeyList();

    interface PEditor{
        PResult updateTextForKey(Context context, String key, String text);
        PResult updateTextAtLine(Context context, int index, String text);
    }
}
