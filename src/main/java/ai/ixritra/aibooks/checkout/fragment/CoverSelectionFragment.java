/*
 * Shows the covers held by CoverUpgradeActivity as a vertical list and marks the one currently
 * selected. Tapping a row stores that cover as the activity's selected cover. The list and the
 * selection stay on the activity; this fragment only connects them to the adapter.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.adapter.CoversListAdapter;
import ai.ixritra.aibooks.checkout.item.Cover;
import ai.ixritra.aibooks.screen.CoverUpgradeActivity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

public class CoverSelectionFragment extends Fragment {
    private static final String TAG = "CoverSelectionFragment";

    public CoverSelectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first so the view is returned even when setup is skipped.
        View view = inflater.inflate(R.layout.fragment_covers, container, false);

        // The host must be a CoverUpgradeActivity or the cast throws. While the fragment is
        // detached it is null, and an empty list view is returned.
        CoverUpgradeActivity coverUpgradeActivity = (CoverUpgradeActivity) getActivity();
        if (coverUpgradeActivity != null) {
            CoversListAdapter coversListAdapter = new CoversListAdapter(coverUpgradeActivity);
            coversListAdapter.setCovers(coverUpgradeActivity.getCovers());
            coversListAdapter.setSelectedCover(coverUpgradeActivity.getSelectedCover());
            coversListAdapter.setOnItemClickListener(new CoversListAdapter.OnItemClickListener() {
                @Override
                public void onCoverClicked(int position) {
                    Log.i(TAG, "onCoverClicked: ");
                    // The position indexes the activity's cover list, the same list the adapter
                    // was built from.
                    Cover selectedCover = coverUpgradeActivity.getCovers().get(position);
                    coverUpgradeActivity.setSelectedCover(selectedCover);
                }
            });

            RecyclerView recyclerView = view.findViewById(R.id.rv_covers);
            recyclerView.setAdapter(coversListAdapter);
            // Fixed size lets the RecyclerView skip re-measuring itself when item content changes.
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager coversLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(coversLayoutManager);

            coversListAdapter.notifyDataSetChanged();
        }

        return view;
    }
}
