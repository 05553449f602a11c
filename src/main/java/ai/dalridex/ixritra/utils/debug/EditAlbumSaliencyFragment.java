/*
 * Shows all of the hosting activity's media in a two-column grid through SaliencyAdapter, reusing
 * the event-photo layout also used by the IxriTra page. A failed cast or lookup is printed, and
 * the view is returned without an adapter.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EditAlbumSaliencyFragment extends Fragment {
    public static final String TAG = EditAlbumSaliencyFragment.class.getName();

    public static EditAlbumSaliencyFragment create() {
        return new EditAlbumSaliencyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_v2_fragment_album_event_photos, container, false);

        try {
            // The cast is inside the try, so a host of another type is caught below.
            EditAlbumActivity editAlbumActivity = (EditAlbumActivity) getActivity();

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_event_photos);
            // Two cells per row, half the width used by the quality and similarity grids.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            // The media list is passed straight from the activity, so the adapter sees the
            // activity's current order.
            SaliencyAdapter saliencyAdapter = new SaliencyAdapter(editAlbumActivity.getAllMedia(), false);
            recyclerView.setAdapter(saliencyAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
