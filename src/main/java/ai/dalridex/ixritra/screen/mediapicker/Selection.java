/*
 * Tracks selected positions and reports which positions each click changes.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import java.util.List;

interface Selection
{
	boolean isSelected(int position);
	List<int[]> onClick(int position);
	List<Integer> getSelection();
	void setSelection(List<Integer> selection);
}
