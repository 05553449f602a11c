/*
 * Shows the device's media in a grid grouped by year, month or day and returns the picked items to
 * the caller. Intent extras set the grouping, the selection mode and the minimum and maximum
 * counts. setCurrentGroup schedules setRecycleView, which opens a GroupedCursor and builds the
 * adapter and its view holders over it. Taps on a cell go to the current Selection, which reports
 * the positions to redraw, and actionSelectedPhotos then refreshes the counter text and the Done
 * button. onFinish maps the selected positions back to media entries and puts their unique strings
 * into the result intent. The cursor, the Selection and the mode are shared fields that the toggle
 * button, the change observer and the view holders read and replace.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.TipsSlideFragmentGallery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.os.ThreadFactory;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lets the user pick media files, grouped by year, month or day.
 *
 * @see MediaPicker
 */
public class MediaPickerActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String KEY_GROUP_MODE = "group.mode";
    public static final String KEY_MAX_SELECTION = "max.selection";
    public static final String KEY_MIN_SELECTION = "min.selection";

    public static final String KEY_SELECTION_MODE = "selection.mode";

    public static final String KEY_SCROLL_TO_MEDIA = "max.scroll.to.media";

    public static final String SET_RECYCLE_VIEW = "SET_RECYCLE_VIEW";

    public static final String KEY_SHOW_GUIDE_GALLERY = "show_guide_gallery";

    /**
     * Holds cursor positions, not media ids, so it is tied to the current cursor's row order. It
     * is replaced whenever the selection mode is toggled.
     */
    private Selection selection;
    /**
     * Carries the selected positions from the old Selection instance into the new one during a
     * mode toggle.
     */
    private List<Integer> savedSelections = new ArrayList<>();
    private MediaPicker.SelectionMode selectionMode;

    private static final String TAG = MediaPickerActivity.class.getName();

    /**
     * Rows of this cursor mix group headers and media items. Adapter positions, Selection indexes
     * and cursor indexes all refer to these same rows.
     */
    private GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> currentCursor;
    private MenuItem year;
    private MenuItem month;
    private MenuItem day;

    private MediaPicker.Group currentGroup;
    private GroupedCursorRecyclerViewAdapter<GroupedCursor.CursorWrapper> adapter;

    private int maxSelection;
    private int minSelection;
    private RecyclerView recyclerView;

    private SharedPreferences preferences;

    private MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver;
    /**
     * Each view is held weakly and looked up again through its getter when the reference is
     * missing or has been cleared.
     */
    private WeakReference<TextView> txt_cancel;
    private WeakReference<TextView> txt_done;
    private WeakReference<TextView> txt_photo_selected;
    private WeakReference<ImageView> ivSelectionMode;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<ImageView> ivCloseTips;

    private ImageButton btnCloseGuide;
    private PagerAdapter mTipsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any getter below calls findViewById, or every lookup
        // returns null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_picker);

        getButtonCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getButtonDone().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view_media_picker);
        recyclerView.setHasFixedSize(true);

        // A missing extra falls back to MONTH grouping. An unknown name makes valueOf throw
        // IllegalArgumentException.
        String groupMode = getIntent().getStringExtra(KEY_GROUP_MODE);
        setCurrentGroup(groupMode == null ? MediaPicker.Group.MONTH : MediaPicker.Group.valueOf(groupMode));

        String selectionMode = getIntent().getStringExtra(KEY_SELECTION_MODE);
        // A missing extra falls back to RANGE selection. As with the group, an unknown name
        // throws.
        this.selectionMode = selectionMode == null ? MediaPicker.SelectionMode.RANGE : MediaPicker.SelectionMode.valueOf(selectionMode);

        this.selection = this.selectionMode.getSelectionInstance();

        // Both bounds default to -1 when the caller passes nothing.
        this.maxSelection = getIntent().getIntExtra(KEY_MAX_SELECTION, -1);
        this.minSelection = getIntent().getIntExtra(KEY_MIN_SELECTION, -1);

        String methodName = "onCreate: ";
        Log.i(TAG, methodName + "minSelection: " + this.minSelection + ", maxSelection: " + this.maxSelection);

        // The adapter and the tab dots are created only when the help icon is tapped, so the tips
        // overlay stays empty until then. The listener reads preferences only on a later tap, by
        // which time the assignment below has run.
        if (null != getButtonActionbarHelp())
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);
                    getFrmTipsPager().setVisibility(View.VISIBLE);
                    // Returning true consumes every touch on the overlay, so the grid underneath
                    // gets no taps while the tips are shown.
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
                            // Closing the tips stores false under KEY_SHOW_GUIDE_GALLERY.
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_GALLERY, false).apply();
                        }
                    });
                }
            });

        preferences = PreferenceManager.getDefaultSharedPreferences(MediaPickerActivity.this);

        // Both known modes refresh the counter and the Done button. Only RANGE shows the help
        // icon.
        if (this.selectionMode == MediaPicker.SelectionMode.BY_SINGLE) {
            actionSelectedPhotos();
            getButtonActionbarHelp().setVisibility(View.GONE);
        } else if (this.selectionMode == MediaPicker.SelectionMode.RANGE) {
            actionSelectedPhotos();
            getButtonActionbarHelp().setVisibility(View.VISIBLE);
        }


        if (this.maxSelection == 1) {
            getTextPhotoSelected().setVisibility(View.GONE);
        }

        // The default of -1 also falls here, so the mode toggle appears only when at least 5 items
        // are required.
        if (minSelection <= 4) {
            Log.i(TAG, methodName + "no need to show selection mode button when replace or add photos");
            getButtonSelectionMode().setVisibility(View.GONE);
        } else {
            getButtonSelectionMode().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle's selected state marks the mode: selected means BY_SINGLE,
                    // unselected means RANGE.
                    getButtonSelectionMode().setSelected(!getButtonSelectionMode().isSelected());

                    savedSelections.clear();
                    // The old Selection's positions are kept, and a fresh Selection of the other
                    // mode is built and given the same positions. Then every cell is rebound,
                    // because checkbox visibility and highlight colour differ between modes.
                    savedSelections = MediaPickerActivity.this.selection.getSelection();

                    if (getButtonSelectionMode().isSelected()) {
                        MediaPickerActivity.this.selectionMode = MediaPicker.SelectionMode.BY_SINGLE;
                        MediaPickerActivity.this.selection = MediaPickerActivity.this.selectionMode.getSelectionInstance();

                    } else {
                        MediaPickerActivity.this.selectionMode = MediaPicker.SelectionMode.RANGE;
                        MediaPickerActivity.this.selection = MediaPickerActivity.this.selectionMode.getSelectionInstance();
                    }

                    MediaPickerActivity.this.selection.setSelection(savedSelections);
                    adapter.notifyDataSetChanged();

                    actionSelectedPhotos();

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While the tips overlay is visible, Back closes it through the close button, which also
        // stores the preference, instead of leaving the picker.
        if (getFrmTipsPager().getVisibility() == View.VISIBLE) {
            getButtonCloseTips().performClick();
        } else {
            finish();
        }
    }

    private void setCurrentGroup(final MediaPicker.Group group) {
        // The group is recorded at once. The grid rebuild is handed to ThreadFactory.postDelayed
        // under the SET_RECYCLE_VIEW key, and the menu labels are updated straight after.
        MediaPickerActivity.this.currentGroup = group;

        ThreadFactory.postDelayed(SET_RECYCLE_VIEW, new Runnable() {
            @Override
            public void run() {
                setRecycleView(group);
            }
        }, 100);

        setGroupMenuItem(group);
    }


    /**
     * Each of year, month and day is restyled only when non-null, and only the one matching the
     * group gets the bold underlined label.
     */
    private void setGroupMenuItem(MediaPicker.Group group) {
        if (null != year) prepareMenuItem(year, "Year", MediaPicker.Group.YEAR.equals(group));
        if (null != month) prepareMenuItem(month, "Month", MediaPicker.Group.MONTH.equals(group));
        if (null != day) prepareMenuItem(day, "Day", MediaPicker.Group.DAY.equals(group));

    }

    private void setRecycleView(final MediaPicker.Group group) {

        // The observer is created before the cursor is opened, so the cursor gets this observer.
        // On a data change it reopens the cursor on the UI thread and hands it to the existing
        // adapter.
        onChangeObserver = new MediaPickerDatabaseHelper.OnChangeObserver() {
            @Override
            public void onChange() {
                MediaPickerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentCursor(group);
                        if (adapter != null)
                            adapter.setGroupedCursor(currentCursor);
                    }
                });
            }
        };

        setCurrentCursor(group);


        // The column count comes from the group, and each cell below is sized from it.
        adapter = new GroupedCursorRecyclerViewAdapter<GroupedCursor.CursorWrapper>(
                currentCursor,
                group.getNumberOfColumns()) {
            @Override
            public ViewHolder onCreateGroupViewHolder(ViewGroup prent) {

                final TextView textView = new TextView(prent.getContext());
                // Group header rows are plain white text views built in code rather than inflated
                // from a layout.
                textView.setPadding(30, 20, 20, 20);
                textView.setTextSize(14);
                textView.setTextColor(Color.WHITE);
                return new ViewHolder<GroupedCursor.GroupInfo>(textView) {
                    @Override
                    public void onBindViewHolder(GroupedCursor.GroupInfo item, int index) {
                        super.onBindViewHolder(item, index);

                        // For MONTH grouping the stored group name is parsed with the database
                        // month format and shown in the UI month format. If parsing fails, the raw
                        // name is shown instead.
                        if (group.equals(MediaPicker.Group.MONTH)) {
                            try {
                                Date date = MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.parse(item.getGroupName());

                                textView.setText(MediaPicker.UI_SIMPLE_DATE_FORMAT_MONTH.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                textView.setText(item.getGroupName());
                            }
                        } else textView.setText(item.getGroupName());

                    }
                };
            }

            @Override
            public GroupedCursorRecyclerViewAdapter.ViewHolder onCreateItemViewHolder(ViewGroup parent) {

                final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
                // Cells are square, with width and height both equal to the screen width divided
                // by the column count, so 1080 px with 4 columns gives 270 by 270 px cells.
                inflate.getLayoutParams().height = MediaPickerActivity.this.getResources().getDisplayMetrics().widthPixels / group.getNumberOfColumns();
                inflate.getLayoutParams().width = MediaPickerActivity.this.getResources().getDisplayMetrics().widthPixels / group.getNumberOfColumns();

                final ImageView ivPhoto = (ImageView) inflate.findViewById(R.id.ivPhoto);
                final ImageView ivCheckbox = (ImageView) inflate.findViewById(R.id.ivCheckbox);

                return new GroupedCursorRecyclerViewAdapter.ViewHolder<MediaItemInfo>(inflate) {
                    @Override
                    public void onBindViewHolder(final MediaItemInfo item, final int index) {
                        super.onBindViewHolder(item, index);
                        ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // In RANGE mode the checkbox is hidden, and a selected cell is dimmed to
                        // alpha 150 on a cyan background.
                        if (MediaPickerActivity.this.selectionMode == MediaPicker.SelectionMode.RANGE) {
                            ivCheckbox.setVisibility(View.GONE);
                            if (MediaPickerActivity.this.selection.isSelected(index)) {
                                ivPhoto.setImageAlpha(150);
                                super.itemView.setBackgroundColor(Color.CYAN);
                            } else {
                                ivPhoto.setImageAlpha(255);
                                super.itemView.setBackground(null);
                            }
                        } else {
                            // In BY_SINGLE mode the cell is first reset, because recycled holders
                            // may carry an earlier state. The checkbox is then shown, and a
                            // selected cell is dimmed on a white background.
                            ivPhoto.setImageAlpha(255);
                            super.itemView.setBackground(null);
                            ivCheckbox.setVisibility(View.VISIBLE);

                            if (MediaPickerActivity.this.selection.isSelected(index)) {
                                ivPhoto.setImageAlpha(150);
                                super.itemView.setBackgroundColor(Color.WHITE);
                            } else {
                                ivPhoto.setImageAlpha(255);
                                super.itemView.setBackground(null);
                            }

                            ivCheckbox.setSelected(MediaPickerActivity.this.selection.isSelected(index));
                        }


                        ImageViewUtils.setThumbImage(ivPhoto, item.getUnique(), item.getOrientation());
                        // A checkbox tap is forwarded to the photo, so both targets run the same
                        // selection logic.
                        ivCheckbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivPhoto.performClick();
                            }
                        });
                        ivPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // In BY_SINGLE mode a tap on an unselected cell is refused with a
                                // toast once the selection already holds maxSelection items. Taps
                                // on selected cells still go through, so items can be deselected
                                // at the limit.
                                if (null != MediaPickerActivity.this.selectionMode && MediaPickerActivity.this.selectionMode == MediaPicker.SelectionMode.BY_SINGLE &&
                                        null != MediaPickerActivity.this.selection && MediaPickerActivity.this.selection.getSelection() != null && MediaPickerActivity.this.selection.getSelection().size() >= MediaPickerActivity.this.maxSelection &&
                                        !MediaPickerActivity.this.selection.isSelected(index)) {

                                    ivCheckbox.setSelected(false);
                                    ToastUtils.showToast(MediaPickerActivity.this, String.format(getString(R.string.txt_exceeded_the_maximum_of__d_photos_), MediaPickerActivity.this.maxSelection));
                                } else {

                                    // The Selection decides what changed and returns the positions
                                    // to redraw.
                                    List<int[]> changes = MediaPickerActivity.this.selection.onClick(index);
                                    for (int[] pos : changes) {
                                        // A two-element entry is a start position and an item
                                        // count for notifyItemRangeChanged. A one-element entry is
                                        // a single position. Entries of any other length are
                                        // ignored.
                                        switch (pos.length) {
                                            case 2:
                                                adapter.notifyItemRangeChanged(pos[0], pos[1]);
                                                actionSelectedPhotos();
                                                break;
                                            case 1:
                                                adapter.notifyItemChanged(pos[0]);
                                                actionSelectedPhotos();
                                                break;
                                        }
                                    }
                                }
                            }
                        });


                    }
                };
            }
        };

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The adapter supplies its own layout manager, which matches the column count it
                // was built with.
                recyclerView.setLayoutManager(adapter.createLayoutManager(MediaPickerActivity.this));
                recyclerView.setAdapter(adapter);

                // When the caller names a media item, the grid scrolls to its row once the adapter
                // is attached.
                final String toMedia = getIntent().getStringExtra(KEY_SCROLL_TO_MEDIA);

                if (toMedia != null) MediaPickerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A linear scan skips header rows and compares each item's unique string
                        // with the extra. The first match wins, and its index is used directly as
                        // the adapter position because headers are counted in it.
                        for (int i = 0; i < currentCursor.getCount(); i++) {
                            if (!currentCursor.isGroup(i)) {
                                GroupedCursor.ItemInfo mii = (GroupedCursor.ItemInfo) currentCursor.get(i);

                                Log.d(TAG, "run: " + mii.getUnique());

                                if (toMedia.equals(mii.getUnique())) {
                                    final int finalI = i;
                                    MediaPickerActivity.this.runOnUiThread(new Runnable() {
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
        });
    }

    private void setCurrentCursor(MediaPicker.Group group) {
        // The previous cursor is closed before the new one replaces it, so each group change or
        // data change holds only one cursor open.
        if (currentCursor != null) currentCursor.close();
        currentCursor = MediaPicker.INSTANCE.getCursor(this, group, onChangeObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs on every resume, not only the first.
        MediaPicker.INSTANCE.syncWithMediaStore(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last cursor is closed and the change observer is taken off the shared helper.
        if (currentCursor != null) currentCursor.close();
        MediaPicker.INSTANCE.getDataSource(this).setOnChangeObserver(null);
    }

    /**
     * The activity itself is the click listener, so taps on the label reach onClick below.
     */
    public MenuItem prepareMenuItem(MenuItem menuItem, String text, boolean selected) {
        return prepareMenuItem(menuItem, text, selected, this);
    }


    public static MenuItem prepareMenuItem(MenuItem menuItem, String text, boolean selected, View.OnClickListener onClickListener) {
        // Every item is marked checked whatever the value of selected; only the text styling shows
        // which group is active.
        menuItem.setChecked(true);
        SpannableString spannableString = new SpannableString(text);
        if (selected) {
            // Bold and underline span the whole label text.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
            spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        }
        // The item's action view must be a TextView, or this cast throws ClassCastException.
        TextView view = (TextView) menuItem.getActionView();
        view.setPadding(10, 0, 10, 0);
        view.setText(spannableString);
        view.setOnClickListener(onClickListener);
        return menuItem;
    }

    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);

            TipsSlideFragmentGallery f = new TipsSlideFragmentGallery();
            f.setPageNumber(position);
            return f;
        }

        @Override
        public int getCount() {
            // The tips pager always has exactly one page, so getItem is only asked for position 0.
            return 1;
        }
    }

    private void onFinish() {

        // The result extras are written onto the intent that started this activity, and that
        // intent is returned.
        final Intent intent = getIntent();
        final List<String> strings = new ArrayList<>();

        // Selected positions are mapped back to cursor rows, and header rows are dropped by the
        // instanceof check, so only media items' unique strings go into the result.
        List<Integer> indexes = MediaPickerActivity.this.selection.getSelection();
        if (indexes != null && !indexes.isEmpty()) {
            for (Integer idx : indexes) {
                GroupedCursor.CursorWrapper mItem = currentCursor.get(idx);
                if (mItem instanceof MediaItemInfo) {
                    MediaItemInfo itemInfo = (MediaItemInfo) mItem;
                    strings.add(itemInfo.getUnique());
                }
            }

            // The caller reads the picked items from the string array under "selection.path.list".
            intent.putExtra("selection.path.list", strings.toArray(new String[0]));

            // With an empty selection no result is set, so the caller gets the activity's default
            // cancelled result.
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        // Taps on ids other than the three menu labels are ignored.
        switch (v.getId()) {
            case R.id.menu_year:
                setCurrentGroup(MediaPicker.Group.YEAR);
                break;
            case R.id.menu_month:
                setCurrentGroup(MediaPicker.Group.MONTH);
                break;
            case R.id.menu_day:
                setCurrentGroup(MediaPicker.Group.DAY);
                break;
        }
    }

    public TextView getButtonCancel() {
        // A view that is not in the layout leaves findViewById returning null, so this getter and
        // the others below may return null.
        if (txt_cancel == null || txt_cancel.get() == null)
            this.txt_cancel = new WeakReference<>((TextView) findViewById(R.id.txt_cancel));
        return this.txt_cancel.get();
    }

    public TextView getButtonDone() {
        if (txt_done == null || txt_done.get() == null)
            this.txt_done = new WeakReference<>((TextView) findViewById(R.id.txt_done));
        return this.txt_done.get();
    }

    public TextView getTextPhotoSelected() {
        if (txt_photo_selected == null || txt_photo_selected.get() == null)
            this.txt_photo_selected = new WeakReference<>((TextView) findViewById(R.id.txt_photo_selected));
        return this.txt_photo_selected.get();
    }

    public ImageView getButtonSelectionMode() {
        if (ivSelectionMode == null || ivSelectionMode.get() == null)
            this.ivSelectionMode = new WeakReference<>((ImageView) findViewById(R.id.ivSelectionMode));
        return this.ivSelectionMode.get();
    }

    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp == null || ivActionbarHelp.get() == null)
            this.ivActionbarHelp = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarHelp));
        return this.ivActionbarHelp.get();
    }

    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() == null)
            this.frmTipsPager = new WeakReference<>((RelativeLayout) findViewById(R.id.frmTipsPager));
        return this.frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() == null)
            this.tipsPager = new WeakReference<>((ViewPager) findViewById(R.id.tipsPager));
        return this.tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null)
            this.tabDots = new WeakReference<>((TabLayout) findViewById(R.id.tabDots));
        return this.tabDots.get();
    }

    public ImageView getButtonCloseTips() {
        if (ivCloseTips == null || ivCloseTips.get() == null)
            this.ivCloseTips = new WeakReference<>((ImageView) findViewById(R.id.ivCloseTips));
        return this.ivCloseTips.get();
    }

    private void actionSelectedPhotos() {
        List<Integer> indexes;

        // Get selected photos
        int numOfSelectedPhotos = 0;


        Log.i(TAG, "actionSelectedPhotos: ");

        // Only positions that resolve to media items are counted, so any selected header rows do
        // not raise the count.
        indexes = MediaPickerActivity.this.selection.getSelection();
        if (indexes != null && !indexes.isEmpty()) {
            for (Integer idx : indexes) {
                GroupedCursor.CursorWrapper cur = currentCursor.get(idx);
                if (cur instanceof MediaItemInfo) numOfSelectedPhotos++;
            }
        }

        // The counter line is hidden while nothing is selected.
        if (numOfSelectedPhotos > 0) getTextPhotoSelected().setVisibility(View.VISIBLE);
        else getTextPhotoSelected().setVisibility(View.GONE);

        Log.i(TAG, "actionSelectedPhotos: numOfSelectedPhotos: " + numOfSelectedPhotos +
                ", minSelection: " + minSelection + ", maxSelection: " + maxSelection);

        if (null != MediaPickerActivity.this.selection && null != MediaPickerActivity.this.selection.getSelection()) {
            String text = getString(R.string.txt_selected_photos__) + " " + numOfSelectedPhotos;

            // A count below the minimum shows the text with the minimum. Otherwise, in BY_SINGLE
            // mode a count at or above the maximum shows the text with the maximum. Any other case
            // shows the plain label with the count, so min 5 with 3 selected shows the minimum
            // text.
            if (numOfSelectedPhotos < minSelection) {
                text = String.format(getString(R.string.txt_selected_photos___d__min___d_), numOfSelectedPhotos, minSelection);
            } else if (numOfSelectedPhotos >= maxSelection && selectionMode == MediaPicker.SelectionMode.BY_SINGLE) {

                text = String.format(getString(R.string.txt_selected_photos___d__max___d_), numOfSelectedPhotos, maxSelection);
            }
            getTextPhotoSelected().setText(text);
        } else {
            String text = String.format(getString(R.string.txt_selected_photos___d__min___d_), 0, minSelection);
            getTextPhotoSelected().setText(text);
        }

        // In BY_SINGLE mode, Done is enabled only for a count within min and max inclusive, so min
        // 5, max 10 and 7 selected enables it, and a disabled button is dimmed to alpha 0.3.
        if (selectionMode == MediaPicker.SelectionMode.BY_SINGLE) { // select by single on each photo
            if (null != MediaPickerActivity.this.selection && null != MediaPickerActivity.this.selection.getSelection() &&
                    numOfSelectedPhotos >= minSelection && numOfSelectedPhotos <= maxSelection) {
                getButtonDone().setEnabled(true);
                getButtonDone().setAlpha(1f);
            } else {
                getButtonDone().setEnabled(false);
                getButtonDone().setAlpha(0.3f);
            }

        } else { // select by range


            // In RANGE mode only the minimum applies, so min 5 with 12 selected enables Done.
            if (null != MediaPickerActivity.this.selection && null != MediaPickerActivity.this.selection.getSelection() &&
                    numOfSelectedPhotos >= minSelection) {
                getButtonDone().setEnabled(true);
                getButtonDone().setAlpha(1f);
            } else {
                getButtonDone().setEnabled(false);
                getButtonDone().setAlpha(0.3f);
            }

        }

    }
}
