/*
 * Runs a gallery screen where the user picks photos from device folders, then hands the chosen ids
 * back to the calling activity. It opens on a folder list; tapping a folder loads a grouped cursor
 * for it into a RecyclerView, where date headers can select or clear a whole group. A Selection
 * object, picked by the selection mode, holds the chosen ids. The grid, the full-screen pager, the
 * selected-photos strip and the Done button all read it, and actionSelectedPhotos refreshes them
 * after each change. Loads run through setCurrentGroup, then setRecycleView, then
 * setCurrentCursor, and a change observer repeats the load when the media data changes.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.PhotoSelectedAdapter;
import ai.dalridex.ixritra.screen.TipsSlideFragmentGallery;
import ai.dalridex.ixritra.screen.mediapicker.GroupedCursor;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDatabaseHelper;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.images.Size;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.os.ThreadFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaPickerActivity extends AppCompatActivity implements View.OnClickListener, FolderSelectionAdapter.OnItemClickListener, ExpandPhotoViewAdapter.OnExpandViewItemClickListener {

    /**
     * Log tag shared by every log call here, including the anonymous adapters and listeners.
     */
    private static final String TAG = MediaPickerActivity.class.getName();
    /**
     * Key under which setCurrentGroup posts its delayed setRecycleView task to ThreadFactory.
     */
    public static final String SET_RECYCLE_VIEW = "SET_RECYCLE_VIEW";

    /**
     * Intent extra keys read in onCreate. The group and selection mode extras carry enum constant
     * names that are passed to valueOf, so any other string throws when the screen starts.
     */
    public static final String KEY_SELECTION_MODE = "selection.mode";
    public static final String KEY_GROUP_MODE = "group.mode";
    public static final String KEY_MAX_SELECTION = "max.selection";
    public static final String KEY_SCROLL_TO_MEDIA = "max.scroll.to.media";
    public static final String KEY_MIN_SELECTION = "min.selection";
    /**
     * Preference key written as false when the tips overlay is closed with its close button.
     */
    public static final String KEY_SHOW_GUIDE_GALLERY = "show_guide_gallery";
    public static final String KEY_REQUEST_CODE = "request_code";

    /**
     * Grouping last passed to setCurrentGroup. The folder list and back navigation reuse it to
     * reload with a different folder filter.
     */
    private MediaPicker.Group currentGroup;
    /**
     * Cursor whose rows mix group headers and media items. Rows are addressed by adapter position,
     * so a header at index p is followed by its items at p+1 onward. setCurrentCursor closes the
     * old cursor before replacing it.
     */
    private GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> currentCursor;


    private RecyclerView recyclerView;
    /**
     * Grid adapter, rebuilt on each setRecycleView call. Many click handlers call
     * notifyDataSetChanged on it, so it must exist before the user can tap anything in the grid.
     */
    private GroupedCursorRecyclerViewAdapter<GroupedCursor.CursorWrapper> adapter;

    private MenuItem year;
    private MenuItem month;
    private MenuItem day;
    /**
     * Mode from the intent, RANGE by default. In BY_SINGLE each photo shows a checkbox and the
     * maximum is enforced on every tap; RANGE tints selected photos and has no checkbox.
     */
    private MediaPicker.SelectionMode selectionMode;
    /**
     * Holds the selected ids. Every toggle goes through selection.onClick, and the result is read
     * back with isSelected and getSelection.
     */
    private Selection selection;

    /**
     * Selection bounds from the intent, -1 when absent. actionSelectedPhotos uses them to enable
     * Done, and the tap handlers use maxSelection to undo picks past the limit.
     */
    private int maxSelection;
    private int minSelection;
    /**
     * Media id to scroll to once the grid first loads, or null to keep the top.
     */
    private String scrollToMedia;
    /**
     * Static switch that makes grid cells mark photos already in presentedPhotoListInTheBook.
     * Being static, its value carries over between instances of this screen.
     */
    public static boolean supportPresentedPhotoList = false;
    /**
     * Static flag set only through supportTapGroupSelection. Header binding here does not read it.
     */
    private static boolean supportTapGroupSelection = false;

    private SharedPreferences preferences;

    /**
     * Folder filters passed to the cursor. It holds one folder name, the DEFAULT_FOLDER marker, or
     * the single string returned for the selected-photos view, and it is cleared before each new
     * filter is added.
     */
    private ArrayList<String> selectedFolderArray = new ArrayList<>();
    private FolderSelectionAdapter folderSelectionAdapter;
    private PhotoSelectedAdapter photoSelectedAdapter;
    private ExpandPhotoViewAdapter expandPhotoViewAdapter;
    /**
     * The current listener on the full-screen pager. It is kept so the next expand can remove it
     * before adding a new one, leaving only one listener attached.
     */
    private ViewPager.OnPageChangeListener expandPageChangeListener;

    /**
     * Observer handed to the cursor factory in setCurrentCursor. When the data changes it reloads
     * the cursor on the UI thread.
     */
    private MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver;

    private PagerAdapter mTipsPagerAdapter;
    /**
     * Positions of group headers, each added once as headers are bound.
     */
    private ArrayList groupStartIndex = new ArrayList();

    /**
     * Filter value used when going back from a folder's grid to the folder list.
     */
    public static final String DEFAULT_FOLDER = "dummy_default_folder_name";
    /**
     * Views are cached through weak references and looked up again with findViewById whenever a
     * reference is empty; see the getters below.
     */
    private WeakReference<ImageView> ivBack;
    private WeakReference<ImageView> ivViewComfy;
    private WeakReference<ImageView> ivViewGrid;
    private WeakReference<ImageView> ivCheckboxExpandView;
    private WeakReference<TextView> txt_done;
    private WeakReference<TextView> txt_photo_selected;
    private WeakReference<ImageView> ivSelectionMode;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<TextView> tvActionbarTitle;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<ImageView> ivCloseTips;
    private WeakReference<ProgressBar> loadingProgress;
    private WeakReference<RecyclerView> rvFolders;
    private WeakReference<RelativeLayout> frmPhotoSelectedPreview;
    private WeakReference<TextView> tvPhotoSelected;
    private WeakReference<TextView> tvRemoveAll;
    private WeakReference<RecyclerView> rvPhotoSelected;
    private WeakReference<RelativeLayout> frmNoticeDialog;
    private WeakReference<TextView> tvNoticeDialogOkay;
    private WeakReference<TextView> tvNoticeDialogCancel;
    private WeakReference<TextView> tvEmptyList;
    private WeakReference<ViewPager> viewPagerExpandPhoto;
    /**
     * True when maxSelection is below 20. In that case the book's existing photo list is fetched
     * and the folder adapter is told to show its selected-photos entry.
     */
    private boolean showSelectedFolder = false;
    /**
     * Set when a photo is added to the strip. The strip's layout listener scrolls to the end once
     * and then clears the flag.
     */
    boolean isNeedToScrollPhotoSelectedView = false;
    /**
     * Ids already in the book, filled once, asynchronously, in onCreate. Group select and clear
     * skip these ids, and cells mark them when supportPresentedPhotoList is on.
     */
    private ArrayList<String> presentedPhotoListInTheBook = new ArrayList<>();
    /**
     * Grid columns, either 4 (square cells) or 2 (cells sized by getLayoutSize). It switches only
     * through the column buttons set up in OnFolderItemClick.
     */
    private int spanCount = 4;
    /**
     * Selection size cached by actionSelectedPhotos. Remove-all and the analytics on Done read it,
     * so it is only as fresh as the last actionSelectedPhotos call.
     */
    private int numOfSelectedPhotos;
    /**
     * Every media item of the current cursor, in cursor order, built when the expand button is
     * tapped. Pager positions index into this list, and onBackPressed uses it to find where to
     * scroll the grid back to.
     */
    private ArrayList<MediaItemInfo> expandPhotoViewPathList;
    /**
     * Kept so onDestroy can unregister it from the adapter.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * Request code from the intent. REPLACE_WRAP makes setCurrentCursor pass true as its flag
     * argument to the cursor factory.
     */
    private int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before any of the lazy view getters below call findViewById.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_picker_v3);

        // Reads every launch parameter. The request code only changes logging here, while
        // setCurrentCursor uses it later.
        if (getIntent() != null) {
            requestCode = getIntent().getIntExtra(KEY_REQUEST_CODE, 0);
            Log.i(TAG, "onCreate: requestCode: " + requestCode);
            if(requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS) {
                Log.i(TAG, "onCreate: requestCode replace photo");
            } else if (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP){
                Log.i(TAG, "onCreate: requestCode replace wrap!");
            } else {
                Log.i(TAG, "onCreate: requestCode other case");
            }
            scrollToMedia = getIntent().getStringExtra(KEY_SCROLL_TO_MEDIA);
            Log.i(TAG, "onCreate: scrollToMedia: " + scrollToMedia);
            // With no extras both bounds are -1, and -1 is below 20, so the selected-photos folder
            // is also shown by default.
            maxSelection = getIntent().getIntExtra(KEY_MAX_SELECTION, -1);
            minSelection = getIntent().getIntExtra(KEY_MIN_SELECTION, -1);
            Log.i(TAG, "onCreate: minSelection: " + minSelection + ", maxSelection: " + maxSelection);
            // Example: maxSelection 10 shows the selected-photos folder and loads the book's photo
            // list; maxSelection 50 does neither.
            if(maxSelection < 20) {
                showSelectedFolder = true;
            } else {
                showSelectedFolder = false;
            }
        }

        // The book's photo ids arrive through a callback, so presentedPhotoListInTheBook may still
        // be empty when the first cells bind. A null list adds nothing, and any exception is
        // caught so the screen still opens.
        presentedPhotoListInTheBook.clear();
        try {
            if (showSelectedFolder) {
                Log.i(TAG, "onCreate: >> getMediaPathList() IXRITRA ID: " + IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
                IxriTraUiEngine.getInstance().getMediaPathList(this, IxriTraUiEngine.getInstance().getIxriTra(), new IxriTraUiEngine.OnMediaPathListCallback() {
                    @Override
                    public void onMediaPathList(List<String> mediaPathList) {
                        if (mediaPathList != null) {
                            Log.i(TAG, "onMediaPathList: mediaPathList.size: " + mediaPathList.size());
                            presentedPhotoListInTheBook.addAll(mediaPathList);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Back routes through onBackPressed, so the tips, pager, grid and folder-list layers close
        // in the same order as with the system back key.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Done returns the selection first, then logs the count as a range string. An analytics
        // failure is caught and cannot block finishing.
        getButtonDone().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
                //log analytics
                try {
                    UserDataAnalyticsUtils.logEvent("tap_add_in_gallery", "num_of_photos_photos",
                            UserDataAnalyticsUtils.getStringNumberRange(numOfSelectedPhotos, "photos"));

                    AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_add_in_gallery", "num_of_photos_photos",
                            UserDataAnalyticsUtils.getStringNumberRange(numOfSelectedPhotos, "photos"));


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerView = findViewById(R.id.recycle_view_media_picker);
        recyclerView.setHasFixedSize(true);
        // Default preferences, used only to record that the tips overlay was dismissed.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // No group extra means MONTH grouping.
        String preCurrentGroup = getIntent().getStringExtra(KEY_GROUP_MODE);
        currentGroup = preCurrentGroup == null ? MediaPicker.Group.MONTH : MediaPicker.Group.valueOf(preCurrentGroup);

        // No mode extra means RANGE. The matching Selection implementation comes from the mode, so
        // selection is fixed for the life of the screen.
        String preSelectionMode = getIntent().getStringExtra(KEY_SELECTION_MODE);
        selectionMode = preSelectionMode == null ? MediaPicker.SelectionMode.RANGE : MediaPicker.SelectionMode.valueOf(preSelectionMode);
        selection = selectionMode.getSelectionInstance();

        // The help button opens a one-page tips overlay. The pager adapter and tab dots are
        // rebuilt on each tap.
        if (getButtonActionbarHelp() != null) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);

                    getFrmTipsPager().setVisibility(View.VISIBLE);

                    // Returning true consumes every touch, so the grid underneath cannot be
                    // scrolled or tapped while tips are shown.
                    getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MediaPickerActivity.this.getFrmTipsPager().setVisibility(View.GONE);
                            // Closing stores false under KEY_SHOW_GUIDE_GALLERY; apply writes it
                            // in the background.
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_GALLERY, false).apply();
                        }
                    });
                }
            });
        }

        // Both modes run actionSelectedPhotos so the count label and Done state match the empty
        // selection at start. Only RANGE keeps the help button visible.
        if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE) {
            actionSelectedPhotos();

            getButtonActionbarHelp().setVisibility(View.GONE);
        } else if (selectionMode == MediaPicker.SelectionMode.RANGE) {
            actionSelectedPhotos();

            getButtonActionbarHelp().setVisibility(View.VISIBLE);
        }
        // With a single-photo limit the count label is hidden.
        if (maxSelection == 1) {
            getTextPhotoSelected().setVisibility(View.GONE);
        }
        getButtonSelectionMode().setVisibility(View.GONE);

        // Posting to the back button's queue runs this after onCreate returns. It builds the
        // folder list, which is shown first, and the selected-photos strip.
        getButtonBack().post(new Runnable() {
            @Override
            public void run() {
                folderSelectionAdapter = new FolderSelectionAdapter(MediaPickerActivity.this);
                // The folder list comes from SyncMediaStore. showSelectedFolder is passed along
                // with it.
                folderSelectionAdapter.updateFolderList(SyncMediaStore.getFolderList(), showSelectedFolder);
                folderSelectionAdapter.setOnItemClickListener(MediaPickerActivity.this);
                getRecyclerViewFolders().setHasFixedSize(true);
                getRecyclerViewFolders().setLayoutManager(new GridLayoutManager(MediaPickerActivity.this, 1));
                getRecyclerViewFolders().setAdapter(folderSelectionAdapter);

                photoSelectedAdapter = new PhotoSelectedAdapter(MediaPickerActivity.this);

                getRecyclerViewPhotoSelected().setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(MediaPickerActivity.this, RecyclerView.HORIZONTAL, false);
                getRecyclerViewPhotoSelected().setLayoutManager(layoutManager);
                getRecyclerViewPhotoSelected().setAdapter(photoSelectedAdapter);

                // Runs on every layout of the strip. It scrolls to the last photo only when a
                // photo was just added, then clears the flag so later layouts leave the user's
                // scroll position alone.
                getRecyclerViewPhotoSelected().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.i(TAG, "onGlobalLayout: ");
                        if (photoSelectedAdapter != null && photoSelectedAdapter.getItemCount() > 0 && isNeedToScrollPhotoSelectedView) {
                            getRecyclerViewPhotoSelected().scrollToPosition(Math.max(0, (photoSelectedAdapter.getItemCount() - 1)));
                        }
                        isNeedToScrollPhotoSelectedView = false;
                    }
                });

                // Remove all: scrolling is stopped and the work posted so the strip is not
                // mid-scroll while its list is emptied.
                getTvRemoveAll().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            getRecyclerViewPhotoSelected().stopScroll();
                            getRecyclerViewPhotoSelected().post(new Runnable() {
                                @Override
                                public void run() {

                                    // The ids are copied first, so the loop reads a fixed list
                                    // while each selection.onClick toggles that id off. The loop
                                    // runs numOfSelectedPhotos times, the count last set by
                                    // actionSelectedPhotos.
                                    List<String> selections = new ArrayList<>();
                                    selections.addAll(selection.getSelection());
                                    Log.i(TAG, "onClick: selections.size: " + selections.size());
                                    for (int i = 0; i < numOfSelectedPhotos; i++) {
                                        selection.onClick(selections.get(i));
                                    }
                                    // After clearing, the grid, the strip (set to null) and the
                                    // count label and Done state are all refreshed.
                                    adapter.notifyDataSetChanged();
                                    photoSelectedAdapter.updateSelectedPhotosList(null);
                                    actionSelectedPhotos();
                                }
                            });

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Back closes one layer per press, in order: tips overlay, full-screen pager, a folder's grid
     * (back to the folder list), and finally the screen itself.
     */
    @Override
    public void onBackPressed() {
        // Reuses the close button so closing by back also stores the dismissed preference.
        if (getFrmTipsPager().getVisibility() == View.VISIBLE) {
            getButtonCloseTips().performClick();
        } else {
            // Leaving the pager refreshes the count and grid for changes made there, because pager
            // toggles do not call actionSelectedPhotos. It also restores the grid's toolbar
            // buttons.
            if (getViewPagerExpandPhoto().getVisibility() == View.VISIBLE) {
                try {
                    actionSelectedPhotos();
                    adapter.notifyDataSetChanged();
                    getButtonView4colume().setVisibility(View.VISIBLE);
                    getButtonView2colume().setVisibility(View.VISIBLE);
                    getButtonDone().setVisibility(View.VISIBLE);
                    getButtonCheckboxExpandView().setVisibility(View.GONE);

                    // Scrolls the grid to the photo the pager was showing by matching unique ids
                    // over the cursor's item rows. Headers are skipped, and the first match stops
                    // the scan.
                    MediaItemInfo targetMedia = expandPhotoViewPathList.get(getViewPagerExpandPhoto().getCurrentItem());
                    Log.i(TAG, "onBackPressed: targetMedia.getUnique(): " + targetMedia.getUnique());
                    for (int i = 0; i < currentCursor.getCount(); i++) {

                        if (!currentCursor.isGroup(i)) {
                            final GroupedCursor.ItemInfo item = (GroupedCursor.ItemInfo) currentCursor.get(i);
                            Log.d(TAG, "onBackPressed: run: " + item.getUnique());
                            if (targetMedia.getUnique().equals(item.getUnique())) {
                                Log.i(TAG, "onBackPressed: targetPosition: " + i);
                                recyclerView.scrollToPosition(i);
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Hidden even if the scroll lookup threw, so back always leaves the pager.
                getViewPagerExpandPhoto().setVisibility(View.GONE);
            } else {
                // The grid is showing when the folder list is GONE. The cursor reloads with the
                // DEFAULT_FOLDER filter and the column buttons are hidden again.
                if (getRecyclerViewFolders().getVisibility() == View.GONE) {
                    getRecyclerViewFolders().setVisibility(View.VISIBLE);
                    selectedFolderArray.clear();

                    selectedFolderArray.add(DEFAULT_FOLDER);
                    setCurrentGroup(currentGroup, selectedFolderArray);
                    getButtonView4colume().setVisibility(View.GONE);
                    getButtonView2colume().setVisibility(View.GONE);
                } else {
                    // Closing from the folder list finishes without setResult, so no selection is
                    // returned.
                    finish();

                    //log analytics
                    UserDataAnalyticsUtils.logEvent("tap_back_in_gallery");
                    AppsFlyerUtils.trackEvent(this, "tap_back_in_gallery");
                }
            }
        }
    }


    /**
     * Serves the tips overlay: one page, built as a TipsSlideFragmentGallery whose page number is
     * its position, so always 0.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {
        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentGallery slideFragment = new TipsSlideFragmentGallery();
            slideFragment.setPageNumber(position);
            return slideFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Records the group at once and updates the menu items now. The cursor reload runs 100 ms
     * later through ThreadFactory, so the loading spinner shown by callers stays up until the grid
     * binds or its observer fires.
     */
    private void setCurrentGroup(final MediaPicker.Group group, final ArrayList<String> filters) {
        currentGroup = group;

        ThreadFactory.postDelayed(SET_RECYCLE_VIEW, new Runnable() {
            @Override
            public void run() {

                setRecycleView(group, filters);
            }
        }, 100);
        setGroupMenuItem(group);
    }

    /**
     * Bolds and underlines the active grouping's label. Each menu item is skipped while its field
     * is null.
     */
    private void setGroupMenuItem(MediaPicker.Group group) {

        if (year != null) {
            prepareMenuItem(year, "Year", MediaPicker.Group.YEAR.equals(group));
        }

        if (month != null) {

            prepareMenuItem(month, "Month", MediaPicker.Group.MONTH.equals(group));
        }

        if (day != null) {
            prepareMenuItem(day, "Day", MediaPicker.Group.DAY.equals(group));
        }
    }

    /**
     * Builds the change observer, loads the cursor, creates the grid adapter with the group's
     * column count, then attaches everything on the UI thread. The observer is created before
     * setCurrentCursor because that call passes onChangeObserver to the cursor factory.
     */
    private void setRecycleView(final MediaPicker.Group group, final ArrayList<String> filters) {
        onChangeObserver = new MediaPickerDatabaseHelper.OnChangeObserver() {
            @Override
            public void onChange() {
                // Change notices may arrive off the main thread, so the reload and adapter swap
                // are done in runOnUiThread.
                MediaPickerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentCursor(group, filters);
                        if (adapter != null) {
                            adapter.setGroupedCursor(currentCursor);
                        }
                    }
                });
            }
        };
        setCurrentCursor(group, filters);

        // Header rows get a checkbox plus a date label. Item rows get the photo cell with select,
        // expand and in-book states.
        adapter = new GroupedCursorRecyclerViewAdapter<GroupedCursor.CursorWrapper>(currentCursor, group.getNumberOfColumns()) {

            @Override
            public GroupedCursorRecyclerViewAdapter.ViewHolder onCreateGroupViewHolder(ViewGroup parent) {

                // The header row is built in code: a horizontal layout holding a tinted checkbox
                // and a centered label.
                LinearLayout linearLayout = new LinearLayout(parent.getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(10, 10, 10, 10);

                final CheckBox checkBox = new CheckBox(parent.getContext());
                try {
                    // Both the checked and the default state get the same primary-text color, so
                    // the box keeps one color either way. Tinting failures are only logged.
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    };

                    int[] colors = new int[]{
                            getResources().getColor(R.color.colorBasePagePrimaryText),
                            getResources().getColor(R.color.colorBasePagePrimaryText)
                    };
                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkBox.setGravity(Gravity.CENTER);
                final TextView textView = new TextView(parent.getContext());
                textView.setTextSize(15);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.colorBasePagePrimaryText));

                linearLayout.addView(checkBox);
                linearLayout.addView(textView);

                // Header binding. MONTH headers show a reformatted month label only. Every other
                // group also gets the check-all box and select or clear on tap.
                return new ViewHolder<GroupedCursor.GroupInfo>(linearLayout) {
                    @Override
                    public void onBindViewHolder(final GroupedCursor.GroupInfo groupInfo, final int position) {
                        super.onBindViewHolder(groupInfo, position);


                        // Each header position is recorded once, however often the row is rebound.
                        if (!groupStartIndex.contains(position)) {
                            groupStartIndex.add(position);
                        }

                        if (group.equals(MediaPicker.Group.MONTH)) {

                            try {
                                // The stored group name is parsed with the database month format
                                // and shown with the UI format. If parsing fails, the raw name is
                                // shown instead.
                                Date date = MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.parse(groupInfo.getGroupName());
                                textView.setText(MediaPicker.UI_SIMPLE_DATE_FORMAT_MONTH.format(date));
                            } catch (Throwable e) {
                                e.printStackTrace();
                                textView.setText(groupInfo.getGroupName());
                            }
                        } else {
                            Log.i(TAG, "onBindViewHolder: groupName = " + groupInfo.getGroupName());
                            try {
                                // YEAR and DAY both go through the day formats, and the raw name
                                // is the fallback when parsing fails.
                                Date date = MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.parse(groupInfo.getGroupName());
                                textView.setText(MediaPicker.UI_SIMPLE_DATE_FORMAT_DAY.format(date));
                            } catch (Throwable e) {
                                e.printStackTrace();
                                textView.setText(groupInfo.getGroupName());
                            }

                            Log.i(TAG, "onBindViewHolder: maxSelection: " + maxSelection + ", selectionMode: " + selectionMode);

                            Log.i(TAG, "onBindViewHolder: groupInfo.getCount(): " + groupInfo.getCount() + ", position: " + position);
                            // The box is checked only if every item row of this group is selected.
                            // Rows position+1 to position+count are read, and the first unselected
                            // item ends the scan. For example, a header at 8 with 3 items checks
                            // rows 9, 10 and 11.
                            boolean isCheckAll = true;
                            for (int i = 0; i < groupInfo.getCount(); i++) {
                                GroupedCursor.CursorWrapper wrapper = currentCursor.get(position + 1 + i);
                                if (wrapper instanceof MediaItemInfo) {
                                    MediaItemInfo itemInfo = (MediaItemInfo) wrapper;

                                    if (!selection.isSelected(itemInfo.getUnique())) {

                                        isCheckAll = false;
                                        break;
                                    }
                                }
                            }

                            if (isCheckAll) {
                                checkBox.setChecked(true);
                            } else {
                                checkBox.setChecked(false);
                            }

                            // Tapping the row does not toggle the box first, so isChecked is still
                            // the old state: a checked box means clear the group, otherwise select
                            // it.
                            linearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Log.i(TAG, "onClick textView: position: " + position + ", group.getCount(): " + groupInfo.getCount());
                                    Log.i(TAG, "onClick textView: checkBox.isChecked(): " + checkBox.isChecked());
                                    if (checkBox.isChecked()) {
                                        unSelectAllAction(position, groupInfo.getCount(), checkBox);
                                    } else {
                                        selectAllAction(position, groupInfo.getCount(), checkBox);
                                    }
                                    //log analytics
                                    UserDataAnalyticsUtils.logEvent("tap_date_selector");
                                    AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_date_selector");
                                }
                            });

                            // A CheckBox toggles itself before its click listener runs, so
                            // isChecked is already the new state here, which is the reverse of the
                            // row tap above.
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i(TAG, "onClick checkBox: position: " + position + ", group.getCount(): " + groupInfo.getCount());
                                    Log.i(TAG, "onClick checkBox: checkBox.isChecked(): " + checkBox.isChecked());
                                    if (checkBox.isChecked()) {
                                        selectAllAction(position, groupInfo.getCount(), checkBox);
                                    } else {
                                        unSelectAllAction(position, groupInfo.getCount(), checkBox);
                                    }

                                }
                            });

                        }
                    }
                };

            }

            // Photo cell. Each bind sizes the cell, sets margins, draws the selection or in-book
            // state, and rewires the expand, checkbox and photo listeners for this item and
            // position.
            @Override
            public ViewHolder onCreateItemViewHolder(ViewGroup parent) {

                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);

                final ImageView ivPhoto = view.findViewById(R.id.ivPhoto);
                final ImageView ivCheckbox = view.findViewById(R.id.ivCheckbox);
                final ImageView ivViewExpand = view.findViewById(R.id.ivViewExpand);

                final ImageView ivSelectedOnThePage = view.findViewById(R.id.ivSelectedOnThePage);

                return new ViewHolder<MediaItemInfo>(view) {

                    @Override()
                    public void onBindViewHolder(final MediaItemInfo itemInfo, final int position) {

                        super.onBindViewHolder(itemInfo, position);

                        Log.i(TAG, "onBindViewHolder: position: " + position + ", itemInfo.getUnique(): " + itemInfo.getUnique());
                        // In 2 columns getLayoutSize picks a size from the orientation of this
                        // photo and its row partner. In 4 columns cells are square, for example
                        // 1080 / 4 = 270 px on a 1080 px wide screen.
                        if (spanCount == 2) {
                            Size size = getLayoutSize(itemInfo, position);
                            itemView.getLayoutParams().height = size.getHeight();
                            itemView.getLayoutParams().width = size.getWidth();
                        } else {
                            itemView.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / spanCount;
                            itemView.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / spanCount;
                        }

                        // The first bound cell hides the loading spinner shown by folder
                        // selection.
                        if (getLoadingProgress().getVisibility() == View.VISIBLE) {
                            getLoadingProgress().setVisibility(View.GONE);
                        }

                        // Margins are set only if the three views use FrameLayout parameters;
                        // otherwise the cast throws, the margins stay as they are, and binding
                        // goes on.
                        try {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivPhoto.getLayoutParams();
                            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) ivCheckbox.getLayoutParams();
                            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) ivSelectedOnThePage.getLayoutParams();

                            if (spanCount == 2) {

                                // In 2 columns, screens wider than 800 px get no right gap.
                                if (getResources().getDisplayMetrics().widthPixels > 800) {
                                    layoutParams.setMargins(0, 0, 0, 6);
                                    layoutParams1.setMargins(0, 0, 0, 6);
                                    layoutParams2.setMargins(0, 0, 0, 6);
                                } else {
                                    layoutParams.setMargins(0, 0, 2, 6);
                                    layoutParams1.setMargins(0, 0, 2, 6);
                                    layoutParams2.setMargins(0, 0, 2, 6);
                                }
                            } else {
                                layoutParams.setMargins(0, 0, 4, 6);
                                layoutParams1.setMargins(0, 0, 4, 6);
                                layoutParams2.setMargins(0, 0, 4, 6);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // RANGE mode has no checkbox. A selected photo is dimmed to alpha 150 on a
                        // cyan background.
                        if (selectionMode == MediaPicker.SelectionMode.RANGE) {

                            ivCheckbox.setVisibility(View.GONE);

                            if (selection.isSelected(itemInfo.getUnique())) {
                                ivPhoto.setImageAlpha(150);
                                itemView.setBackgroundColor(Color.CYAN);

                            } else {
                                ivPhoto.setImageAlpha(255);
                                itemView.setBackground(null);
                            }

                        } else {

                            // Each bind first resets to the plain look, because recycled cells may
                            // still carry another item's state.
                            ivPhoto.setImageAlpha(255);
                            itemView.setBackground(null);

                            // A photo already in the book is drawn dimmed on black. If it is not
                            // selected, the photo is disabled and the overlay takes taps instead.
                            if (supportPresentedPhotoList && presentedPhotoListInTheBook.contains(itemInfo.getUnique())) {

                                ivPhoto.setImageAlpha(150);
                                itemView.setBackgroundColor(Color.BLACK);

                                // A selected in-book photo behaves like a normal selected cell:
                                // checkbox visible, photo enabled, no overlay.
                                if (selection.isSelected(itemInfo.getUnique())) {

                                    ivCheckbox.setVisibility(View.VISIBLE);
                                    ivPhoto.setEnabled(true);
                                    ivSelectedOnThePage.setVisibility(View.GONE);
                                } else {

                                    ivCheckbox.setVisibility(View.GONE);
                                    ivPhoto.setEnabled(false);
                                    ivSelectedOnThePage.setVisibility(View.VISIBLE);
                                    // Tapping the overlay clears a selected photo directly. For an
                                    // unselected one it opens a confirmation, whose Okay forwards
                                    // to the photo's own click handler.
                                    ivSelectedOnThePage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (selection.isSelected(itemInfo.getUnique())) {

                                                selection.onClick(itemInfo.getUnique());
                                                photoSelectedAdapter.removePhoto(itemInfo.getUnique());
                                                adapter.notifyDataSetChanged();
                                                actionSelectedPhotos();
                                            } else {

                                                // The notice overlay consumes every touch while
                                                // visible, so only its buttons react.
                                                getFrmNoticeDialog().setVisibility(View.VISIBLE);
                                                getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        return true;
                                                    }
                                                });

                                                getButtonNoticeDialogOkay().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Log.i(TAG, "onClick: getButtonNoticeDialogOkay");
                                                        ivPhoto.performClick();
                                                        getFrmNoticeDialog().setVisibility(View.GONE);
                                                    }
                                                });

                                                getButtonNoticeDialogCancel().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Log.i(TAG, "onClick: getButtonNoticeDialogCancel");
                                                        getFrmNoticeDialog().setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }

                                // The checkbox image reflects selection through the selected state
                                // of the view.
                                ivCheckbox.setSelected(selection.isSelected(itemInfo.getUnique()));
                            } else {

                                // A photo not in the book: the checkbox is shown and a selected
                                // photo is dimmed on white.
                                ivCheckbox.setVisibility(View.VISIBLE);
                                ivPhoto.setEnabled(true);
                                ivSelectedOnThePage.setVisibility(View.GONE);

                                if (selection.isSelected(itemInfo.getUnique())) {
                                    ivPhoto.setImageAlpha(150);
                                    itemView.setBackgroundColor(Color.WHITE);
                                } else {
                                    ivPhoto.setImageAlpha(255);
                                    itemView.setBackground(null);
                                }
                                ivCheckbox.setSelected(selection.isSelected(itemInfo.getUnique()));
                            }
                        }

                        // The expand button opens the full-screen pager at this photo, listing
                        // every item of the current cursor.
                        ivViewExpand.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Headers are skipped, and contains keeps each item only once, so
                                // pager positions are positions in this list, not adapter
                                // positions.
                                expandPhotoViewPathList = new ArrayList<>();
                                expandPhotoViewPathList.clear();
                                for (int i = 0; i < currentCursor.getCount(); i++) {

                                    GroupedCursor.CursorWrapper wrapper = currentCursor.get(i);

                                    if (!currentCursor.isGroup(i)) {

                                        if (wrapper instanceof MediaItemInfo) {
                                            MediaItemInfo targetMedia = (MediaItemInfo) wrapper;
                                            Log.i(TAG, "onClick: orientation: " + targetMedia.getOrientation() + ", landscape: " + targetMedia.getIsLandscape());
                                            if (targetMedia != null && !expandPhotoViewPathList.contains(targetMedia)) {

                                                expandPhotoViewPathList.add(targetMedia);
                                            }
                                        }
                                    }
                                }

                                final int currentPositionInExpand;
                                expandPhotoViewAdapter = new ExpandPhotoViewAdapter(MediaPickerActivity.this, expandPhotoViewPathList, selection);
                                expandPhotoViewAdapter.setOnExpandViewItemClickListener(MediaPickerActivity.this);
                                int currentPosition = 0;
                                // Finds this photo's index in the list by unique id. The last
                                // match wins, and 0 is used if none matches.
                                for (int i = 0; i < expandPhotoViewPathList.size(); i++) {

                                    try {
                                        if (expandPhotoViewPathList.get(i).getUnique().equals(itemInfo.getUnique())) {
                                            currentPosition = i;
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                                currentPositionInExpand = currentPosition;
                                Log.i(TAG, "onClick: currentPositionInExpand: " + currentPositionInExpand);
                                // The adapter is set before setCurrentItem so the pager has pages
                                // to move to.
                                getViewPagerExpandPhoto().setAdapter(expandPhotoViewAdapter);
                                getViewPagerExpandPhoto().setVisibility(View.VISIBLE);
                                getViewPagerExpandPhoto().setCurrentItem(currentPositionInExpand);
                                // The previous expand's listener is removed, so only one listener
                                // updates the pager checkbox.
                                if (expandPageChangeListener != null) {
                                    getViewPagerExpandPhoto().removeOnPageChangeListener(expandPageChangeListener);
                                }
                                // On each page change the pager checkbox is set to whether the
                                // shown photo is selected.
                                expandPageChangeListener = new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                    }

                                    @Override
                                    public void onPageSelected(int position) {

                                        if (selection.isSelected(expandPhotoViewPathList.get(position).getUnique())) {
                                            getButtonCheckboxExpandView().setSelected(true);
                                        } else {
                                            getButtonCheckboxExpandView().setSelected(false);
                                        }
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int state) {

                                    }
                                };
                                getViewPagerExpandPhoto().addOnPageChangeListener(expandPageChangeListener);
                                getButtonView4colume().setVisibility(View.GONE);
                                getButtonView2colume().setVisibility(View.GONE);
                                getButtonDone().setVisibility(View.GONE);


                                // Posted so the checkbox state for the starting page is set after
                                // the pager is shown. The first onPageSelected may not fire when
                                // the pager starts at the requested page.
                                getButtonCheckboxExpandView().post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (selection.isSelected(expandPhotoViewPathList.get(currentPositionInExpand).getUnique())) {
                                            getButtonCheckboxExpandView().setSelected(true);
                                        } else {
                                            getButtonCheckboxExpandView().setSelected(false);
                                        }

                                        getButtonCheckboxExpandView().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                try {

                                                    // Flips the checkbox image first. The over-limit
                                                    // branch below sets it back to unselected.
                                                    getButtonCheckboxExpandView().setSelected(!getButtonCheckboxExpandView().isSelected());

                                                    String targetToDisplay = expandPhotoViewPathList.get(getViewPagerExpandPhoto().getCurrentItem()).getUnique();

                                                    // Toggles the photo the pager is showing now, which
                                                    // can differ from the cell that opened it.
                                                    selection.onClick(targetToDisplay);

                                                    //undo the selection when it exceeds the maximum
                                                    if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE && selection != null &&
                                                            selection.getSelection() != null && selection.getSelection().size() > maxSelection) {

                                                        // In BY_SINGLE, a pick that makes the size exceed
                                                        // maxSelection is toggled back and a toast names the
                                                        // limit. Example: max 3, three selected, a fourth
                                                        // tap makes 4 > 3 and is undone.
                                                        if (selection.isSelected(targetToDisplay)) {

                                                            getButtonCheckboxExpandView().setSelected(false);
                                                            ivCheckbox.setSelected(false);
                                                            selection.onClick(targetToDisplay);
                                                            Log.i(TAG, "onClick: click imageView: exceeded maximum!");
                                                            ToastUtils.showToast(MediaPickerActivity.this, String.format(getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxSelection));
                                                            return;
                                                        }
                                                    }

                                                    // Keeps the strip in step with the toggle, and the
                                                    // flag makes the strip scroll to the new last photo.
                                                    if (photoSelectedAdapter != null && selection != null && targetToDisplay != null) {
                                                        if (selection.isSelected(targetToDisplay)) {

                                                            isNeedToScrollPhotoSelectedView = true;
                                                            photoSelectedAdapter.addPhoto(targetToDisplay);
                                                        } else {
                                                            photoSelectedAdapter.removePhoto(targetToDisplay);
                                                        }
                                                    }

                                                    //log analytics
                                                    UserDataAnalyticsUtils.logEvent("tap_individual_photo");
                                                    AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_individual_photo");

                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        // The image load runs on every bind; a failure is only logged, leaving the
                        // cell without its image.
                        try {

                            ImageViewUtils.setImage(ivPhoto, itemInfo.getUnique(), 256, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The checkbox forwards to the photo, so both share one toggle path.
                        ivCheckbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ivPhoto.performClick();
                            }
                        });

                        ivPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Toggles this photo. Unlike the pager handlers, it then refreshes
                                // the count, the Done state and the whole grid.
                                selection.onClick(itemInfo.getUnique());

                                //undo the selection when it exceeds the maximum
                                if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE && selection != null &&
                                        selection.getSelection() != null && selection.getSelection().size() > maxSelection) {

                                    // Same limit rule as in the pager. Example: max 2, two
                                    // selected, a third tap gives size 3 > 2 and is reverted with
                                    // a toast.
                                    if (selection.isSelected(itemInfo.getUnique())) {

                                        ivCheckbox.setSelected(false);
                                        selection.onClick(itemInfo.getUnique());
                                        Log.i(TAG, "onClick: click imageView: exceeded maximum!");
                                        ToastUtils.showToast(MediaPickerActivity.this, String.format(getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxSelection));
                                        return;
                                    }
                                }

                                if (photoSelectedAdapter != null && selection != null && itemInfo != null) {
                                    if (selection.isSelected(itemInfo.getUnique())) {

                                        isNeedToScrollPhotoSelectedView = true;
                                        photoSelectedAdapter.addPhoto(itemInfo.getUnique());
                                    } else {
                                        photoSelectedAdapter.removePhoto(itemInfo.getUnique());
                                    }
                                }
                                // Refreshes the count and Done state before redrawing every cell,
                                // so headers and tints reflect the new selection.
                                actionSelectedPhotos();
                                adapter.notifyDataSetChanged();

                                //log analytics
                                UserDataAnalyticsUtils.logEvent("tap_individual_photo");
                                AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_individual_photo");
                            }
                        });
                    }
                };
            }
        };

        // Attaching the layout manager and adapter runs on the UI thread, because setRecycleView
        // may be called from ThreadFactory's delayed task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The grid uses the current spanCount, so a reload keeps the user's 2 or 4 column
                // choice.
                recyclerView.setLayoutManager(adapter.createLayoutManager(MediaPickerActivity.this, spanCount));
                recyclerView.setAdapter(adapter);

                // After each full data change, shows the empty-list label when there are no rows
                // and hides the spinner.
                adapterDataObserver = new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();

                        try {
                            if (adapter.getItemCount() <= 0) {
                                getTvEmptyList().setVisibility(View.VISIBLE);
                            } else {
                                getTvEmptyList().setVisibility(View.GONE);
                            }

                            if (getLoadingProgress().getVisibility() == View.VISIBLE) {
                                getLoadingProgress().setVisibility(View.GONE);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                };
                // A new observer is registered on each new adapter. onDestroy unregisters only the
                // last one.
                adapter.registerAdapterDataObserver(adapterDataObserver);

                // Fires the observer once right away, so the empty label and spinner are set even
                // before any cell binds.
                adapter.notifyDataSetChanged();
                // One-time jump to the requested media. The first item row whose unique id matches
                // is scrolled to, and later reloads do the same scan while scrollToMedia is set.
                if (scrollToMedia != null) {

                    MediaPickerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            for (int i = 0; i < currentCursor.getCount(); i++) {

                                if (!currentCursor.isGroup(i)) {

                                    final GroupedCursor.ItemInfo item = (GroupedCursor.ItemInfo) currentCursor.get(i);
                                    Log.d(TAG, "run: " + item.getUnique());
                                    if (scrollToMedia.equals(item.getUnique())) {
                                        final int finalI = i;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                recyclerView.scrollToPosition(finalI);
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Closes the old cursor before replacing it, so only one is open at a time. Only REPLACE_WRAP
     * changes the boolean argument passed to the factory, and the two zeros are passed unchanged
     * in both cases.
     */
    private void setCurrentCursor(MediaPicker.Group group, ArrayList<String> filters) {

        if (currentCursor != null) {

            currentCursor.close();
        }

        if(requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP) {
            currentCursor = MediaPicker.INSTANCE.getCursor(this, group, filters, onChangeObserver, true, 0, 0);
        } else {
            currentCursor = MediaPicker.INSTANCE.getCursor(this, group, filters, onChangeObserver, false, 0, 0);
        }
    }

    /**
     * Each resume re-syncs with the media store and checks permissions through the shared UI
     * engine, naming the launch activity by class-name string. Then the screen is logged to
     * analytics.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaPicker.INSTANCE.syncWithMediaStore(this);

        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this,
                "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        //log analytics screen
        UserDataAnalyticsUtils.setScreenName(this, "MediaPickerActivity", "screen_gallery");

        //log analytics
        UserDataAnalyticsUtils.logEvent("resume_screen_gallery");
        AppsFlyerUtils.trackEvent(this, "resume_screen_gallery");
    }

    /**
     * Teardown: clears the engine's list of book photos, unregisters the grid observer, closes the
     * cursor, and removes the observer from the media data source. Each step is caught on its own
     * so a failure does not skip the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        try {
            IxriTraUiEngine.getInstance().getPresentedPhotosInTheBook().clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (adapter != null && adapterDataObserver != null) {
                adapter.unregisterAdapterDataObserver(adapterDataObserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (currentCursor != null) {
                currentCursor.close();
            }
            MediaPicker.INSTANCE.getDataSource(this).setOnChangeObserver(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu labels use this activity as their click handler, which routes to onClick below.
     */
    public MenuItem prepareMenuItem(MenuItem menuItem, String name, boolean check) {

        return prepareMenuItem(menuItem, name, check, this);
    }

    /**
     * The item is always marked checked. The check argument only decides whether the label is bold
     * and underlined. The action view must be a TextView or the cast throws.
     */
    public static MenuItem prepareMenuItem(MenuItem menuItem, String name, boolean check, View.OnClickListener onClickListener) {

        menuItem.setChecked(true);

        final SpannableString spannableString = new SpannableString(name);

        if (check) {

            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, name.length(), 0);
            spannableString.setSpan(new UnderlineSpan(), 0, name.length(), 0);
        }

        final TextView textView = (TextView) menuItem.getActionView();
        textView.setPadding(10, 0, 10, 0);
        textView.setText(spannableString);
        textView.setOnClickListener(onClickListener);

        return menuItem;
    }


    /**
     * Returns the selected ids as a String array under "selection.path.list" in the launch intent,
     * so the caller also gets back its own extras. An empty selection sets no result, and the
     * caller sees the default RESULT_CANCELED.
     */
    private void onFinish() {

        Intent intent = getIntent();
        List<String> paths = new ArrayList<>();
        final List<String> selections = selection.getSelection();

        if (selections != null && !selections.isEmpty()) {
            for (String id : selections) {
                paths.add(id);

            }
            intent.putExtra("selection.path.list", paths.toArray(new String[]{}));
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Maps the year, month and day menu labels to a reload with the current folder filter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_year:
                setCurrentGroup(MediaPicker.Group.YEAR, selectedFolderArray);
                break;
            case R.id.menu_month:
                setCurrentGroup(MediaPicker.Group.MONTH, selectedFolderArray);
                break;
            case R.id.menu_day:
                setCurrentGroup(MediaPicker.Group.DAY, selectedFolderArray);
                break;
        }
    }

    /**
     * Each view getter looks the view up only when its weak reference is missing or cleared, then
     * returns the cached view. It returns null if the layout has no view with that id.
     */
    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivBack));
        }
        return ivBack.get();
    }

    public ImageView getButtonView4colume() {
        if (ivViewComfy == null || ivViewComfy.get() == null) {
            ivViewComfy = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivViewComfy));
        }
        return ivViewComfy.get();
    }

    public ImageView getButtonView2colume() {
        if (ivViewGrid == null || ivViewGrid.get() == null) {
            ivViewGrid = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivViewGrid));
        }
        return ivViewGrid.get();
    }

    public TextView getButtonDone() {
        if (txt_done == null || txt_done.get() == null) {
            txt_done = new WeakReference<TextView>((TextView) findViewById(R.id.txt_done));
        }
        return txt_done.get();
    }

    /**
     * Checkbox shown over the full-screen pager. Its selected state mirrors whether the current
     * page's photo is selected.
     */
    public ImageView getButtonCheckboxExpandView() {
        if (ivCheckboxExpandView == null || ivCheckboxExpandView.get() == null) {
            ivCheckboxExpandView = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivCheckboxExpandView));
        }
        return ivCheckboxExpandView.get();
    }

    public TextView getTextPhotoSelected() {
        if (txt_photo_selected == null || txt_photo_selected.get() == null) {
            txt_photo_selected = new WeakReference<TextView>((TextView) findViewById(R.id.txt_photo_selected));
        }
        return txt_photo_selected.get();
    }

    public ImageView getButtonSelectionMode() {
        if (ivSelectionMode == null || ivSelectionMode.get() == null) {
            ivSelectionMode = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivSelectionMode));
        }
        return ivSelectionMode.get();
    }

    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp == null || ivActionbarHelp.get() == null) {
            ivActionbarHelp = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivActionbarHelp));
        }
        return ivActionbarHelp.get();
    }

    public TextView getButtonActionbarTitle() {
        if (tvActionbarTitle == null || tvActionbarTitle.get() == null) {
            tvActionbarTitle = new WeakReference<TextView>((TextView) findViewById(R.id.tvActionbarTitle));
        }
        return tvActionbarTitle.get();
    }

    /**
     * Full-screen tips overlay. Its visibility is the first thing onBackPressed checks.
     */
    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() == null) {
            frmTipsPager = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() == null) {
            tipsPager = new WeakReference<ViewPager>((ViewPager) findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            tabDots = new WeakReference<TabLayout>((TabLayout) findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }

    public ImageView getButtonCloseTips() {
        if (ivCloseTips == null || ivCloseTips.get() == null) {
            ivCloseTips = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivCloseTips));
        }
        return ivCloseTips.get();
    }

    public ProgressBar getLoadingProgress() {
        if (loadingProgress == null || loadingProgress.get() == null) {
            loadingProgress = new WeakReference<ProgressBar>((ProgressBar) findViewById(R.id.loadingProgress));
        }
        return loadingProgress.get();
    }

    /**
     * Folder list. GONE means a folder's photo grid is showing instead.
     */
    public RecyclerView getRecyclerViewFolders() {
        if (rvFolders == null || rvFolders.get() == null) {
            rvFolders = new WeakReference<RecyclerView>((RecyclerView) findViewById(R.id.rvFolders));
        }
        return rvFolders.get();
    }

    /**
     * Strip of selected photos, visible only while at least one photo is selected.
     */
    public RelativeLayout getFrmPhotoSelectedPreview() {
        if (frmPhotoSelectedPreview == null || frmPhotoSelectedPreview.get() == null) {
            frmPhotoSelectedPreview = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frmPhotoSelectedPreview));
        }
        return frmPhotoSelectedPreview.get();
    }

    public TextView getTvPhotoSelected() {
        if (tvPhotoSelected == null || tvPhotoSelected.get() == null) {
            tvPhotoSelected = new WeakReference<TextView>((TextView) findViewById(R.id.tvPhotoSelected));
        }
        return tvPhotoSelected.get();
    }

    public TextView getTvRemoveAll() {
        if (tvRemoveAll == null || tvRemoveAll.get() == null) {
            tvRemoveAll = new WeakReference<TextView>((TextView) findViewById(R.id.tvRemoveAll));
        }
        return tvRemoveAll.get();
    }

    public RecyclerView getRecyclerViewPhotoSelected() {
        if (rvPhotoSelected == null || rvPhotoSelected.get() == null) {
            rvPhotoSelected = new WeakReference<RecyclerView>((RecyclerView) findViewById(R.id.rvPhotoSelected));
        }
        return rvPhotoSelected.get();
    }

    /**
     * Confirmation overlay shown before selecting a photo already in the book.
     */
    public RelativeLayout getFrmNoticeDialog() {
        if (frmNoticeDialog == null || frmNoticeDialog.get() == null) {
            frmNoticeDialog = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frmNoticeDialog));
        }
        return frmNoticeDialog.get();
    }

    public TextView getButtonNoticeDialogOkay() {
        if (tvNoticeDialogOkay == null || tvNoticeDialogOkay.get() == null) {
            tvNoticeDialogOkay = new WeakReference<TextView>((TextView) findViewById(R.id.tvNoticeDialogOkay));
        }
        return tvNoticeDialogOkay.get();
    }

    public TextView getButtonNoticeDialogCancel() {
        if (tvNoticeDialogCancel == null || tvNoticeDialogCancel.get() == null) {
            tvNoticeDialogCancel = new WeakReference<TextView>((TextView) findViewById(R.id.tvNoticeDialogCancel));
        }
        return tvNoticeDialogCancel.get();
    }

    public TextView getTvEmptyList() {
        if (tvEmptyList == null || tvEmptyList.get() == null) {
            tvEmptyList = new WeakReference<TextView>((TextView) findViewById(R.id.tvEmptyList));
        }
        return tvEmptyList.get();
    }

    /**
     * Full-screen photo pager. While it is visible, back returns to the grid at the photo last
     * shown.
     */
    public ViewPager getViewPagerExpandPhoto() {
        if (viewPagerExpandPhoto == null || viewPagerExpandPhoto.get() == null) {
            viewPagerExpandPhoto = new WeakReference<ViewPager>((ViewPager) findViewById(R.id.viewPagerExpandPhoto));
        }
        return viewPagerExpandPhoto.get();
    }

    /**
     * Recounts the selection, shows or hides the strip, updates the count label from an HTML
     * string resource, and enables Done by mode. BY_SINGLE needs min <= n <= max; other modes only
     * need n >= min. Example: min 1, max 5, six selected: Done is off in BY_SINGLE and on in
     * RANGE.
     */
    private void actionSelectedPhotos() {

        Log.i(TAG, "actionSelectedPhotos: ");
        numOfSelectedPhotos = 0;
        // selection is dereferenced here, before the null check below, so it must already exist.
        numOfSelectedPhotos = selection.getSelection().size();

        Log.i(TAG, "actionSelectedPhotos: numOfSelectedPhotos: " + numOfSelectedPhotos + ", minSelection: "+minSelection+", maxSelection: "+maxSelection);
        if (numOfSelectedPhotos > 0) {
            getFrmPhotoSelectedPreview().setVisibility(View.VISIBLE);
        } else {
            getFrmPhotoSelectedPreview().setVisibility(View.GONE);
        }
        String content;
        if (selection != null && selection.getSelection() != null) {
            content = String.format(getString(R.string.txt____cdata__b__d__b__photo_selected__maximum__d____), numOfSelectedPhotos, maxSelection);
        } else {
            content = String.format(getString(R.string.txt____cdata__b__d__b__photo_selected__maximum__d____), 0, maxSelection);
        }

        getTvPhotoSelected().setText(Html.fromHtml(content));
        if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE) {

            if (selection == null || selection.getSelection() == null || numOfSelectedPhotos < minSelection || numOfSelectedPhotos > maxSelection) {

                getButtonDone().setEnabled(false);
                // A disabled Done is also dimmed to 30% alpha.
                getButtonDone().setAlpha(0.3f);
            } else {

                getButtonDone().setEnabled(true);
                getButtonDone().setAlpha(1f);
            }
        } else {
            if (selection == null || selection.getSelection() == null || (numOfSelectedPhotos < minSelection)) {

                getButtonDone().setEnabled(false);
                getButtonDone().setAlpha(0.3f);
            } else {

                getButtonDone().setEnabled(true);
                getButtonDone().setAlpha(1f);
            }
        }

    }

    /**
     * Selects the unselected items of the group whose header is at position, going through its
     * numOfChild rows. Photos already in the book are skipped. When the selection already holds
     * maxSelection ids, a toast is shown and the loop stops. Example: max 5, four selected, three
     * new items: one is added, then 5 >= 5 stops the loop.
     */
    public void selectAllAction(int position, int numOfChild, CheckBox checkBox) {
        Log.i(TAG, "selectAllAction: ");
        for (int i = 0; i < numOfChild; i++) {

            try {
                GroupedCursor.CursorWrapper wrapper = currentCursor.get(position + 1 + i);
                MediaItemInfo itemInfo = null;
                if (wrapper instanceof MediaItemInfo) {
                    itemInfo = (MediaItemInfo) wrapper;
                }
                if (itemInfo != null && !selection.isSelected(itemInfo.getUnique())) {

                    if (!presentedPhotoListInTheBook.contains(itemInfo.getUnique())) {
                        // The limit is checked before each add, so the selection never grows past
                        // maxSelection here.
                        if (selection != null && selection.getSelection() != null && selection.getSelection().size() >= maxSelection) {
                            Log.i(TAG, "selectAllAction: exceeded maximum!");
                            ToastUtils.showToast(MediaPickerActivity.this, String.format(getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxSelection));
                            break;
                        }
                        selection.onClick(itemInfo.getUnique());
                        isNeedToScrollPhotoSelectedView = true;
                        photoSelectedAdapter.addPhoto(itemInfo.getUnique());
                        adapter.notifyDataSetChanged();
                        actionSelectedPhotos();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the selected items of the group at position. Photos already in the book stay
     * selected, and the first failure ends the loop.
     */
    public void unSelectAllAction(int position, int numOfChild, CheckBox checkBox) {
        Log.i(TAG, "unSelectAllAction: ");
        for (int i = 0; i < numOfChild; i++) {
            try {
                GroupedCursor.CursorWrapper wrapper = currentCursor.get(position + 1 + i);
                MediaItemInfo itemInfo = null;
                if (wrapper instanceof MediaItemInfo) {
                    itemInfo = (MediaItemInfo) wrapper;
                }
                if (itemInfo != null && selection.isSelected(itemInfo.getUnique())) {

                    if (!presentedPhotoListInTheBook.contains(itemInfo.getUnique())) {

                        selection.onClick(itemInfo.getUnique());
                        photoSelectedAdapter.removePhoto(itemInfo.getUnique());
                        adapter.notifyDataSetChanged();
                        actionSelectedPhotos();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the static flag for every instance of this screen.
     */
    public static void supportTapGroupSelection(boolean support) {
        Log.i(TAG, "supportTapGroupSelection: groupSelection: " + support);
        supportTapGroupSelection = support;
    }

    //folder selection
    @Override
    public void OnFolderItemClick(View view, int position, boolean isChecked, String folderName) {

        // Folder tap. A name containing "Selected photos" loads the selected-photos view; any
        // other name becomes the only filter and the grid is shown with a spinner. Both paths then
        // show the column buttons and wire them to switch between 4 and 2 columns.
        Log.i(TAG, "OnFolderItemClick: folderName: " + folderName);
        // Only one folder is ever filtered at a time.
        selectedFolderArray.clear();

        if (folderName.contains("Selected photos")) {
            //go to selected folder
            goToSelectedFolder();
        } else {

            selectedFolderArray.add(folderName);
            getRecyclerViewFolders().setVisibility(View.GONE);
            setCurrentGroup(currentGroup, selectedFolderArray);
            getLoadingProgress().setVisibility(View.VISIBLE);
        }

        getButtonView4colume().setVisibility(View.VISIBLE);
        getButtonView2colume().setVisibility(View.VISIBLE);

        // The highlighted button is fully opaque, the other dimmed to 30%, matching the current
        // spanCount.
        if (spanCount == 4) {
            getButtonView4colume().setSelected(true);
            getButtonView4colume().setAlpha(1f);
            getButtonView2colume().setSelected(false);
            getButtonView2colume().setAlpha(0.3f);
        } else {
            getButtonView4colume().setSelected(false);
            getButtonView4colume().setAlpha(0.3f);
            getButtonView2colume().setSelected(true);
            getButtonView2colume().setAlpha(1f);
        }

        // Switching columns rebuilds the layout manager from the adapter and scrolls back to the
        // first row that was visible. Example: row 37 at the top in 2 columns stays at the top in
        // 4 columns. Each button acts only if it changes the count.
        getButtonView4colume().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spanCount == 2) {
                    spanCount = 4;

                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    int currentRecyclePosition = layoutManager.findFirstVisibleItemPosition();

                    recyclerView.setLayoutManager(adapter.createLayoutManager(MediaPickerActivity.this, spanCount));
                    recyclerView.scrollToPosition(currentRecyclePosition);
                    getButtonView4colume().setSelected(true);
                    getButtonView4colume().setAlpha(1f);
                    getButtonView2colume().setSelected(false);
                    getButtonView2colume().setAlpha(0.3f);
                }
            }
        });

        getButtonView2colume().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spanCount == 4) {
                    spanCount = 2;
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    int currentRecyclePosition = layoutManager.findFirstVisibleItemPosition();

                    recyclerView.setLayoutManager(adapter.createLayoutManager(MediaPickerActivity.this, spanCount));
                    recyclerView.scrollToPosition(currentRecyclePosition);
                    getButtonView4colume().setSelected(false);
                    getButtonView4colume().setAlpha(0.3f);
                    getButtonView2colume().setSelected(true);
                    getButtonView2colume().setAlpha(1f);
                }
            }
        });

        // The folder name goes into analytics, and a failure there is caught so the tap still
        // completes.
        try {
            //log analytics
            UserDataAnalyticsUtils.logEvent("tap_folder", "name_of_folder", folderName);
            AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_folder", "name_of_folder", folderName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the folder adapter for the selected photos. Its callback returns one string that
     * becomes the only filter, then the UI reload runs on the main thread because the callback's
     * thread is not fixed here.
     */
    private void goToSelectedFolder() {
        selectedFolderArray.clear();
        folderSelectionAdapter.getSelectedPhotos(this, new FolderSelectionAdapter.Callback() {
            @Override
            public void onComplete(String listPaths) {
                selectedFolderArray.add(listPaths);
                MediaPickerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getRecyclerViewFolders().setVisibility(View.GONE);
                        setCurrentGroup(currentGroup, selectedFolderArray);
                        getLoadingProgress().setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Picks a 2-column cell size from this photo's orientation and that of its row partner. A
     * getIsLandscape value of 0 counts as portrait, and 0.5625 is 9/16. Example at 1080 px wide:
     * two landscapes give 540 x 303 and two portraits give 540 x 607.
     */
    private Size getLayoutSize(MediaItemInfo currentItemInfo, final int currentItemPosition) {

        Log.i(TAG, "getLayoutSize: ++");
        Size size = new Size(0, 0);

        // Finds the last header before this item; if none is found, position 0 is used.
        int previousGroupPosition = 0;
        for (int i = 0; i < currentItemPosition; i++) {
            if (currentCursor.isGroup(i)) {
                previousGroupPosition = i;
            }
        }
        Log.i(TAG, "getLayoutSize: lastGroupPosition: " + previousGroupPosition);

        // Rows pair up counting from the header: header at 10, items at 11 and 12, gives 11 - 10 =
        // 1 (left) and 12 - 10 = 2 (right), so a new pair starts after every header.
        boolean isLeftPhoto = ((currentItemPosition - previousGroupPosition) % 2 == 1);

        if (isLeftPhoto) {

            boolean isLeftPhotoPortrait = false;
            boolean isRightPhotoPortrait = false;

            //currentItemPosition is left position
            if (currentItemInfo.getUnique() != null) {
                try {
                    isLeftPhotoPortrait = currentItemInfo.getIsLandscape() == 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            //check whether a right photo follows in the same group
            boolean isNextClickable = false;
            try {

                // A left photo has a partner only if the next row is not a header. Reading past
                // the cursor's end throws, the error is caught, and the photo is treated as alone.
                isNextClickable = !currentCursor.isGroup(currentItemPosition + 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (isNextClickable) {
                try {

                    final GroupedCursor.CursorWrapper item = currentCursor.get(currentItemPosition + 1);
                    MediaItemInfo itemInfo = null;
                    if (item instanceof MediaItemInfo) {
                        itemInfo = (MediaItemInfo) item;
                    }
                    if (itemInfo != null && itemInfo.getUnique() != null) {
                        isRightPhotoPortrait = itemInfo.getIsLandscape() == 0;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Both portrait: width is half the screen and height is twice 9/16 of that, for
                // example (int)(540 * 0.5625 * 2) = 607 at 1080 px.
                if (isLeftPhotoPortrait && isRightPhotoPortrait) {
                    Log.i(TAG, "getLayoutSize: BOTH ARE PORTRAIT!");
                    int with = (int) (getResources().getDisplayMetrics().widthPixels / 2f);
                    int heigh = (int) ((with * 0.5625f) * 2);

                    size = new Size(with, heigh);
                } else if (isLeftPhotoPortrait) {
                    Log.i(TAG, "getLayoutSize: LEFT PORTRAIT, RIGHT LANDSCAPE!");
                    int with = (int) (getResources().getDisplayMetrics().widthPixels * 0.445);
                    int heigh = (int) (with * 0.5625f) - (int) ((getResources().getDisplayMetrics().widthPixels * 0.005));

                    size = new Size(heigh, with);
                } else if (isRightPhotoPortrait) {
                    Log.i(TAG, "getLayoutSize: LEFT LANDSCAPE, RIGHT PORTRAIT!");
                    int with = (int) (getResources().getDisplayMetrics().widthPixels * 0.445);
                    int heigh = (int) (with * 1.7777778f) - (int) ((getResources().getDisplayMetrics().widthPixels * 0.037));

                    size = new Size(heigh, with);
                } else {
                    Log.i(TAG, "getLayoutSize: BOTH ARE LANDSCAPE!");
                    int with = (int) (getResources().getDisplayMetrics().widthPixels / 2f);
                    int heigh = (int) (with * 0.5625f);

                    size = new Size(with, heigh);
                }
            } else {

                // A left photo with no partner is half the screen wide, with portrait twice as
                // tall as landscape: 540 x 607 or 540 x 303.
                if (isLeftPhotoPortrait) {
                    Log.i(TAG, "getLayoutSize: POSITION: " + currentItemPosition + ", LEFT PHOTO ONLY, PORTRAIT!");
                    int with = (int) (getResources().getDisplayMetrics().widthPixels / 2f);
                    int heigh = (int) ((with * 0.5625f) * 2);

                    size = new Size(with, heigh);
                } else {
                    Log.i(TAG, "getLayoutSize: POSITION: " + currentItemPosition + ", LEFT PHOTO ONLY, LANDSCAPE!");
                    int with = (int) (getResources().getDisplayMetrics().widthPixels / 2f);
                    int heigh = (int) (with * 0.5625f);

                    size = new Size(with, heigh);
                }
            }
            Log.i(TAG, "getLayoutSize: Position: " + currentItemPosition + ", itemInfo.getUnique(): " + currentItemInfo.getUnique() + ", LEFT PHOTO size: WIDTH: " + size.getWidth() + ", HEIGHT: " + size.getHeight());
        } else {
            //currentItemPosition is right position
            boolean isLeftPhotoPortrait = false;
            boolean isRightPhotoPortrait = false;

            if (currentItemInfo.getUnique() != null) {
                try {
                    isRightPhotoPortrait = currentItemInfo.getIsLandscape() == 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            try {
                // A right photo reads its partner from the row before it. Failures leave the
                // partner counted as landscape.
                final GroupedCursor.CursorWrapper previousWrapper = currentCursor.get(currentItemPosition - 1);

                MediaItemInfo itemPreviousInfo = null;
                if (previousWrapper instanceof MediaItemInfo) {
                    itemPreviousInfo = (MediaItemInfo) previousWrapper;
                }
                if (itemPreviousInfo != null && itemPreviousInfo.getUnique() != null) {
                    isLeftPhotoPortrait = itemPreviousInfo.getIsLandscape() == 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Right photo sizes at 1080 px: both portrait 540 x 607; left portrait gives Size(853,
            // 480); right portrait with left landscape gives Size(270, 480); both landscape 540 x
            // 303.
            if (isLeftPhotoPortrait && isRightPhotoPortrait) {
                Log.i(TAG, "getLayoutSize: BOTH ARE PORTRAIT!");
                int with = (int) (getResources().getDisplayMetrics().widthPixels / 2f);
                int heigh = (int) ((with * 0.5625f) * 2);

                size = new Size(with, heigh);
            } else if (isLeftPhotoPortrait) {
                Log.i(TAG, "getLayoutSize: LEFT PORTRAIT, RIGHT LANDSCAPE!");
                int with = (int) (getResources().getDisplayMetrics().widthPixels * 0.445);
                int heigh = (int) (with * 1.7777778f);

                size = new Size(heigh, with);
            } else if (isRightPhotoPortrait) {
                Log.i(TAG, "getLayoutSize: LEFT LANDSCAPE, RIGHT PORTRAIT!");
                int with = (int) (getResources().getDisplayMetrics().widthPixels * 0.445);
                int heigh = (int) (with * 0.5625f);

                size = new Size(heigh, with);
            } else {
                Log.i(TAG, "getLayoutSize: BOTH ARE LANDSCAPE!");

                int with = (int) (getResources().getDisplayMetrics().widthPixels / 2f);
                int heigh = (int) (with * 0.5625f);


                size = new Size(with, heigh);
            }
            Log.i(TAG, "getLayoutSize: position: " + currentItemPosition + ", itemInfo.getUnique(): " + currentItemInfo.getUnique() + ", RIGHT PHOTO size: WIDTH: " + size.getWidth() + ", HEIGHT: " + size.getHeight());
        }
        return size;
    }

    /**
     * Handles a toggle made from inside a pager page. It applies the same toggle, limit undo and
     * strip update as the pager checkbox, then redraws the pager. The grid and Done state are
     * refreshed only when back leaves the pager.
     */
    @Override
    public void onExpandViewItemSelected(View v, int position, final String unique) {

        if (expandPhotoViewAdapter != null) {

            try {
                getButtonCheckboxExpandView().setSelected(!getButtonCheckboxExpandView().isSelected());

                // The target is the page currently shown, not the unique argument passed in.
                String targetToDisplay = expandPhotoViewPathList.get(getViewPagerExpandPhoto().getCurrentItem()).getUnique();

                selection.onClick(targetToDisplay);

                //undo the selection when it exceeds the maximum
                if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE && selection != null &&
                        selection.getSelection() != null && selection.getSelection().size() > maxSelection) {

                    // BY_SINGLE limit: a pick that takes the size past maxSelection is toggled
                    // back, the checkbox is cleared and a toast is shown.
                    if (selection.isSelected(targetToDisplay)) {

                        getButtonCheckboxExpandView().setSelected(false);
                        selection.onClick(targetToDisplay);
                        Log.i(TAG, "onExpandViewItemSelected: click imageView: exceeded maximum!");
                        ToastUtils.showToast(MediaPickerActivity.this, String.format(getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxSelection));
                        return;
                    }
                }

                // Adds or removes the id in the strip to match the new state, and asks the strip
                // to scroll to the end after an add.
                if (photoSelectedAdapter != null && selection != null && targetToDisplay != null) {
                    if (selection.isSelected(targetToDisplay)) {

                        isNeedToScrollPhotoSelectedView = true;
                        photoSelectedAdapter.addPhoto(targetToDisplay);
                    } else {
                        photoSelectedAdapter.removePhoto(targetToDisplay);
                    }
                }
                expandPhotoViewAdapter.notifyDataSetChanged();

                //log analytics
                UserDataAnalyticsUtils.logEvent("tap_individual_photo");
                AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_individual_photo");

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
