/*
 * Shows all of the hosting activity's media in a four-column grid through SimilarityAdapter,
 * inflated from its own similarity layout. Any exception while wiring the grid is printed, and the
 * view is returned without an adapter.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EditAlbumSimilarityFragment extends Fragment {
    public static final String TAG = EditAlbumQualityFragment.class.getName();

    public static EditAlbumSimilarityFragment create() {
        return new EditAlbumSimilarityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_fragment_album_similarity_v2, container, false);

        try {
            EditAlbumActivity editAlbumActivity = (EditAlbumActivity) getActivity();
            // The adapter receives the activity's list as returned, with no copy or filtering
            // here.
            List<CheckedMedia> faceArray = editAlbumActivity.getAllMedia();

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_similarity_v2);
            // Four cells per row, matching the quality page.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            SimilarityAdapter similarityAdapter = new SimilarityAdapter(faceArray);
            recyclerView.setAdapter(similarityAdapter);

        } catch (Exception e) {
            // A failed cast or missing list ends here, leaving the grid empty.
            e.printStackTrace();
        }

        return view;
    }
}
