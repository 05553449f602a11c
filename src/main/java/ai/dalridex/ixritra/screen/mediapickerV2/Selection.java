/*
 * Contract for tracking chosen string items; MediaPicker.SelectionMode creates implementations by
 * reflection.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import java.util.List;

public interface Selection {
    public boolean isSelected(String item);
    public void onClick(String item);
    public List<String> getSelection();
    public void setSelection(List<String> models);
}
