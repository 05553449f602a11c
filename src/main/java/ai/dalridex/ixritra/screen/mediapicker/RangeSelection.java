/*
 * Keeps the selection as one contiguous span of positions, inclusive at both ends, with -1 in both
 * bounds meaning nothing is selected.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RangeSelection implements Selection
{
	private static final String TAG = RangeSelection.class.getSimpleName();

	private long selectionStartPosition = -1;
	private long selectionEndPosition = -1;

	public boolean isSelected(int position)
	{
		if (position >= selectionStartPosition && position <= selectionEndPosition)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns {start, count} pairs for the spans whose state changed. A first click at 5 returns
	 * [5,1]. A click at 9 then extends the span to 5..9 and returns [5,5]. A further click at 2
	 * returns the old [5,5] and a new [2,1], restarting the span at 2. Clicking the lone selected
	 * position again keeps it selected.
	 */
	public List<int[]> onClick(int position)
	{
		List<int[]> list = new ArrayList<>();
		if (selectionStartPosition < 0 && selectionEndPosition < 0)
		{
			selectionStartPosition = selectionEndPosition = position;
		}
		else if (selectionStartPosition == selectionEndPosition)
		{
			if (position > selectionStartPosition)
			{
				selectionEndPosition = position;
			}
			else
			{
				selectionStartPosition = position;
			}
		}
		else
		{
			list.add(new int[]{(int) selectionStartPosition, (int) (selectionEndPosition - selectionStartPosition + 1)});
			selectionStartPosition = selectionEndPosition = position;
		}
		list.add(new int[]{(int) selectionStartPosition, (int) (selectionEndPosition - selectionStartPosition + 1)});

		return list;
	}

	@Override
	public List<Integer> getSelection()
	{
		List<Integer> selection = new ArrayList<>();
		if(selectionStartPosition >= 0 && selectionEndPosition >= 0)
		{
			for (long i = selectionStartPosition; i <= selectionEndPosition; i++)
			{
				selection.add(((Long)i).intValue());
			}
		}
		return selection;
	}

	/**
	 * A null or empty list leaves the span unchanged; otherwise the span runs from the minimum to
	 * the maximum, so [3,7,5] selects 3 through 7 with the gaps included.
	 */
	@Override
	public void setSelection(List<Integer> selection)
	{
		Log.i(TAG, "setSelection: selection: " + selection);
		if(selection != null)
		{
			try
			{
				if (selection.size() > 0)
				{
					selectionStartPosition = Collections.min(selection);
					selectionEndPosition = Collections.max(selection);

					Log.i(TAG, "setSelection: selectionStartPosition: " + selectionStartPosition + ", selectionEndPosition: " + selectionEndPosition);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
