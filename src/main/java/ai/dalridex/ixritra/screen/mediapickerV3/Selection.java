/*
 * Defines how string items are tested for selection, toggled on click, read back and replaced in
 * bulk.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import java.util.List;

public interface Selection {
    boolean isSelected(String item);

    void onClick(String item);

    List<String> getSelection();

    void setSelection(List<String> selection);
}
