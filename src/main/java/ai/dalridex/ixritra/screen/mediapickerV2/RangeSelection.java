/*
 * Implements Selection with fixed answers: every item reports as selected, clicks and setSelection
 * change nothing, and getSelection returns a new empty list each call.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import java.util.ArrayList;
import java.util.List;

public class RangeSelection implements Selection {
    private static final String TAG = "RangeSelection";

    private long selectionStartPosition = -1;
    private long selectionEndPosition = -1;

    @Override
    public boolean isSelected(String item) {
        return true;
    }

    @Override
    public void onClick(String item) {

    }

    @Override
    public List<String> getSelection() {
        return new ArrayList<>();
    }

    @Override
    public void setSelection(List<String> models) {

    }
}
