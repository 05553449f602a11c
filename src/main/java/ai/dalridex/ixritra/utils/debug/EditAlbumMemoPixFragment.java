/*
 * Builds a debug page of documents from the hosting activity's media: items whose memo-pic state
 * is above zero go into a four-column grid under a "Documents:" heading. With no such items, a
 * single "No Document found" line is shown instead. Headings and grids are created in code and
 * appended to the R.id.LVRV container in order, all sharing one set of layout params. A second
 * "Non Documents:" section is appended only when its list has at least one item.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class EditAlbumMemoPixFragment extends Fragment {
    public static final String TAG = EditAlbumMemoPixFragment.class.getName();
    private static final boolean SHOW_NON_MEMO_PIX = false;


    public static EditAlbumMemoPixFragment create() {
        return new EditAlbumMemoPixFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Both grids on this page show four cells per row.
        final int CELL_SPAN_COUNT_CATEGORY = 4;
        // getDimension returns pixels as a float; the cast truncates the fraction.
        final int titleMarginLeft = (int) getResources().getDimension(R.dimen.debug_album_grid_title_margin_left);
        final int titleMarginTop = (int) getResources().getDimension(R.dimen.debug_album_grid_title_margin_top);

        final EditAlbumActivity editAlbumActivity = (EditAlbumActivity) getActivity();
        final View view = inflater.inflate(R.layout.debug_fragment_album_memopix, container, false);
        final LinearLayout linearLayout = view.findViewById(R.id.LVRV);

        // One LayoutParams object is shared by every heading and grid, giving each the same
        // left/right and top/bottom margins.
        final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(titleMarginLeft, titleMarginTop, titleMarginLeft, titleMarginTop);
        // Despite its name, this holds every media item the activity supplies, not only faces.
        List<CheckedMedia> allFaces = editAlbumActivity.getAllMedia();
        List<CheckedMedia> memoPiclist = new ArrayList<>();
        List<CheckedMedia> nonMemoPiclist = new ArrayList<>();
        for (CheckedMedia face: allFaces) {
            // Only a state above zero marks a document: state 2 is included, while 0 or a negative
            // value is left out.
            if (face.getMemoPicState() >0)
                memoPiclist.add(face);
        }

        // With no documents, only a text line is added and no grid is built for this section.
        if (memoPiclist.size() == 0) {
            final TextView title = new TextView(editAlbumActivity);
            title.setText("No Document found");
            title.setLayoutParams(linearLayoutParams);
            linearLayout.addView(title);
        } else {

            final TextView title = new TextView(editAlbumActivity);
            final MemoPixAdapter memoPixAdapter = new MemoPixAdapter(memoPiclist);

            title.setText("Documents:");
            title.setLayoutParams(linearLayoutParams);
            linearLayout.addView(title);

            // The grid is created in code with the activity as context, since the layout only
            // provides the container.
            RecyclerView recyclerView = new RecyclerView(editAlbumActivity);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), CELL_SPAN_COUNT_CATEGORY));
            recyclerView.setAdapter(memoPixAdapter);
            recyclerView.setLayoutParams(linearLayoutParams);
            // The grid's own nested scrolling is turned off, leaving scrolling to its parent.
            recyclerView.setNestedScrollingEnabled(false);
            linearLayout.addView(recyclerView);

        }

        // Non MemoPix pictures
        if (nonMemoPiclist.size() >= 1 ) {
            // This section repeats the document layout (heading, then a four-column grid with the
            // shared params) under the heading "Non Documents:".
            final TextView title = new TextView(editAlbumActivity);
            final MemoPixAdapter memoPixAdapter = new MemoPixAdapter(nonMemoPiclist);

            title.setText("Non Documents:");
            title.setLayoutParams(linearLayoutParams);
            linearLayout.addView(title);

            RecyclerView recyclerView = new RecyclerView(editAlbumActivity);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), CELL_SPAN_COUNT_CATEGORY));
            recyclerView.setAdapter(memoPixAdapter);
            recyclerView.setLayoutParams(linearLayoutParams);
            recyclerView.setNestedScrollingEnabled(false);
            linearLayout.addView(recyclerView);
        }



        return view;
    }
}
