/*
 * Flexbox layout manager whose getFlexItemAt prints any Throwable from the base lookup and returns
 * null instead of letting it propagate.
 */
package ai.ixritra.aibooks.photopicker;

import android.content.Context;
import android.view.View;

import com.google.android.flexbox.FlexboxLayoutManager;

public class CustomFlexboxLayoutManager extends FlexboxLayoutManager {

    public CustomFlexboxLayoutManager(Context context) {
        super(context);
    }

    @Override
    public View getFlexItemAt(int index) {
        try {
            return super.getFlexItemAt(index);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return null;
    }
}
