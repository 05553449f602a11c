/*
 * Builds a debug screen that groups the host activity's media by face cluster. onCreateView
 * collects the file paths from EditAlbumActivity.getAllMedia, asks FaceDBHelper for the faces of
 * those files keyed by cluster index, and fills a horizontal strip with one face per nonzero
 * cluster. selectedFaceCluster records the chosen key and rebuilds a three-column grid of that
 * cluster's faces. Tapping a grid face hands it to StoryApplication and opens
 * FaceScoreDetailViewActivity. Tapping the name of the cluster already selected opens a rename
 * panel from the activity layout, whose OK button saves the name to the database and to the strip.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.mvfacerecognizer.facedb.FaceDBHelper;
import com.dranoto.vs.imagecache.FullImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditAlbumFacesFragment  extends Fragment implements EditAlbumFaceClusterAdapter.ItemImageClickListener,
        EditAlbumFaceClusterAdapter.ItemNameClickListener,
        EditAlbumFaceSelectedClusterAdapter.ImageClickListener{

    public static final String TAG = EditAlbumFacesFragment.class.getCanonicalName();
    /**
     * Working copy of the selected cluster's faces that backs the grid; it is cleared and refilled
     * on each selection rather than replaced.
     */
    private List<Face> faceListOfSelectedCluster = new ArrayList<>();
    /**
     * Representative face per strip position, kept parallel to clusterFacesIndexList so position i
     * in the strip belongs to cluster key clusterFacesIndexList.get(i).
     */
    private List<Face> clusterFacesList = new ArrayList<>();
    private List<Integer> clusterFacesIndexList = new ArrayList<>();
    private View rootView;
    /**
     * Cluster key to its faces, as returned by the database; the grid and the detail tap both
     * index into these lists.
     */
    private ArrayMap<Integer, List<Face>> faceMap = new ArrayMap<>();
    private EditAlbumFaceClusterAdapter faceClusterAdapter;
    private EditAlbumFaceSelectedClusterAdapter faceSelectedClusterAdapter;

    /**
     * Holds a cluster key, not a strip position; for keys {0, 3, 7} the strip shows 3 and 7, and
     * tapping position 1 stores 7 here.
     */
    private int currentSelectedClusterIndex;

    /**
     * The rename panel views are found through the activity and held weakly, then looked up again
     * once a reference is cleared.
     */
    private WeakReference<RelativeLayout> frmEditName;
    private WeakReference<TextView> txtOk;
    private WeakReference<TextView> txtCancel;
    private WeakReference<EditText> editName;
    private WeakReference<ImageView> imgPerson;

    public EditAlbumFacesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static EditAlbumFacesFragment create() {
        EditAlbumFacesFragment fragment = new EditAlbumFacesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Refilled from the activity's media list on every onCreateView.
     */
    List<String> allMediasFileList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView: ++");

        getResources().getDisplayMetrics();
        rootView = inflater.inflate(R.layout.debug_fragment_album_faces, container, false);
        final TextView txtNoClusterFound = (TextView) rootView.findViewById(R.id.txtNoClusterFound);

        // The cast means this fragment works only inside EditAlbumActivity.
        List<CheckedMedia> checkedMediaList = ((EditAlbumActivity)getActivity()).getAllMedia();
        if (allMediasFileList != null && allMediasFileList.size() > 0){
            Log.i(TAG, "onCreateView: clear allMediasFileList");
            allMediasFileList.clear();
        }

        if (checkedMediaList != null && checkedMediaList.size() > 0){

            for (CheckedMedia checkedMedia:checkedMediaList){
                allMediasFileList.add(checkedMedia.getFilePath());
            }
        }

        Log.i(TAG, "onCreateView: allMediasFileList.size: " + allMediasFileList.size());

        // These lists outlive the view, so they are emptied before rebuilding; otherwise a
        // recreated view would show every cluster twice.
        if (clusterFacesList != null && clusterFacesList.size() > 0){
            Log.i(TAG, "onCreateView: clear clusterFacesList");
            clusterFacesList.clear();
        }

        if (clusterFacesIndexList != null && clusterFacesIndexList.size() > 0){
            Log.i(TAG, "onCreateView: clear clusterFacesIndexList");
            clusterFacesIndexList.clear();
        }

        if (faceMap != null && faceMap.size() > 0){
            Log.i(TAG, "onCreateView: clear faceMap");
            faceMap.clear();
        }

        if (allMediasFileList != null && allMediasFileList.size() > 0){

            // Replaces the map wholesale; a null or empty result drops to the "no cluster" branch
            // below.
            faceMap =  FaceDBHelper.getInstance(getActivity()).getFacesByFileList(allMediasFileList);

            if (faceMap != null && faceMap.size() > 0){

                Log.i(TAG, "onCreateView: faceMap.size: " + faceMap.size());

                // ArrayMap keeps entries sorted by hash and an Integer hashes to its own value, so
                // clusters appear in ascending key order.
                for (Integer clusterIndex : faceMap.keySet()){
                    // Key 0 is never offered as a cluster in the strip.
                    if (clusterIndex != 0){

                        // The cluster's first face stands for it in the strip, and its key goes at
                        // the same position in the index list.
                        clusterFacesList.add(faceMap.get(clusterIndex).get(0));
                        clusterFacesIndexList.add(clusterIndex);

                        Log.i(TAG, "onCreateView: key: " +clusterIndex+", size: "+faceMap.get(clusterIndex).size());
                    }
                }


                if (clusterFacesList != null && clusterFacesList.size() > 0){

                    Log.i(TAG, "onCreateView: clusterFacesList.size: " + clusterFacesList.size());
                    txtNoClusterFound.setVisibility(View.GONE);
                    faceClusterAdapter = new EditAlbumFaceClusterAdapter(getActivity(), clusterFacesList);
                    faceClusterAdapter.setClickImageListener(this);

                    faceClusterAdapter.setClickNameListener(this);

                    LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

                    final RecyclerView rvFaceCluster = (RecyclerView) rootView.findViewById(R.id.rvFaceCluster);
                    rvFaceCluster.setLayoutManager(lm);
                    rvFaceCluster.setAdapter(faceClusterAdapter);

                    // Preselects the first listed cluster so the grid is filled when the screen
                    // opens.
                    selectedFaceCluster(clusterFacesIndexList.get(0));
                }
                else{
                    Log.i(TAG, "onCreateView: clusterFacesList is null!");
                    txtNoClusterFound.setVisibility(View.VISIBLE);
                }
            }
            else{

                Log.i(TAG, "onCreateView: faceMap is null!");
                txtNoClusterFound.setVisibility(View.VISIBLE);
            }
        }
        else{

            Log.i(TAG, "onCreateView: allMediasFileList is null!");
            txtNoClusterFound.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    private void selectedFaceCluster(int clusterIndex){

        Log.i(TAG, "selectedFaceCluster: clusterIndex: " + clusterIndex);
        currentSelectedClusterIndex = clusterIndex;

        if (faceClusterAdapter != null){

            // indexOf turns the cluster key back into a strip position for the highlight; a key
            // not in the list gives -1.
            faceClusterAdapter.setSelectedPersonIndex(clusterFacesIndexList.indexOf(clusterIndex));
            faceClusterAdapter.notifyDataSetChanged();
        }

        if (faceListOfSelectedCluster != null && faceListOfSelectedCluster.size() > 0){
            faceListOfSelectedCluster.clear();
        }

        if (faceMap != null && faceMap.get(clusterIndex) != null){

            faceListOfSelectedCluster.addAll(faceMap.get(clusterIndex));

            Log.i(TAG, "selectedFaceCluster: faceMap.get(clusterIndex).size: " + faceMap.get(clusterIndex).size());

            if (faceListOfSelectedCluster != null && faceListOfSelectedCluster.size() > 0){

                Log.i(TAG, "selectedFaceCluster: faceListOfSelectedCluster.size(): " + faceListOfSelectedCluster.size());
                // A new grid adapter is made for each selection over the shared list, with the
                // layout manager reset to three columns each time.
                faceSelectedClusterAdapter = new EditAlbumFaceSelectedClusterAdapter(getActivity(), faceListOfSelectedCluster);
                faceSelectedClusterAdapter.setClickImageListener(this);

                final RecyclerView rvFaceSelectedCluster = (RecyclerView) rootView.findViewById(R.id.rvFaceSelectedCluster);

                rvFaceSelectedCluster.setHasFixedSize(true);
                RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
                rvFaceSelectedCluster.setLayoutManager(mLayoutManager);
                rvFaceSelectedCluster.setAdapter(faceSelectedClusterAdapter);
            }
            else{

                Log.i(TAG, "selectedFaceCluster: faceListOfSelectedCluster is null!");
            }
        }
        else{

            Log.i(TAG, "selectedFaceCluster: faceMap is null!");
        }
    }


    @Override
    public void onImageClickInSelectedCluster(View view, int position) {

        try {

            Log.i(TAG, "onImageClickInSelectedCluster: position: "+position);

            // The position indexes the stored cluster list directly; this matches the grid because
            // the grid's list was copied from it in the same order.
            Face face = faceMap.get(currentSelectedClusterIndex).get(position);

            StoryApplication storyApplication = (StoryApplication) getActivity().getApplication();

            storyApplication.setCurrentFace(face);

            Intent intent = new Intent(getActivity(), FaceScoreDetailViewActivity.class);

            getActivity().startActivity(intent);

        } catch (Exception e) {
            // Any exception here is only printed and the tap is ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemImageClick(View v, int position) {

        Log.i(TAG, "onItemImageClick: position: "+position);

        selectedFaceCluster(clusterFacesIndexList.get(position));
    }

    @Override
    public void onItemNameClick(View v, final int position) {

        Log.i(TAG, "onItemNameClick: position: "+position);

        // A second tap on the selected cluster's name edits it; a tap on any other cluster's name
        // just selects that cluster.
        if (currentSelectedClusterIndex == clusterFacesIndexList.get(position)){

            if (clusterFacesList.get(position).getPersonName() == null || (clusterFacesList.get(position).getPersonName() != null && clusterFacesList.get(position).getPersonName().length() == 0)){

                // Without a stored name, the field is prefilled with the person label plus the
                // cluster key, for example key 7 gives the label followed by " 7".
                getEditTextName().setText(getResources().getString(R.string.txt_person) + " "+String.valueOf(clusterFacesIndexList.get(position)));
            }
            else{

                getEditTextName().setText(clusterFacesList.get(position).getPersonName());
            }

            Bitmap bitmap = null;

            // The cache key joins the image's file id, the face's left edge and "_cluster", so two
            // faces from one photo get separate entries.
            String key = FullImageCache.createIdForFile(clusterFacesList.get(position).getImagePath()) + clusterFacesList.get(position).getLeft() + "_cluster";
            int widthPrefer = Resources.getSystem().getDisplayMetrics().widthPixels;

            // try to get image from memory cache
            Bitmap resizedImage = ImageViewUtils.getImageCache(getActivity()).getSync(key, widthPrefer);

            if (resizedImage != null) {

                getImagePerson().setImageBitmap(resizedImage);
            } else {
                // On a cache miss the adapter crops the face, and the result is pushed to the
                // cache so the next open hits it.
                bitmap = faceClusterAdapter.getCroppedBitmap(resizedImage, clusterFacesList.get(position));

                getImagePerson().setImageBitmap(bitmap);

                ImageViewUtils.getImageCache(getActivity()).push(key, widthPrefer, bitmap);
            }

            getLayoutEditName().setVisibility(View.VISIBLE);

            // Consuming every touch keeps taps from reaching the views behind the open panel.
            getLayoutEditName().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // The listeners are set again on each open, replacing the last ones, so OK acts on
            // this call's position.
            getBottnEditNameCancel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getBottnEditNameCancel().getWindowToken(), 0);

                    getLayoutEditName().setVisibility(View.GONE);
                }
            });

            getButtonEditNameOk().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Names that are empty after trimming are rejected with a toast and the panel
                    // stays open.
                    if (getEditTextName().getText().toString().trim().length() > 0){
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getBottnEditNameCancel().getWindowToken(), 0);

                        getLayoutEditName().setVisibility(View.GONE);


                        // The name is saved for the whole cluster by key, then set on the
                        // representative face so the strip updates without another database query.
                        FaceDBHelper.getInstance(getActivity()).updatePersonNameOfCluster(currentSelectedClusterIndex, getEditTextName().getText().toString().trim());
                        clusterFacesList.get(position).setPersonName(getEditTextName().getText().toString().trim());
                        faceClusterAdapter.updateClusterList(clusterFacesList);
                    }
                    else{

                        ToastUtils.showToast(getActivity(), "Invalid name");
                    }
                }
            });
        }
        else{

            selectedFaceCluster(clusterFacesIndexList.get(position));
        }
    }

    /**
     * The panel is looked up in the activity's views, not in rootView, and the lookup repeats
     * whenever the weak reference is empty.
     */
    public RelativeLayout getLayoutEditName(){

        if (frmEditName == null || frmEditName.get() == null){
            frmEditName = new WeakReference<RelativeLayout>((RelativeLayout) getActivity().findViewById(R.id.layoutEditName));
        }

        return frmEditName.get();
    }

    public TextView getBottnEditNameCancel(){

        if (txtCancel == null || txtCancel.get() == null){
            txtCancel = new WeakReference<TextView>((TextView) getActivity().findViewById(R.id.txtCancel));
        }

        return txtCancel.get();
    }

    public TextView getButtonEditNameOk(){

        if (txtOk == null || txtOk.get() == null){
            txtOk = new WeakReference<TextView>((TextView) getActivity().findViewById(R.id.txtOk));
        }

        return txtOk.get();
    }

    public EditText getEditTextName(){

        if (editName == null || editName.get() == null){
            editName = new WeakReference<EditText>((EditText) getActivity().findViewById(R.id.editName));
        }

        return editName.get();
    }

    public ImageView getImagePerson(){

        if (imgPerson == null || imgPerson.get() == null){
            imgPerson = new WeakReference<ImageView>((ImageView) getActivity().findViewById(R.id.imgPerson));
        }

        return imgPerson.get();
    }
}
