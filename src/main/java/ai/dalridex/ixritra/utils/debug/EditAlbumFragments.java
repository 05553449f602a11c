/*
 * Shows media groups in a grid. create puts the map and the page-number flag on a new instance,
 * and onCreateView wraps the map in GroupList, has EditAlbumAdapters build the matching
 * GridLayoutManager, and attaches both to the RecyclerView.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;
import ai.dalridex.ixritra.utils.debug.view.EditAlbumAdapters;
import ai.dalridex.ixritra.utils.debug.view.GroupList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

public class EditAlbumFragments extends Fragment {
    public static final String TAG = EditAlbumFragments.class.getCanonicalName();
    private Map<String, List<CheckedMedia>> listMap;
    private boolean showTotalPageNumber = false;

    /**
     * Both values are kept only in fields, so they must be set before the view is created.
     */
    public static EditAlbumFragments create(Map<String, List<CheckedMedia>> listMap, boolean showTotalPageNumber){
        EditAlbumFragments fragment = new EditAlbumFragments();
        fragment.setListMap(listMap);
        fragment.setShowTotalPageNumber(showTotalPageNumber);
        return fragment;
    }

    public EditAlbumFragments setListMap(Map<String, List<CheckedMedia>> listMap) {
        this.listMap = listMap;
        return  this;
    }

    public EditAlbumFragments setShowTotalPageNumber( boolean showTotalPageNumber){
        this.showTotalPageNumber = showTotalPageNumber;
        return  this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.debug_v2_fragment_album_recyclerview , container, false);

        EditAlbumAdapters fragmentAdapter;
        // Any failure while building the list is printed, and the inflated layout is still
        // returned.
        try {
            fragmentAdapter = new EditAlbumAdapters(new GroupList(listMap));
            // The layout manager comes from the adapter, so the column setup stays with the
            // adapter.
            GridLayoutManager layoutManager =fragmentAdapter.createLayoutManager(getContext()) ;
            RecyclerView AlbumRecyclerView = (RecyclerView) rootView.findViewById(R.id.AlbumRecyclerView);
            AlbumRecyclerView.setLayoutManager(layoutManager);
            AlbumRecyclerView.setAdapter(fragmentAdapter);
            AlbumRecyclerView.setNestedScrollingEnabled(false);

            // The page-number label is shown only when the flag is set, and its text is set to an
            // empty string.
            if(showTotalPageNumber){
                TextView numberOfPages = (TextView) rootView.findViewById(R.id.txt_number_of_pages);
                numberOfPages.setVisibility(View.VISIBLE);
                numberOfPages.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
