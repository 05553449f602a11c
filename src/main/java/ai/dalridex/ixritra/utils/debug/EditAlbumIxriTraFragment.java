/*
 * Shows the engine's current photo book in a one-column list, with IxriTraAdapterV2 built from the
 * IxriTra id taken from the IxriTraUiEngine singleton. Any exception while wiring the list, such
 * as a failed cast or a null IxriTra, is printed and the inflated view is returned without an
 * adapter.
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

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

/**
 * Debug page showing the current photo book through IxriTraAdapterV2.
 */
public class EditAlbumIxriTraFragment extends Fragment {
    public static final String TAG = EditAlbumIxriTraFragment.class.getName();

    public static EditAlbumIxriTraFragment create() {
        return new EditAlbumIxriTraFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.debug_v2_fragment_album_event_photos, container, false);

        try {
            // The cast sits inside the try, so a host of another type ends in the catch below
            // rather than crashing.
            EditAlbumActivity editAlbumActivity = (EditAlbumActivity) getActivity();

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_event_photos);
            // A span count of 1 makes the grid behave as a single-column list.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
            // If the engine has no IxriTra, this line throws and the list is left without an
            // adapter.
            IxriTraAdapterV2 ixriTraAdapter = new IxriTraAdapterV2(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
            recyclerView.setAdapter(ixriTraAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
