/*
 * Implements Selection with fixed answers: isSelected always returns true, onClick and
 * setSelection do nothing, and getSelection returns a new empty list on each call.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import java.util.ArrayList;
import java.util.List;

public class RangeSelection implements Selection{
    private static final String TAG = "RangeSelection";

    private long selectionStartPosition = -1;
    private long selectionEndPosition = -1;

    @Override
    public boolean isSelected(String item) {
        return true;
    }

    public void onClick(String item){

    }

    public List<String> getSelection(){
        List<String> result = new ArrayList<>();
        return result;
    }

    @Override
    public void setSelection(List<String> selection) {

    }
}
