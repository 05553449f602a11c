/*
 * Keeps any set of positions, with each click toggling one position.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectionBySingle implements Selection
{
	private static final String TAG = SelectionBySingle.class.getSimpleName();

	private List<Integer> selection = new ArrayList<>();

	@Override
	public boolean isSelected(int position)
	{
		return selection.contains(position);
	}

	public List<int[]> onClick(int position)
	{
		if (selection.contains(position))
		{
			// indexOf turns the value into an index, so remove(int) drops that entry instead of
			// treating the value as an index.
			selection.remove(selection.indexOf(position));
		}
		else
		{
			selection.add(position);
		}
		List<int[]> list = new ArrayList<>();
		list.add(new int[]{position});
		return list;
	}

	@Override
	public List<Integer> getSelection()
	{
		// Returns the internal list itself, so changes made by the caller change the selection.
		return selection;
	}

	@Override
	public void setSelection(List<Integer> selection)
	{
		try
		{
			// The list is cleared first, so a null argument leaves the selection empty once the
			// exception is caught.
			this.selection.clear();
			this.selection.addAll(selection);
			Log.i(TAG, "setSelection: selection: " + selection.size());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
