/*
 * Keeps the chosen items in an insertion-ordered list that each click toggles.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectionBySingle implements Selection {
    private static final String TAG = SelectionBySingle.class.getSimpleName();

    private List<String> selection = new ArrayList<>();

    @Override
    public boolean isSelected(String item) {
        return selection.contains(item);
    }

    @Override
    public void onClick(String item) {
        // A click removes the item when present and appends it otherwise, so two clicks restore
        // the original state.
        if (selection.contains(item)){
            selection.remove(item);
        } else {
            selection.add(item);
        }
    }

    @Override
    public List<String> getSelection() {
        // Returns the live list, so callers see later clicks and can change it.
        return selection;
    }

    @Override
    public void setSelection(List<String> models) {
        // If models is null, addAll throws after the clear, and the exception is caught, leaving
        // the selection empty.
        try {
            selection.clear();
            selection.addAll(models);

            Log.i(TAG, "setSelection: selection: " + models.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
