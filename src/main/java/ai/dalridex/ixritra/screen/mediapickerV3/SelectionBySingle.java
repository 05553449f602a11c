/*
 * Keeps the selected items in a list: onClick toggles an item in or out, isSelected tests
 * membership, and setSelection replaces the contents.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectionBySingle implements Selection{
    private final static String TAG = "SelectionBySingle";
    private List<String> selection;

    public SelectionBySingle() {
        selection = new ArrayList<>();
    }

    @Override
    public boolean isSelected(String item) {
        return selection.contains(item);
    }

    public void onClick(String item){
        if (selection.contains(item)) {
            selection.remove(item);
        } else {
            selection.add(item);
        }
    }

    public List<String> getSelection(){
        // Returns the live list, not a copy, so changes a caller makes to it alter the selection.
        return selection;
    }

    @Override
    public void setSelection(List<String> selection) {
        try {
            // With a null argument, addAll throws after clear has already run; the catch logs it
            // and the selection is left empty.
            this.selection.clear();
            this.selection.addAll(selection);
            Log.i(TAG, "setSelection: selection: "+selection.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
