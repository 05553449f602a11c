/*
 * Runs a photo picker screen: the user first picks a folder from a list, then taps photos in a
 * grid whose rows are grouped under date headers, and Done returns the chosen paths to the caller.
 * onCreate reads the intent extras and wires up the buttons. A folder tap calls setCurrentGroup,
 * which schedules setRecycleView; that method builds the cursor through setCurrentCursor and
 * attaches an adapter that creates the header and photo cells. Every change to the Selection
 * object is mirrored in a horizontal strip of selected photos, and actionSelectedPhotos then
 * recomputes the counter and whether Done is enabled. The methods share currentCursor, selection,
 * selectedFolderArray and presentedPhotoListInTheBook, and onDestroy closes the last cursor and
 * detaches the change observer.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.PhotoSelectedAdapter;
import ai.dalridex.ixritra.screen.TipsSlideFragmentGallery;
import ai.dalridex.ixritra.screen.mediapicker.GroupedCursor;
import ai.dalridex.ixritra.screen.mediapicker.GroupedCursorRecyclerViewAdapter;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDatabaseHelper;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.os.ThreadFactory;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaPickerActivity extends AppCompatActivity implements View.OnClickListener, FolderSelectionAdapter.OnItemClickListener {
    /**
     * Filter value put into selectedFolderArray when the user returns to the folder list; it is
     * handed unchanged to the cursor query.
     */
    public static final String DEFAULT_FOLDER = "dummy_default_folder_name";
    public static final String KEY_SELECTION_MODE = "selection.mode";
    public static final String KEY_GROUP_MODE = "group.mode";
    /**
     * Preference key that is written as false when the tips overlay is closed.
     */
    public static final String KEY_SHOW_GUIDE_GALLERY = "show_guide_gallery";
    /**
     * The min and max extras default to -1 when the caller leaves them out, and that value takes
     * part in every comparison that uses them.
     */
    public static final String KEY_MIN_SELECTION = "min.selection";
    public static final String KEY_MAX_SELECTION = "max.selection";
    public static final String SET_RECYCLE_VIEW = "SET_RECYCLE_VIEW";
    private final static String TAG = MediaPickerActivity.class.getName();
    public final static String KEY_SCROLL_TO_MEDIA = "max.scroll.to.media";
    public final static String KEY_REQUEST_CODE = "request_code";
    /**
     * Static, so it applies to every instance; when true, photos in presentedPhotoListInTheBook
     * get their own look in the non-RANGE modes.
     */
    public static boolean supportPresentedPhotoList = false;
    private static boolean supportTapGroupSelection = false;
    private String scrollToMedia;
    private RecyclerView recyclerView;
    private GroupedCursorRecyclerViewAdapter<GroupedCursor.CursorWrapper> adapter;
    private GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> currentCursor;
    private SharedPreferences preferences;
    private MenuItem day;
    private MenuItem month;
    private MenuItem year;
    private MediaPicker.Group currentGroup;
    private MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver;
    private PagerAdapter mTipsPagerAdapter;
    private int minSelection, maxSelection;
    private Selection selection;
    /**
     * Views are held through weak references, and each getter looks its view up again with
     * findViewById once the reference has been cleared.
     */
    private WeakReference<ImageView> ivBack, ivSelectionMode, ivActionbarHelp, ivCloseTips;
    private WeakReference<TextView> txt_done, txt_photo_selected;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<ProgressBar> loadingProgress;
    private MediaPicker.SelectionMode selectionMode;
    private WeakReference<RecyclerView> rvFolders;
    private FolderSelectionAdapter folderSelectionAdapter;
    private WeakReference<RelativeLayout> frmPhotoSelectedPreview;
    private WeakReference<TextView> tvPhotoSelected;
    private WeakReference<TextView> tvRemoveAll;
    private WeakReference<RecyclerView> rvPhotoSelected;
    private PhotoSelectedAdapter photoSelectedAdapter;
    /**
     * Cached size of the selection, recomputed by actionSelectedPhotos; the analytics on Done and
     * the remove-all loop read it.
     */
    private int numOfSelectedPhotos;
    /**
     * Folder filter passed to the cursor; each path that fills it clears it first and then adds a
     * single entry.
     */
    private ArrayList<String> selectedFolderArray = new ArrayList();
    private WeakReference<RelativeLayout> frmNoticeDialog;
    private WeakReference<TextView> tvNoticeDialogOkay, tvNoticeDialogCancel, tvEmptyList;
    /**
     * Adapter positions of the header rows bound so far, each stored once.
     */
    private ArrayList groupStartIndex = new ArrayList();
    private boolean showSelectedFolder = false;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * Set whenever a photo is added to the strip; the strip's global layout listener reads it,
     * scrolls to the end and resets it.
     */
    boolean isNeedToScrollPhotoSelectedView = false;
    /**
     * Paths returned by getMediaPathList; group select and unselect skip these paths, and the grid
     * marks them when supportPresentedPhotoList is on.
     */
    private ArrayList<String> presentedPhotoListInTheBook = new ArrayList<>();
    /**
     * Stays 0 unless the intent supplies it; it decides the last argument of getCursor in
     * setCurrentCursor.
     */
    private int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before any getter below calls findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker_v2);

        if (getIntent() != null) {
            requestCode = getIntent().getIntExtra(KEY_REQUEST_CODE, 0);
            Log.i(TAG, "onCreate: requestCode: " + requestCode);
            if (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS) {
                Log.i(TAG, "onCreate: requestCode replace photo");
            } else if (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP) {
                Log.i(TAG, "onCreate: requestCode replace wrap!");
            } else {
                Log.i(TAG, "onCreate: requestCode other case");
            }

            // Path of the photo to scroll to once the grid is first filled; null means no
            // scrolling.
            scrollToMedia = getIntent().getStringExtra(KEY_SCROLL_TO_MEDIA);
            Log.i(TAG, "onCreate: scrollToMedia: " + scrollToMedia);

            maxSelection = getIntent().getIntExtra(KEY_MAX_SELECTION, -1);
            minSelection = getIntent().getIntExtra(KEY_MIN_SELECTION, -1);
            Log.i(TAG, "onCreate: minSelection: " + minSelection + ", maxSelection: " + maxSelection);
            // Example: maxSelection 5 gives true, 20 gives false, and a missing extra (-1) also
            // gives true, so the strip's "selected folder" entry is shown.
            if (maxSelection < 20) {
                showSelectedFolder = true;
            } else {
                showSelectedFolder = false;
            }
        }
        // Cleared, then filled only when showSelectedFolder is set; a null list from the callback
        // adds nothing, and any error is logged so the screen still opens.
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

        // Back goes through onBackPressed, so the tips overlay or the grid is closed before the
        // activity itself.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The selection is returned first, then the count is logged as a range string; an
        // analytics failure cannot undo the result.
        getButtonDone().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinish();
                try {
                    UserDataAnalyticsUtils.logEvent("tap_add_in_gallery", "num_of_photos_photos", UserDataAnalyticsUtils.getStringNumberRange(numOfSelectedPhotos, "photos"));
                    AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_add_in_gallery", "num_of_photos_photos", UserDataAnalyticsUtils.getStringNumberRange(numOfSelectedPhotos, "photos"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view_media_picker);
        recyclerView.setHasFixedSize(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no group extra the grid groups by month; valueOf throws on a name that is not an
        // enum constant.
        String grouping = getIntent().getStringExtra("group.mode");
        currentGroup = grouping == null ? MediaPicker.Group.MONTH : MediaPicker.Group.valueOf(grouping);
        String selectionMode = getIntent().getStringExtra(KEY_SELECTION_MODE);
        this.selectionMode = selectionMode == null ? MediaPicker.SelectionMode.RANGE : MediaPicker.SelectionMode.valueOf(selectionMode);
        // Every later isSelected and onClick call goes through this instance, so the mode fixes
        // how a tap toggles photos.
        selection = this.selectionMode.getSelectionInstance();

        if (getButtonActionbarHelp() != null) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new single-page adapter is built on each tap, so the pager always starts
                    // at page 0.
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);

                    getFrmTipsPager().setVisibility(View.VISIBLE);
                    // Returning true consumes every touch, so the grid under the overlay gets none
                    // while tips are shown.
                    getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmTipsPager().setVisibility(View.GONE);
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_GALLERY, false).apply();
                        }
                    });
                }
            });
        }

        // Both known modes refresh the counter and the Done state at once, but only RANGE shows
        // the help button; any other mode leaves both untouched here.
        if (this.selectionMode == MediaPicker.SelectionMode.BY_SINGLE) {
            actionSelectedPhotos();
            getButtonActionbarHelp().setVisibility(View.GONE);
        } else if (this.selectionMode == MediaPicker.SelectionMode.RANGE) {
            actionSelectedPhotos();
            getButtonActionbarHelp().setVisibility(View.VISIBLE);
        }

        // When only one photo may be picked, the counter text is hidden.
        if (maxSelection == 1) {
            getTextPhotoSelected().setVisibility(View.GONE);
        }

        // The selection-mode button is always hidden.
        getButtonSelectionMode().setVisibility(View.GONE);

        // post queues this work on the main thread after onCreate returns; the folder list is read
        // from SyncMediaStore at that moment.
        getButtonBack().post(new Runnable() {
            @Override
            public void run() {
                folderSelectionAdapter = new FolderSelectionAdapter(MediaPickerActivity.this);
                folderSelectionAdapter.updateFolderList(SyncMediaStore.getFolderList(), showSelectedFolder);
                folderSelectionAdapter.setOnItemClickListener(MediaPickerActivity.this);

                getRecyclerViewFolders().setHasFixedSize(true);
                getRecyclerViewFolders().setLayoutManager(new GridLayoutManager(MediaPickerActivity.this, 1));
                getRecyclerViewFolders().setAdapter(folderSelectionAdapter);

                photoSelectedAdapter = new PhotoSelectedAdapter(MediaPickerActivity.this);
                getRecyclerViewPhotoSelected().setHasFixedSize(true);
                // The strip of selected photos scrolls horizontally, whatever the variable is
                // called.
                LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(MediaPickerActivity.this, LinearLayoutManager.HORIZONTAL, false);
                getRecyclerViewPhotoSelected().setLayoutManager(verticalLayoutManager);
                getRecyclerViewPhotoSelected().setAdapter(photoSelectedAdapter);

                // Runs after every layout pass but scrolls to the last thumbnail only if a photo
                // was added since the last pass; the flag is cleared each time, so later layouts
                // do not jump.
                getRecyclerViewPhotoSelected().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.i(TAG, "onGlobalLayout: ");
                        if (photoSelectedAdapter != null && photoSelectedAdapter.getItemCount() > 0 && isNeedToScrollPhotoSelectedView) {
                            getRecyclerViewPhotoSelected().scrollToPosition(Math.max(0, photoSelectedAdapter.getItemCount() - 1));
                        }
                        isNeedToScrollPhotoSelectedView = false;
                    }
                });

                // Remove-all first stops the strip scrolling, then posts the work so that it runs
                // after the stop.
                getTvRemoveAll().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getRecyclerViewPhotoSelected().stopScroll();
                            getRecyclerViewPhotoSelected().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The selection is copied because each selection.onClick
                                    // toggles an entry off and would change the list being read.
                                    List<String> selections = new ArrayList<>();
                                    selections.addAll(selection.getSelection());
                                    Log.i(TAG, "onClick: selections.size: " + selections.size());
                                    // numOfSelectedPhotos is the size that actionSelectedPhotos
                                    // last computed; each call toggles one path out of the
                                    // selection.
                                    for (int i = 0; i < numOfSelectedPhotos; i++) {
                                        selection.onClick(selections.get(i));
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Passing null clears the strip, and actionSelectedPhotos then
                                    // brings the count back to zero and updates Done.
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
     * Back has three levels: close the tips overlay (which also saves the preference), or return
     * from the grid to the folder list and reload the default folder, or finish and log.
     */
    @Override
    public void onBackPressed() {
        if (getFrmTipsPager().getVisibility() == View.VISIBLE) {
            getButtonCloseTips().performClick();
        } else {
            if (getRecyclerViewFolders().getVisibility() == View.GONE) {
                getRecyclerViewFolders().setVisibility(View.VISIBLE);
                selectedFolderArray.clear();
                selectedFolderArray.add(DEFAULT_FOLDER);
                setCurrentGroup(currentGroup, selectedFolderArray);
            } else {
                finish();
                UserDataAnalyticsUtils.logEvent("tap_back_in_gallery");
                AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_back_in_gallery");
            }

        }
    }

    /**
     * The group is stored at once, but the grid rebuild is scheduled under the SET_RECYCLE_VIEW
     * key with a 100 ms delay, and the menu titles are restyled immediately.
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
     * Each menu item that is set gets its title restyled, and only the one matching the current
     * group is shown bold and underlined.
     */
    private void setGroupMenuItem(MediaPicker.Group currentGroup) {
        if (year != null) {
            prepareMenuItem(year, "Year", MediaPicker.Group.YEAR.equals(currentGroup));
        }
        if (month != null) {
            prepareMenuItem(month, "Month", MediaPicker.Group.MONTH.equals(currentGroup));
        }
        if (day != null) {
            prepareMenuItem(day, "Day", MediaPicker.Group.DAY.equals(currentGroup));
        }
    }

    /**
     * Builds the cursor and the adapter for one group and folder filter. The observer is created
     * first because setCurrentCursor passes it to getCursor; when the data changes it rebuilds the
     * cursor on the main thread and hands it to the adapter.
     */
    private void setRecycleView(final MediaPicker.Group group, final ArrayList<String> filters) {
        onChangeObserver = new MediaPickerDatabaseHelper.OnChangeObserver() {
            @Override
            public void onChange() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentCursor(group, filters);
                        if (MediaPickerActivity.this.adapter != null) {
                            MediaPickerActivity.this.adapter.setGroupedCursor(MediaPickerActivity.this.currentCursor);
                        }
                    }
                });
            }
        };

        setCurrentCursor(group, filters);

        // The column count comes from the group and is used both for the layout manager and for
        // sizing each cell.
        adapter = new GroupedCursorRecyclerViewAdapter<GroupedCursor.CursorWrapper>(currentCursor, group.getNumberOfColumns()) {
            @Override
            public ViewHolder onCreateGroupViewHolder(ViewGroup parent) {
                // A header row is a horizontal layout holding a checkbox and a date label.
                int padding = 10;
                LinearLayout linearLayout = new LinearLayout(parent.getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(padding, padding, padding, padding);

                final CheckBox checkBox = new CheckBox(parent.getContext());
                try {
                    // The checked and unchecked states use the same color, so the checkbox tint
                    // never changes.
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked}, // checked
                            new int[]{}, // any other state
                    };

                    int[] colors = new int[]{
                            getResources().getColor(R.color.colorBasePagePrimaryText),
                            getResources().getColor(R.color.colorBasePagePrimaryText),
                    };

                    CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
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
                return new ViewHolder<GroupedCursor.GroupInfo>(linearLayout) {
                    @Override
                    public void onBindViewHolder(final GroupedCursor.GroupInfo groupInfo, final int position) {
                        super.onBindViewHolder(groupInfo, position);
                        // The same position is recorded only once, however often it is rebound.
                        if (!groupStartIndex.contains(position)) {
                            groupStartIndex.add(position);
                        }

                        // Group names that are not months are parsed as days. Month headers take
                        // the month format and return early, so they get no checkbox state and no
                        // click handlers. A name that fails to parse is shown as it is.
                        if (!group.equals(MediaPicker.Group.MONTH)) {
                            Log.i(TAG, "onBindViewHolder: groupName = " + groupInfo.getGroupName());
                            try {
                                Date date = MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.parse(groupInfo.getGroupName());
                                textView.setText(MediaPicker.UI_SIMPLE_DATE_FORMAT_DAY.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                textView.setText(groupInfo.getGroupName());
                            }
                        } else {
                            try {
                                Date date = MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.parse(groupInfo.getGroupName());
                                textView.setText(MediaPicker.UI_SIMPLE_DATE_FORMAT_MONTH.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                textView.setText(groupInfo.getGroupName());
                            }
                            return;
                        }


                        Log.i(TAG, "onBindViewHolder: maxSelection: " + maxSelection + ", selectionMode: " + selectionMode);
                        Log.i(TAG, "onBindViewHolder: groupInfo.getCount(): " + groupInfo.getCount() + ", position: " + position);
                        // The checkbox is checked only if every media item in the rows after the
                        // header is selected. Example: a header at 10 with count 3 checks rows 11,
                        // 12 and 13. A count of 0 leaves it checked.
                        boolean canBeSelected = true;
                        for (int i = 0; i < groupInfo.getCount(); i++) {
                            GroupedCursor.CursorWrapper wrapper = currentCursor.get(position + 1 + i);
                            MediaItemInfo info = null;
                            if (wrapper instanceof MediaItemInfo) {
                                info = (MediaItemInfo) wrapper;
                            }
                            if (info != null) {
                                if (!selection.isSelected(info.getUnique())) {
                                    canBeSelected = false;
                                    break;
                                }
                            }
                        }
                        if (canBeSelected) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }

                        // A tap on the row reads the checkbox before anything changes, so a
                        // checked box means unselect the group.
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // CheckBox select / unselect all photos in group
                                Log.i(TAG, "onClick textView: position: " + position + ", group.getCount(): " + groupInfo.getCount());
                                Log.i(TAG, "onClick textView: checkBox.isChecked(): " + checkBox.isChecked());
                                if (checkBox.isChecked()) {
                                    unSelectAllAction(position, groupInfo.getCount(), checkBox);
                                } else {
                                    selectAllAction(position, groupInfo.getCount(), checkBox);
                                }

                                UserDataAnalyticsUtils.logEvent("tap_date_selector");
                                AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_date_selector");
                            }
                        });

                        // By the time this listener runs, CompoundButton has already flipped its
                        // own state, so a checked box here means select the group.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // CheckBox select / unselect all photos in group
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
                };
            }

            @Override
            public ViewHolder onCreateItemViewHolder(final ViewGroup parent) {
                // Cells are square and span a column of the screen width; for example 1080 px with
                // 4 columns gives 270 by 270.
                @SuppressLint("InflateParams") final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
                view.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / group.getNumberOfColumns();
                view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / group.getNumberOfColumns();
                final ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
                final ImageView ivCheckbox = (ImageView) view.findViewById(R.id.ivCheckbox);
                final ImageView ivSelectedOnThePage = (ImageView) view.findViewById(R.id.ivSelectedOnThePage);

                return new ViewHolder<MediaItemInfo>(view) {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onBindViewHolder(final MediaItemInfo itemInfo, final int position) {
                        super.onBindViewHolder(itemInfo, position);
                        Log.i(TAG, "onBindViewHolder: itemInfo.getUnique(): " + itemInfo.getUnique());
                        // The first photo bound after a reload hides the loading spinner.
                        if (getLoadingProgress().getVisibility() == View.VISIBLE) {
                            getLoadingProgress().setVisibility(View.GONE);
                        }

                        try {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivPhoto.getLayoutParams();
                            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) ivCheckbox.getLayoutParams();
                            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) ivSelectedOnThePage.getLayoutParams();

                            // Positions count header rows too. Position 0 and any position not
                            // divisible by 4 get a 1 px right gap; positions 4, 8, 12 and so on
                            // get none. Every cell gets a 1 px bottom gap.
                            if (position == 0 || position % 4 != 0) {
                                // right: 1
                                layoutParams.setMargins(0, 0, 1, 1);
                                layoutParams1.setMargins(0, 0, 1, 1);
                                layoutParams2.setMargins(0, 0, 1, 1);
                            } else {
                                // right: 0
                                layoutParams.setMargins(0, 0, 0, 1);
                                layoutParams1.setMargins(0, 0, 0, 1);
                                layoutParams2.setMargins(0, 0, 0, 1);
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // RANGE mode hides the per-photo checkbox and marks a selected photo by
                        // dimming it to alpha 150 on a cyan background.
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
                            // Holders are recycled, so alpha and background are reset before the
                            // mode-specific look is applied.
                            ivPhoto.setImageAlpha(255);
                            itemView.setBackground(null);

                            // A photo already in the book is dimmed on black. If it is selected it
                            // behaves like a normal photo; if not, the photo is disabled and a
                            // marker overlay takes the taps.
                            if (MediaPickerActivity.supportPresentedPhotoList && presentedPhotoListInTheBook.contains(itemInfo.getUnique())) {
                                ivPhoto.setImageAlpha(150);
                                itemView.setBackgroundColor(Color.BLACK);

                                if (selection.isSelected(itemInfo.getUnique())) {
                                    ivCheckbox.setVisibility(View.VISIBLE);
                                    ivPhoto.setEnabled(true);
                                    ivSelectedOnThePage.setVisibility(View.GONE);
                                } else {
                                    ivCheckbox.setVisibility(View.GONE);

                                    ivPhoto.setEnabled(false);
                                    ivSelectedOnThePage.setVisibility(View.VISIBLE);
                                    ivSelectedOnThePage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A tap on the marker for an unselected photo opens
                                            // the notice dialog; otherwise the photo is deselected
                                            // and removed from the strip.
                                            if (!selection.isSelected(itemInfo.getUnique())) {

                                                getFrmNoticeDialog().setVisibility(View.VISIBLE);
                                                // The dialog overlay consumes touches so the grid
                                                // cannot be tapped while it is open.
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
                                                        // Okay runs the photo's own click handler, so
                                                        // selecting a book photo goes through the same
                                                        // toggle and maximum check as a normal tap.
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

                                            } else {
                                                selection.onClick(itemInfo.getUnique());
                                                photoSelectedAdapter.removePhoto(itemInfo.getUnique());
                                                adapter.notifyDataSetChanged();
                                                actionSelectedPhotos();
                                            }
                                        }
                                    });
                                }

                                // The checkbox image mirrors the selection state at bind time.
                                ivCheckbox.setSelected(selection.isSelected(itemInfo.getUnique()));
                            } else {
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
                        try {
                            // A thumbnail failure is only logged, so the rest of the bind still
                            // completes.
                            ImageViewUtils.setThumbImage(ivPhoto, itemInfo.getUnique(), itemInfo.getOrientation());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A tap on the checkbox image is routed to the photo click, so both share
                        // one code path.
                        ivCheckbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivPhoto.performClick();
                            }
                        });

                        // The tap toggles the selection first and checks afterwards.
                        ivPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selection.onClick(itemInfo.getUnique());

                                // In BY_SINGLE mode the toggle is undone if it has just pushed the
                                // count above the maximum. Example: with max 5 and 5 selected, a
                                // sixth tap gives size 6, which is greater than 5, so it is
                                // toggled back and a toast is shown.
                                if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE
                                        && selection != null
                                        && selection.getSelection() != null
                                        && selection.getSelection().size() > maxSelection
                                        && selection.isSelected(itemInfo.getUnique())) {
                                    ivCheckbox.setSelected(false);
                                    selection.onClick(itemInfo.getUnique());
                                    Log.i(TAG, "onClick: click imageView: exceeded maximum!");
                                    ToastUtils.showToast(MediaPickerActivity.this, String.format(getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxSelection));
                                    return;
                                }

                                // The strip follows the new state: added with the scroll flag set
                                // if now selected, removed otherwise.
                                if (photoSelectedAdapter != null
                                        && selection != null
                                        && itemInfo != null) {
                                    if (selection.isSelected(itemInfo.getUnique())) {
                                        isNeedToScrollPhotoSelectedView = true;
                                        photoSelectedAdapter.addPhoto(itemInfo.getUnique());
                                    } else {
                                        photoSelectedAdapter.removePhoto(itemInfo.getUnique());
                                    }

                                }
                                actionSelectedPhotos();
                                // A full refresh repaints the photo cells and the header
                                // checkboxes of every group.
                                adapter.notifyDataSetChanged();
                                UserDataAnalyticsUtils.logEvent("tap_individual_photo");
                                AppsFlyerUtils.trackEvent(MediaPickerActivity.this, "tap_individual_photo");
                            }
                        });
                    }
                };
            }
        };

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Attaching the adapter runs on the main thread because the caller's thread is not
                // fixed.
                recyclerView.setLayoutManager(adapter.createLayoutManager(MediaPickerActivity.this));
                recyclerView.setAdapter(adapter);
                // On every full data change the empty-list text follows the item count and the
                // spinner is hidden.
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
                adapter.registerAdapterDataObserver(adapterDataObserver);
                adapter.notifyDataSetChanged();
                // The cursor rows are walked in order, skipping headers, and the list scrolls to
                // the first item whose path equals scrollToMedia; this runs on each rebuild while
                // scrollToMedia is set.
                if (scrollToMedia != null) {
                    // if there is a scrollToMedia file set, scroll to that image after the adapter has been set
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < currentCursor.getCount(); i++) {
                                if (!currentCursor.isGroup(i)) {
                                    GroupedCursor.ItemInfo info = (GroupedCursor.ItemInfo) currentCursor.get(i);
                                    Log.d(TAG, "run: " + info.getUnique());
                                    if (scrollToMedia.equals(info.getUnique())) {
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
     * The previous cursor is closed before it is replaced. onChangeObserver must already be
     * assigned, because it is passed into getCursor.
     */
    private void setCurrentCursor(MediaPicker.Group group, ArrayList<String> filters) {
        if (currentCursor != null) {
            currentCursor.close();
        }

        // Only REQUEST_CODE_REPLACE_WRAP passes true as the last argument; every other request
        // code passes false.
        if (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP) {
            currentCursor = MediaPicker.INSTANCE.getCursor(MediaPickerActivity.this, group, filters, onChangeObserver, true);
        } else {
            currentCursor = MediaPicker.INSTANCE.getCursor(MediaPickerActivity.this, group, filters, onChangeObserver, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The media store is synced on every resume, so photos added while the screen was away can
        // appear.
        MediaPicker.INSTANCE.syncWithMediaStore(this);

        // Permissions are checked on each resume, and LaunchActivity is passed by class name.
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        UserDataAnalyticsUtils.setScreenName(this, "MediaPickerActivity", "screen_gallery");
        UserDataAnalyticsUtils.logEvent("resume_screen_gallery");
        AppsFlyerUtils.trackEvent(this, "resume_screen_gallery");

    }

    /**
     * Teardown clears the engine's presented-photo list, unregisters the data observer, closes the
     * last cursor and detaches the change observer from the shared data source; each step is
     * guarded separately so one failure does not skip the others.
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
            // The last cursor is closed and the change observer is taken off the shared helper
            // with the picker.
            if (currentCursor != null) {
                currentCursor.close();
                currentCursor = null;
            }
            MediaPicker.INSTANCE.getDataSource(this).setOnChangeObserver(null);
            onChangeObserver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MenuItem prepareMenuItem(MenuItem item, String title, boolean selected) {
        return prepareMenuItem(item, title, selected, this);
    }

    /**
     * The item's action view must be a TextView. The title is set with bold and underline spans
     * only when selected, and taps go to the given listener.
     */
    public static MenuItem prepareMenuItem(MenuItem item, String title, boolean selected, View.OnClickListener onClickListener) {
        item.setChecked(true);

        SpannableString stringTitle = new SpannableString(title);
        if (selected) {
            stringTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
            stringTitle.setSpan(new UnderlineSpan(), 0, title.length(), 0);
        }

        TextView actionView = (TextView) item.getActionView();
        actionView.setPadding(10, 0, 10, 0);
        actionView.setText(stringTitle);
        actionView.setOnClickListener(onClickListener);

        return item;
    }

    /**
     * The paths are copied into a String array under "selection.path.list" on the launching
     * intent, so the caller also gets its own extras back. With an empty or null selection no
     * result is set, and the caller receives the default RESULT_CANCELED.
     */
    private void onFinish() {
        Intent data = getIntent();
        List<String> entries = new ArrayList<>();
        final List<String> selections = selection.getSelection();

        if (selections != null && !selections.isEmpty()) {
            for (String s : selections) {
                entries.add(s);
            }

            data.putExtra("selection.path.list", entries.toArray(new String[0]));

            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Menu action views are wired to this listener by prepareMenuItem; regrouping keeps the
     * current folder filter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_day:
                setCurrentGroup(MediaPicker.Group.DAY, selectedFolderArray);
                break;
            case R.id.menu_month:
                setCurrentGroup(MediaPicker.Group.MONTH, selectedFolderArray);
                break;
            case R.id.menu_year:
                setCurrentGroup(MediaPicker.Group.YEAR, selectedFolderArray);
                break;
        }
    }

    /**
     * Each view getter looks up its view once, keeps it in a weak reference and looks it up again
     * only if the reference is empty; it returns null if the layout has no such id.
     */
    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivBack));
        }
        return ivBack.get();
    }

    public TextView getButtonDone() {
        if (txt_done == null || txt_done.get() == null) {
            txt_done = new WeakReference<TextView>((TextView) findViewById(R.id.txt_done));
        }
        return txt_done.get();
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
     * Tips pager with a single page; getItem creates a new fragment and gives it the page number.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {
        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentGallery screenSlidePageFragment = new TipsSlideFragmentGallery();
            screenSlidePageFragment.setPageNumber(position);
            return screenSlidePageFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    public RecyclerView getRecyclerViewFolders() {
        if (rvFolders == null || rvFolders.get() == null) {
            rvFolders = new WeakReference<RecyclerView>((RecyclerView) findViewById(R.id.rvFolders));
        }
        return rvFolders.get();
    }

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
     * The count is recomputed from the selection. The preview strip is shown only when it is above
     * 0, and the counter is a formatted resource string with the count and maximum, rendered as
     * HTML.
     */
    private void actionSelectedPhotos() {
        Log.i(TAG, "actionSelectedPhotos: ");
        numOfSelectedPhotos = 0;
        numOfSelectedPhotos = selection.getSelection().size();
        Log.i(TAG, "actionSelectedPhotos: numOfSelectedPhotos: " + numOfSelectedPhotos + ", minSelection: " + minSelection + ", maxSelection: " + maxSelection);
        if (numOfSelectedPhotos > 0) {
            getFrmPhotoSelectedPreview().setVisibility(View.VISIBLE);
        } else {
            getFrmPhotoSelectedPreview().setVisibility(View.GONE);
        }

        String selectedText;
        if (selection != null
                && selection.getSelection() != null) {
            selectedText = String.format(getString(R.string.txt____cdata__b__d__b__photo_selected__maximum__d____), numOfSelectedPhotos, maxSelection);
        } else {
            selectedText = String.format(getString(R.string.txt____cdata__b__d__b__photo_selected__maximum__d____), 0, maxSelection);
        }
        getTvPhotoSelected().setText(Html.fromHtml(selectedText));

        // BY_SINGLE enables Done only while min <= count <= max; for example min 1, max 5 and
        // count 0 gives disabled at alpha 0.3.
        if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE) {

            if (selection != null
                    && selection.getSelection() != null
                    && numOfSelectedPhotos >= minSelection
                    && numOfSelectedPhotos <= maxSelection) {
                getButtonDone().setEnabled(true);
                getButtonDone().setAlpha(1f);
            } else {
                getButtonDone().setEnabled(false);
                getButtonDone().setAlpha(0.3f);
            }

        } else {

            // Other modes check only the minimum, so with the default min of -1 Done is enabled
            // even with nothing selected.
            if (selection != null
                    && selection.getSelection() != null
                    && numOfSelectedPhotos >= minSelection) {
                getButtonDone().setEnabled(true);
                getButtonDone().setAlpha(1f);
            } else {
                getButtonDone().setEnabled(false);
                getButtonDone().setAlpha(0.3f);
            }

        }
    }

    /**
     * Selects the group's photos in order after the header, skipping those already selected or
     * already in the book. The check uses >= because it runs before the toggle. Example: max 10, 8
     * selected and 5 new photos adds 2, then the third sees size 10, shows the toast and stops.
     * Any exception, such as a row past the cursor's end, also stops the loop.
     */
    public void selectAllAction(int position, int groupCount, CheckBox checkBox) {
        Log.i(TAG, "selectAllAction: ");
        for (int i = 0; i < groupCount; i++) {
            try {
                GroupedCursor.CursorWrapper wrapper = currentCursor.get(position + 1 + i);
                MediaItemInfo info = null;
                if (wrapper instanceof MediaItemInfo) {
                    info = (MediaItemInfo) wrapper;
                }
                if (info != null) {
                    if (!selection.isSelected(info.getUnique()) && !presentedPhotoListInTheBook.contains(info.getUnique())) {
                        if (selection != null
                                && selection.getSelection() != null
                                && selection.getSelection().size() >= maxSelection) {
                            Log.i(TAG, "selectAllAction: exceeded maximum!");
                            ToastUtils.showToast(this, String.format(getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxSelection));
                            break;
                        } else {
                            selection.onClick(info.getUnique());
                            isNeedToScrollPhotoSelectedView = true;
                            photoSelectedAdapter.addPhoto(info.getUnique());
                            adapter.notifyDataSetChanged();
                            actionSelectedPhotos();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // A final refresh updates the header checkbox even when the loop added nothing.
        adapter.notifyDataSetChanged();
    }

    /**
     * Deselects the group's photos, but photos already in the book stay selected, so the header
     * may remain unchecked afterwards.
     */
    public void unSelectAllAction(int position, int groupCount, CheckBox checkBox) {
        Log.i(TAG, "unSelectAllAction: ");
        for (int i = 0; i < groupCount; i++) {
            try {
                GroupedCursor.CursorWrapper wrapper = currentCursor.get(position + 1 + i);
                MediaItemInfo info = null;
                if (wrapper instanceof MediaItemInfo) {
                    info = (MediaItemInfo) wrapper;
                }
                if (info != null) {
                    if (selection.isSelected(info.getUnique()) && !presentedPhotoListInTheBook.contains(info.getUnique())) {
                        selection.onClick(info.getUnique());
                        photoSelectedAdapter.removePhoto(info.getUnique());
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
     * Static setter for the class-wide group-tap flag.
     */
    public static void supportTapGroupSelection(boolean groupSelection) {
        Log.i(TAG, "supportTapGroupSelection: groupSelection: " + groupSelection);
        supportTapGroupSelection = groupSelection;
    }

    /**
     * A name containing "Selected photos" opens the selected-photos folder. Any other name becomes
     * the only filter: the folder list is hidden, the grid is rebuilt and the spinner is shown
     * until the first bind or data change hides it.
     */
    @Override
    public void OnFolderItemClick(View view, int position, boolean on, final String folderName) {
        Log.i(TAG, "OnFolderItemClick: folderName: " + folderName);
        selectedFolderArray.clear();


        if (folderName.contains("Selected photos")) {

            goToSelectedFolder();

        } else {

            selectedFolderArray.add(folderName);
            getRecyclerViewFolders().setVisibility(View.GONE);
            setCurrentGroup(currentGroup, selectedFolderArray);
            getLoadingProgress().setVisibility(View.VISIBLE);
        }

        try {
            UserDataAnalyticsUtils.logEvent("tap_folder", "name_of_folder", folderName);
            AppsFlyerUtils.trackEvent(this, "tap_folder", "name_of_folder", folderName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter delivers one filter string through a callback; the view changes are posted to
     * the main thread whatever thread delivers it.
     */
    private void goToSelectedFolder() {
        selectedFolderArray.clear();
        folderSelectionAdapter.getSelectedPhotos(this, new FolderSelectionAdapter.Callback() {
            @Override
            public void onComplete(String selectedPhotoList) {
                selectedFolderArray.add(selectedPhotoList);

                runOnUiThread(new Runnable() {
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


}
