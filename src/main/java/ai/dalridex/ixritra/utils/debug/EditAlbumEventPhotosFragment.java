/*
 * Debug fragment that shows the host activity's media in a four-column grid with checkboxes. It
 * keeps no arguments or state of its own: create() only builds an instance, and all data is read
 * from the host during onCreateView.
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

public class EditAlbumEventPhotosFragment extends Fragment {

    public static final String TAG = "ai.dalridex.ixritra.utils.debug.EditAlbumEventPhotosFragment";

    public EditAlbumEventPhotosFragment() {
        // Required empty public constructor
    }

    public static EditAlbumEventPhotosFragment create() {
        EditAlbumEventPhotosFragment fragment = new EditAlbumEventPhotosFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.debug_v2_fragment_album_event_photos, container, false);
        // Any failure here is only printed, such as a host that is not an EditAlbumActivity
        // (ClassCastException) or no attached activity. The inflated layout is still returned
        // without an adapter, so the grid stays empty.
        try {
            EditAlbumActivity activity = (EditAlbumActivity) getActivity();
            RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_event_photos);
            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 4);
            recyclerView.setLayoutManager(mLayoutManager);
            // true turns on checkbox binding. The adapter keeps the list it is given rather than a
            // copy.
            recyclerView.setAdapter(new EditAlbumAdapter(activity.getAllMedia(), true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
