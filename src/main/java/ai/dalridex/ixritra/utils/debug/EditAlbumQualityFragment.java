/*
 * Shows every media item of the hosting activity in a four-column grid through QualityAdapter. Two
 * radio buttons re-sort the activity's media list in place, one with a date comparator and one
 * with a quality comparator, and then install a fresh adapter built from the list captured at
 * setup. Any exception during setup is printed, and the inflated view is still returned.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class EditAlbumQualityFragment extends Fragment {
    public static final String TAG = EditAlbumQualityFragment.class.getName();

    public static EditAlbumQualityFragment create() {
        return new EditAlbumQualityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_v2_fragment_album_quality, container, false);

        try {
            final EditAlbumActivity editAlbumActivity = (EditAlbumActivity) getActivity();
            // Captured by both click listeners below, which build their new adapters from it.
            final List<CheckedMedia> faceArray = editAlbumActivity.getAllMedia();

            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_quality);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            QualityAdapter qualityAdapter = new QualityAdapter(faceArray);
            recyclerView.setAdapter(qualityAdapter);

            // The two buttons only get click listeners here; their checked state comes from the
            // layout.
            final RadioButton rbDate = (RadioButton) view.findViewById(R.id.rbDate);
            final RadioButton rbQuality = (RadioButton) view.findViewById(R.id.rbQuality);

            rbDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the date sort shows a toast, and it is shown before the sort runs.
                    ToastUtils.showToast(view.getContext(), "Sort in reverse chronological order", Toast.LENGTH_LONG);
                    // Collections.sort reorders the list returned by getAllMedia in place; a new
                    // adapter then replaces the old one rather than notifying it.
                    Collections.sort(editAlbumActivity.getAllMedia(), new CheckedMedia.DateTimeComparator());
                    QualityAdapter qualityAdapter = new QualityAdapter(faceArray);
                    recyclerView.setAdapter(qualityAdapter);
                }
            });

            rbQuality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as the date sort, with the quality comparator and no toast.
                    Collections.sort(editAlbumActivity.getAllMedia(), new CheckedMedia.QualityComparator());
                    QualityAdapter qualityAdapter = new QualityAdapter(faceArray);
                    recyclerView.setAdapter(qualityAdapter);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
