/*
 * A debug screen that shows a collection's media sorted into groups, one kind of grouping on each
 * ViewPager page, with a progress bar for the engine's work. In portrait, the engine singleton is
 * asked for the media list and the book page list. Each answer replaces the stored list and calls
 * loadAlbumData. That call empties every cached grouping and rebuilds the pager adapter on the UI
 * thread. Each public get…Map/getAllMedia method builds its grouping lazily from mediaList and
 * pageList when its cache is empty, querying the descriptor database once per file. The selected
 * page index lives in a static field, so a rebuilt adapter returns to the same page.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Activity itself is the data source for the grouping getters; EditAlbumPagerAdapter receives
 * this instance when it is built.
 */
public class EditAlbumActivity extends AppCompatActivity {
    private static final String TAG = "EditAlbumActivity";
    public static final String ERROR_PREFIX = "ERROR: ";
    public static final String KEY_SHOW_PROGRESS = "show.progress";
    public static final String FACE_INDEX_AND_NAME = "face_index_and_name";
    public static final String KEY_CURRENT_LOCATION = "home.location";
    public static final String KEY_LATITUDE = KEY_CURRENT_LOCATION + ".latitude";
    public static final String KEY_LONGITUDE = KEY_CURRENT_LOCATION + ".longitude";
    public final static String KEY_OUTPUT_VIDEO_PATH = "output_video_path";
    public static final int NUM_MEDIA_COLUMNS = 4;

    /**
     * Static, so the value is shared by every instance of this activity in the process;
     * onPageSelected writes it, loadAlbumData restores it with setCurrentItem, and
     * getCurrentPageIndex exposes it.
     */
    private static int currentPageIndex=0;
    private MenuItem item;
    private MenuItem menuItemIxriTraMode;
    private MenuItem menuItemUpload;
    TextView faces_txt_top_face1, faces_txt_top_face2, faces_txt_top_face3, faces_txt_top_face4;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    /**
     * Empty, so getCategoryMap lets every confident label through; when filled, entries are
     * compared with lowercased labels and so must themselves be lowercase.
     */
    String[] CATEGORY_LIST=new String[]{};
    /**
     * Replaced wholesale by the engine callbacks rather than mutated, so a caller of getMediaList
     * that kept an earlier reference keeps seeing the old list.
     */
    private List<CollectionMediaDescriptorDatabase.Media> mediaList = new ArrayList<>();
    private List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();
    /**
     * Each cache below treats "empty" as "not built yet"; loadAlbumData clears them all, and an
     * input that yields no entries leaves a cache empty, so every later call repeats the full scan
     * and database queries.
     */
    private List<CheckedMedia> allMedia = new ArrayList<>();
    private Map<String, List<CheckedMedia>> categoryMap = new HashMap<>();
    private Map<String, List<CheckedMedia>> pageMap = new HashMap<>();
    private List<String> ixriTraMap = new ArrayList<String>();
    private Map<String, List<CheckedMedia>> timeGroupMap = new HashMap<>();
    private Map<String, List<CheckedMedia>> locationGroupMap = new HashMap<>();
    private Map<String, List<CheckedMedia>> subCollectionMap = new HashMap<>();
    private Map<String, List<CheckedMedia>> roughSimilarGroupMap = new HashMap<>();
    private Map<String, List<CheckedMedia>> similarGroupMap = new HashMap<>();

    Handler handler = new Handler();
    private Runnable action;

    public EditAlbumActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_edit_album);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only portrait builds the pager and starts loading; in landscape, or with an undefined
        // orientation, viewPager and progressBar stay null and no data is requested.
        int orientation = getResources().getConfiguration().orientation;
        switch(orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:

                Log.d(TAG, "onCreate: landscape");
                break;
            case Configuration.ORIENTATION_PORTRAIT:

                onCreatePortrait();
                break;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Views must be found before loadAlbumData runs, because its UI-thread block dereferences
     * viewPager and progressBar unconditionally.
     */
    private void onCreatePortrait()
    {
        progressBar = findViewById(R.id.progress_bar);
        // Starts indeterminate; loadAlbumData switches it to determinate only once the engine
        // reports a progress above zero.
        progressBar.setIndeterminate(true);

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabDots);
        // The second argument (autoRefresh) makes the tab dots repopulate whenever the adapter
        // changes, which matters because loadAlbumData swaps in a new adapter on every reload.
        tabLayout.setupWithViewPager(viewPager, true);
        // Setup ViewPager with a simple adapter

        pagerAdapter = new EditAlbumPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Only page selection is handled; scroll events are ignored.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG,":onPageSelected: position = "+position);
                updateTitle(position);
                // Remembered so the next adapter rebuild in loadAlbumData can return the user to
                // this page.
                currentPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int status) {

            }
        });
        // onPageSelected does not fire for the page shown at start, so the index and title are set
        // by hand here.
        currentPageIndex = viewPager.getCurrentItem();
        updateTitle(viewPager.getCurrentItem());

        // Each of the two requests below triggers its own full reload when answered, and the
        // direct call at the end adds one more, so startup can rebuild the adapter three times.
        IxriTraUiEngine.getInstance().getMediaList(this, new IxriTraUiEngine.OnMediaListCallback() {
            @Override
            public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                EditAlbumActivity.this.mediaList = mediaList;
                loadAlbumData();
            }
        });

        IxriTraUiEngine.getInstance().getPageList(this, CollectionMediaDescriptorDatabase.PageType.BOOK, new IxriTraUiEngine.OnPageListCallback() {
            @Override
            public void onPageList(List<CollectionMediaDescriptorDatabase.Page> pageList) {
                Log.d(TAG,"onPageList: "+pageList);
                EditAlbumActivity.this.pageList = pageList;
                loadAlbumData();
            }
        });

        // Shows the screen right away with whatever lists are present (empty at first) instead of
        // waiting for either callback.
        loadAlbumData();

    }

    /**
     * The result is cached until loadAlbumData clears it. Each media is marked checked when its
     * file path belongs to a book page with a non-null, non-negative index. Example: pages at
     * index 0 (file a) and -1 (file b) make only a count as checked. Lookup is a linear list
     * search, so cost grows with media count times page count.
     */
    public List<CheckedMedia> getAllMedia() {
        if(allMedia.isEmpty())
        {
            List<String> list = new ArrayList<>();
            for(CollectionMediaDescriptorDatabase.Page page : pageList)
            {
                if(page.getPageIndex() != null && page.getPageIndex() >= 0)
                    list.add(page.getFilePath());
            }
            Log.d(TAG,"allMedia: null");
            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                CheckedMedia checkedMedia =new CheckedMedia(mdbMedia, list.contains(mdbMedia.getFilePath()));
                // Copies the collection's similarity group onto the wrapper, which is the only
                // grouping carried into this flat list.
                checkedMedia.setSimilarityIndex(media.getSimilarityGroup());
                allMedia.add(checkedMedia);
            }
        }
        Log.d(TAG,"getAllMedia: "+allMedia.toString());
        return allMedia;
    }

    /**
     * Files each media under every label it carries; one CheckedMedia instance is shared by all
     * the labels of the same media, so a change to one entry shows under every label.
     */
    public Map<String, List<CheckedMedia>> getCategoryMap() {
        if(categoryMap.isEmpty())
        {
            Log.d(TAG,"categoryMap: null");
            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                CheckedMedia checkedMedia =new CheckedMedia(mdbMedia, false);
                Log.i(TAG,":loadAlbumData: media = "+mdbMedia.getFilePath());

                List<MediaDescriptorDatabase.Media.Label> labelList = mdbMedia.getLabelList();
                // Media without labels are left out of every category.
                if(labelList == null)
                    continue;

                for(MediaDescriptorDatabase.Media.Label label : labelList)
                {
                    Log.i(TAG,":loadAlbumData: label = "+label.getLabel() +" confidence = "+label.getConfidence());
                    Log.i(TAG,":loadAlbumData: label = "+label.getLabel() +" features = "+label.getFeatures());
                    boolean isShown = true;
                    if(CATEGORY_LIST.length>0)
                    {
                        // Filtering compares the lowercased label, but the map key below keeps the
                        // label's original case, so "Dog" and "dog" end up as separate categories.
                        isShown = Arrays.asList(CATEGORY_LIST).contains(label.getLabel().toLowerCase());
                    }
                    // Labels whose isConfidenceEnough check fails are dropped even when they pass
                    // the category filter.
                    if(!label.isConfidenceEnough() || !isShown)
                        continue;

                    List<CheckedMedia> checkedMediaList = categoryMap.get(label.getLabel());
                    if(checkedMediaList == null)
                    {
                        checkedMediaList = new ArrayList<>();
                        checkedMediaList.add(checkedMedia);
                        categoryMap.put(label.getLabel(), checkedMediaList);
                    }
                    else {
                        checkedMediaList.add(checkedMedia);
                    }
                }

            }
        }

        Log.d(TAG,"getCategoryMap: "+categoryMap.toString());
        return categoryMap;
    }

    /**
     * Fills the map from two sources: media flagged as cover candidates go under the fixed key
     * "Cover Candidate", then each book page with a valid index goes under a title built from that
     * index and its spread. The candidate list is sorted afterwards so lower ranks come first. A
     * HashMap is returned, so key order is not defined.
     */
    public Map<String, List<CheckedMedia>> getPagesMap() {

        if(pageMap.isEmpty())
        {

            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                // Any positive value marks a candidate, and the same value is stored as its rank
                // for the sort below.
                if(media.getIsCoverCandidate() > 0)
                {
                    List<CheckedMedia> checkedMediaList = pageMap.get("Cover Candidate");
                    if(checkedMediaList == null)
                    {
                        checkedMediaList = new ArrayList<>();
                        pageMap.put("Cover Candidate", checkedMediaList);
                    }
                    MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                    CheckedMedia checkedMedia = new CheckedMedia(mdbMedia, false);
                    checkedMedia.setRank(media.getIsCoverCandidate());
                    checkedMediaList.add(checkedMedia);
                }
            }
            for(CollectionMediaDescriptorDatabase.Page page : pageList)
            {
                if(page.getPageIndex() == null || page.getPageIndex() < 0)
                    continue;

                // Titles are 1-based and zero-padded. Example: index 4 with spread 2 gives "Page
                // 005 - 006"; index 0 with spread 1 gives just "Page 001". Pages that produce the
                // same title share one list.
                String pageTitle = String.format("Page %03d", page.getPageIndex() + 1);
                if(page.getSpread() > 1)
                    pageTitle += String.format(" - %03d", page.getPageIndex() + page.getSpread());
                List<CheckedMedia> checkedMediaList = pageMap.get(pageTitle);

                if(checkedMediaList == null)
                {
                    checkedMediaList = new ArrayList<>();
                    pageMap.put(pageTitle, checkedMediaList);
                }
                MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, page.getFilePath());
                checkedMediaList.add(new CheckedMedia(mdbMedia, false));
            }
            List<CheckedMedia> lstCheckedMediaList = pageMap.get("Cover Candidate");
            if(lstCheckedMediaList != null)
            {
                // Ascending by rank: a candidate with rank 1 is placed before one with rank 3;
                // equal ranks keep no defined relative order beyond what the stable sort keeps.
                Collections.sort(lstCheckedMediaList, new Comparator<CheckedMedia>() {
                    @Override
                    public int compare(CheckedMedia checkedMedia, CheckedMedia t1) {
                        if (checkedMedia.getRank() == t1.getRank())
                            return 0;
                        else if (checkedMedia.getRank() > t1.getRank())
                            return 1;
                        else
                            return -1;
                    }
                });
            }
        }

        return pageMap;
    }

    /**
     * Keys each media with a non-negative micro time group by a 1-based title. The prefixes depend
     * on which other groups are set: sub-collection 0, location 4 and time 2 give
     * "(M001)(L005)Time Group 003". A sub-collection without a location adds no prefix at all,
     * giving plain "Time Group 003".
     */
    public Map<String, List<CheckedMedia>> getTimeGroupMap() {
        if(timeGroupMap.isEmpty())
        {
            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                if(media.getMicroTimeGroup() >= 0)
                {
                    String timeGroupTitle = String.format("Time Group %03d", media.getMicroTimeGroup() + 1);
                    if(media.getSubCollection() >= 0 && media.getLocationGroup() >= 0)
                        timeGroupTitle = String.format("(M%03d)(L%03d)Time Group %03d", media.getSubCollection() + 1, media.getLocationGroup() + 1, media.getMicroTimeGroup()+1);
                    else if(media.getLocationGroup() >= 0)
                        timeGroupTitle = String.format("(L%03d)Time Group %03d", media.getLocationGroup() + 1, media.getMicroTimeGroup()+1);

                    List<CheckedMedia>  checkedMediaList = timeGroupMap.get(timeGroupTitle);

                    if(checkedMediaList == null)
                    {
                        checkedMediaList = new ArrayList<>();
                        timeGroupMap.put(timeGroupTitle, checkedMediaList);
                    }
                    MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                    checkedMediaList.add(new CheckedMedia(mdbMedia, false));
                }
            }
        }
        return timeGroupMap;
    }

    /**
     * Keys media with a non-negative location group. Example: location 0 inside sub-collection 2
     * gives "(M003)Location Group 001". The same location group number under different
     * sub-collections therefore forms separate lists.
     */
    public Map<String, List<CheckedMedia>> getLocationGroupMap() {
        if(locationGroupMap.isEmpty())
        {
            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                if(media.getLocationGroup() >= 0)
                {
                    String locationGroupTitle = String.format("Location Group %03d", media.getLocationGroup() + 1);
                    if(media.getSubCollection() >= 0)
                        locationGroupTitle = String.format("(M%03d)Location Group %03d", media.getSubCollection() + 1, media.getLocationGroup()+1);

                    List<CheckedMedia>  checkedMediaList = locationGroupMap.get(locationGroupTitle);

                    if(checkedMediaList == null)
                    {
                        checkedMediaList = new ArrayList<>();
                        locationGroupMap.put(locationGroupTitle, checkedMediaList);
                    }
                    MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                    checkedMediaList.add(new CheckedMedia(mdbMedia, false));
                }
            }
        }
        return locationGroupMap;
    }

    /**
     * Groups media by sub-collection alone: sub-collection 0 gives "Moment 001"; negative values
     * are excluded.
     */
    public Map<String, List<CheckedMedia>> getSubCollectionMap() {
        if(subCollectionMap.isEmpty())
        {
            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                if(media.getSubCollection() >= 0)
                {
                    String subCollectionTitle = String.format("Moment %03d", media.getSubCollection() + 1);

                    List<CheckedMedia>  checkedMediaList = subCollectionMap.get(subCollectionTitle);

                    if(checkedMediaList == null)
                    {
                        checkedMediaList = new ArrayList<>();
                        subCollectionMap.put(subCollectionTitle, checkedMediaList);
                    }
                    MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                    checkedMediaList.add(new CheckedMedia(mdbMedia, false));
                }
            }
        }
        return subCollectionMap;
    }


    /**
     * Groups by rough similarity, prefixed by sub-collection when one is set. Example: rough group
     * 1 in sub-collection 0 gives "(M001)" plus the localized title plus " 002".
     */
    public Map<String, List<CheckedMedia>> getRoughSimilarGroupMap() {
        if(roughSimilarGroupMap.isEmpty())
        {
            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                if(media.getRoughSimilarityGroup() >= 0)
                {
                    // The localized string is joined into the format pattern itself, so it must
                    // contain no '%' characters or String.format would read them as format
                    // specifiers.
                    String roughSimilarTitle = String.format(getString(R.string.title_activity_similar_photos) + " %03d", media.getRoughSimilarityGroup() + 1);
                    if(media.getSubCollection() >= 0 )
                        roughSimilarTitle = String.format("(M%03d)"+getString(R.string.title_activity_similar_photos)+" %03d", media.getSubCollection() + 1, media.getRoughSimilarityGroup()+1);

                    List<CheckedMedia>  checkedMediaList = roughSimilarGroupMap.get(roughSimilarTitle);

                    if(checkedMediaList == null)
                    {
                        checkedMediaList = new ArrayList<>();
                        roughSimilarGroupMap.put(roughSimilarTitle, checkedMediaList);
                    }
                    MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                    checkedMediaList.add(new CheckedMedia(mdbMedia, false));
                }
            }
        }
        return roughSimilarGroupMap;
    }

    /**
     * Groups by fine similarity. The "(M…)" prefix appears only when a rough group is also set, so
     * a media with a sub-collection but no rough group gets no prefix. Example: sub 0, rough 2,
     * similar 5 give "(M001)(RS003)" plus the localized title plus " 006".
     */
    public Map<String, List<CheckedMedia>> getSimilarGroupMap() {
        if(similarGroupMap.isEmpty())
        {
            for(CollectionMediaDescriptorDatabase.Media media : mediaList)
            {
                if(media.getSimilarityGroup() >= 0)
                {
                    String similarTitle = String.format(getString(R.string.title_activity_duplicated)+" %03d", media.getSimilarityGroup() + 1);
                    if(media.getSubCollection() >= 0 && media.getRoughSimilarityGroup() >= 0)
                        similarTitle = String.format("(M%03d)(RS%03d)"+getString(R.string.title_activity_duplicated)+" %03d", media.getSubCollection() + 1, media.getRoughSimilarityGroup() + 1, media.getSimilarityGroup()+1);
                    else if(media.getRoughSimilarityGroup() >= 0)
                        similarTitle = String.format("(RS%03d)"+getString(R.string.title_activity_duplicated)+" %03d", media.getRoughSimilarityGroup() + 1, media.getSimilarityGroup()+1);

                    List<CheckedMedia>  checkedMediaList = similarGroupMap.get(similarTitle);

                    if(checkedMediaList == null)
                    {
                        checkedMediaList = new ArrayList<>();
                        similarGroupMap.put(similarTitle, checkedMediaList);
                    }
                    MediaDescriptorDatabase.Media mdbMedia = MediaDescriptorDatabase.Medias.query(this, media.getFilePath());
                    checkedMediaList.add(new CheckedMedia(mdbMedia, false));
                }
            }
        }
        return similarGroupMap;
    }


    /**
     * Central reload: empties every cache so the getters rebuild from the current lists, registers
     * a collection-update callback, then rebuilds the pager on the UI thread. It can be called
     * from the engine callbacks on any thread; only the view work is posted to the UI thread.
     */
    private void loadAlbumData()
    {
        // ixriTraMap is cleared along with the caches but is not filled anywhere in this class.
        ixriTraMap.clear();
        allMedia.clear();
        categoryMap.clear();
        pageMap.clear();
        timeGroupMap.clear();
        locationGroupMap.clear();
        subCollectionMap.clear();
        roughSimilarGroupMap.clear();
        similarGroupMap.clear();

        // A fresh callback is registered on every reload. Each collection update refetches both
        // lists, and each answer calls loadAlbumData again, which registers yet another callback.
        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback() {
            @Override
            public void onCollectionUpdated(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra) {

                IxriTraUiEngine.getInstance().getMediaList(EditAlbumActivity.this, new IxriTraUiEngine.OnMediaListCallback() {
                    @Override
                    public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                        EditAlbumActivity.this.mediaList = mediaList;
                        loadAlbumData();
                    }
                });

                IxriTraUiEngine.getInstance().getPageList(EditAlbumActivity.this, CollectionMediaDescriptorDatabase.PageType.BOOK, new IxriTraUiEngine.OnPageListCallback() {
                    @Override
                    public void onPageList(List<CollectionMediaDescriptorDatabase.Page> pageList) {
                        EditAlbumActivity.this.pageList = pageList;
                        loadAlbumData();
                    }
                });
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A new adapter is created instead of notifying the old one, so every page is
                // rebuilt and calls the freshly cleared getters.
                pagerAdapter = new EditAlbumPagerAdapter(getSupportFragmentManager(), EditAlbumActivity.this);
                viewPager.setAdapter(pagerAdapter);
                // Restores the page saved by the listener; without this the new adapter would open
                // on the first page.
                viewPager.setCurrentItem(currentPageIndex);

                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

                if (ixriTra != null) {
                 // A null progress counts as 0. intValue truncates, so 37.9 shows as 37. Any value
                 // of 0 or below keeps the bar spinning, and any positive value switches it to
                 // determinate. If getIxriTra returns null, the bar is left as it was.
                 Double progressObj = ixriTra.getCurrentProgress();

                 int progress = 0;

                 if (progressObj != null)
                    progress = progressObj.intValue();

                    progressBar.setProgress(progress);

                    if(progress > 0)
                        progressBar.setIndeterminate(false);
                    else
                        progressBar.setIndeterminate(true);
                }
            }
        });
    }

    /**
     * The position is used directly as an enum ordinal, so the adapter's page order and count must
     * match the declaration order of EditAlbumPageType. A position past the last constant throws
     * ArrayIndexOutOfBoundsException.
     */
    private void updateTitle(int position)
    {

        EditAlbumPageType type = EditAlbumPageType.values()[position];

        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar){
            actionBar.setTitle(type.getTitleId());
        }
    }

    /**
     * The info action shows the help text for the page currently on screen, found by the same
     * ordinal mapping as updateTitle. The dialog cannot be cancelled, so only OK closes it. The
     * up/home action closes the activity. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            case R.id.action_info:
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ASDialogTheme));
                aBuilder.setMessage(EditAlbumPageType.values()[viewPager.getCurrentItem()].getMessageId());
                aBuilder.setCancelable(false);
                aBuilder.setPositiveButton("OK", null);
                aBuilder.create().show();
                return true;

            case android.R.id.home:

                item.setIcon(R.drawable.ic_back_arrow);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes every map entry as a string into the "face_index_and_name" preferences file. Keys
     * already in the file but absent from the map are kept.
     */
    public static void saveIndexAndNameHashMap(Context context, HashMap<String, String> inputMap){
        SharedPreferences pSharedPref = context.getSharedPreferences(FACE_INDEX_AND_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pSharedPref.edit();

        for (String key: inputMap.keySet()) {
            editor.putString(key, inputMap.get(key));
            Log.i(TAG,"::saveIndexAndNameHashMap: "+key +", name: "+ inputMap.get(key));
        }

        // commit writes synchronously on the calling thread, and every put in this editor lands in
        // one write.
        editor.commit();
    }

    /**
     * Declaration order defines the pager page order used by updateTitle and the info dialog. Each
     * constant pairs a title resource with an info-message resource, and the last four constants
     * share the same message.
     */
    public enum EditAlbumPageType{
        INFO(R.string.title_activity_album_info, R.string.info_message_AlbumInfo),
        QUALITY(R.string.title_radiobutton_photos, R.string.info_message_AlbumQuality),
        FACE_RECOGNITION(R.string.title_activity_album_face_recognition,R.string.info_message_AlbumFaces),
        AI_RECOGNITION(R.string.title_activity_album_image_classification, R.string.info_message_AlbumSceneRecognition),
        SALIENCY(R.string.title_activity_face_detection,R.string.info_message_AlbumSalientRegion),
        MOMENTS(R.string.title_activity_moments,R.string.info_message_AlbumThumbnailPages),
        ROUGH_SIMILAR_GROUP(R.string.title_activity_similar_photos, R.string.info_message_AlbumThumbnailPages),
        SIMILAR_GROUP(R.string.title_activity_duplicated,R.string.info_message_AlbumThumbnailPages),
        PAGES(R.string.title_activity_album_pages, R.string.info_message_AlbumThumbnailPages);

        private int titleId;
        private int messageId;

        EditAlbumPageType(final int titleId, final int messageId){
            this.titleId = titleId;
            this.messageId = messageId;
        }

        public int getTitleId(){
            return titleId;
        }
        public int getMessageId(){
            return messageId;
        }
    }

    /**
     * Reads the static index, so it reports the last page selected in any instance of this
     * activity, or 0 before any selection.
     */
    public static int getCurrentPageIndex()
    {
        return currentPageIndex;
    }

    /**
     * Launches this screen with the given path stored under KEY_OUTPUT_VIDEO_PATH in the intent
     * extras.
     */
    public static void startActivity(Context context, String outputVideoPath) {
        Intent intent = new Intent(context, EditAlbumActivity.class);
        intent.putExtra(KEY_OUTPUT_VIDEO_PATH, outputVideoPath);
        context.startActivity(intent);
    }
    /**
     * Returns the live field, not a copy; the next media callback replaces it with a new list.
     */
    public List<CollectionMediaDescriptorDatabase.Media> getMediaList()
    {
        return mediaList;
    }
    /**
     * Same as getMediaList: the current page list object, replaced whenever the page callback
     * arrives.
     */
    public List<CollectionMediaDescriptorDatabase.Page> getPageList()
    {
        return pageList;
    }

}
