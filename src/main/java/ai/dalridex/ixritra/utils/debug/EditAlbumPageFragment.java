/*
 * Defines a page fragment that carries a page index in its arguments bundle, reads it back in
 * onCreate and maps it to an EditAlbumActivity.EditAlbumPageType by ordinal. onCreateView logs the
 * index, reads screen metrics and title margins, resolves the page type, then returns null, so the
 * host receives no view. A private helper inflates a given layout and fills its AlbumRecyclerView
 * with EditAlbumAdapters built over a GroupList made from a map of named media lists.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;
import ai.dalridex.ixritra.utils.debug.view.EditAlbumAdapters;
import ai.dalridex.ixritra.utils.debug.view.GroupList;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditAlbumPageFragment extends Fragment {

    public static final String TAG = EditAlbumPageFragment.class.getName();
    /**
     * Bundle key under which create(int) stores the page index.
     */
    public static final String ARG_PAGE = "pages";

    /**
     * Set in onCreate from the arguments; zero until then.
     */
    private int pageNumber;
    private Bitmap bitmap_face1, bitmap_face2, bitmap_face3, bitmap_face4;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd hh:mm a");
    private ArrayList<String> mediaList = new ArrayList<>();
    private List<TopFaceInfo> topFaceInfos = new ArrayList<>();
    private List<CheckedMedia> faceArray = new ArrayList<>();
    private TopFaceInfo currentTopFace = new TopFaceInfo();
    private List<CheckedMedia> allMedia;
    private boolean showNonMemoPix = false;

    /**
     * The index travels in the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static EditAlbumPageFragment create(int page) {
        EditAlbumPageFragment fragment = new EditAlbumPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without create(int) has no arguments, and this line would throw
        // NullPointerException.
        pageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, ":onCreateView: mPageNumber = " + pageNumber);
        final EditAlbumActivity editAlbumActivity = (EditAlbumActivity) getActivity();


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        final int titleMarginLeft = (int) getResources().getDimension(R.dimen.debug_album_grid_title_margin_left);
        final int titleMarginTop = (int) getResources().getDimension(R.dimen.debug_album_grid_title_margin_top);



        // Same ordinal-to-type mapping as the pager adapter; an index outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        EditAlbumActivity.EditAlbumPageType pageType = EditAlbumActivity.EditAlbumPageType.values()[pageNumber];
        return null;
    }

    /**
     * The layout must contain a RecyclerView with id AlbumRecyclerView. The layout manager is
     * produced by the adapters object from the context, and nested scrolling is off so the parent
     * handles scrolling.
     */
    private ViewGroup create(LayoutInflater inflater, ViewGroup container, Map<String, List<CheckedMedia>> listMap, int layoutID) {
        ViewGroup view = (ViewGroup) inflater.inflate(layoutID, container, false);
        GroupList groupList = new GroupList(listMap);
        EditAlbumAdapters adapters = new EditAlbumAdapters(groupList);
        GridLayoutManager gridLayoutManager = adapters.createLayoutManager(this.getContext());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.AlbumRecyclerView);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapters);
        recyclerView.setNestedScrollingEnabled(false);
        return view;
    }


    /**
     * Exposes the index read from the arguments in onCreate.
     */
    public int getPageNumber() {
        return pageNumber;
    }
}
