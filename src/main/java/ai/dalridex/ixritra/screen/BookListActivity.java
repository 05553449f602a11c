/*
 * Shows the user's saved photo books in two two-column grids, one for books still in progress and
 * one for books that already have an order, switched by a radio group. Each onResume runs startUI,
 * which wires the action-bar buttons and posts a task that reads all orders, collects their book
 * ids and hands that list to two BookListAdapter instances whose observers hide the spinner and
 * toggle the empty placeholders. Adapter callbacks send book taps to the UI engine and the edit
 * screen, favourite and cart taps to the engine, and delete taps through an in-layout confirmation
 * overlay. Views are reached through lazy getters that cache WeakReferences. The checked tab is
 * kept in isSelectedOrdered so the rebuilt UI checks the same tab again.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.database.OrderDatabaseHelper;
import ai.dalridex.ixritra.database.OrderEntity;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles all ongoing and ordered books
 */
public class BookListActivity extends AppCompatActivity
        implements BookListAdapter.OnItemClickListener,
                   BookListAdapter.OnItemLongClickListener {
    private static final String TAG = "BookListActivity";

    /**
     * Preference key set to false in the default shared preferences when the user closes the tips
     * overlay; nothing in this class reads it back.
     */
    public static final String KEY_SHOW_GUIDE_SAVED_BOOKS = "show_guide_saved_books";
    /**
     * View caches, each filled lazily by its matching getter; a cleared reference makes the getter
     * run findViewById again, so these fields never keep a view alive on their own.
     */
    private WeakReference<ImageView> ivActionbarBack;
    private WeakReference<TextView> tvActionbarCancel;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<RecyclerView> rvBooks;
    private WeakReference<RecyclerView> rvOrders;
    private WeakReference<ConstraintLayout> frmEmptyOnGoing;
    private WeakReference<ConstraintLayout> frmEmptyOrdered;
    private WeakReference<ProgressBar> loadingProgress;
    private WeakReference<RadioGroup> rgButtons;
    private WeakReference<RadioButton> rbOngoing;
    private WeakReference<RadioButton> rbOrdered;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    private WeakReference<RelativeLayout> frmNoticeDialog;
    private WeakReference<TextView> tvNoticeDialogCancel;
    private WeakReference<TextView> tvNoticeDialogDelete;

    /**
     * Adapters for the two grids, created inside the task posted by startUI; they stay null until
     * that task has run, which is why onResume and the tab listener check them before use.
     */
    private BookListAdapter bookListOnGoing;
    private BookListAdapter bookListOrdered;
    /**
     * Observers registered on the adapters in the posted task and unregistered in onDestroy; each
     * field holds only the most recently created observer.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserverOnGoing;
    private RecyclerView.AdapterDataObserver adapterDataObserverOrdered;
    /**
     * Rebuilt on every help-button tap and set on the tips pager.
     */
    private PagerAdapter mTipsPagerAdapter;
    /**
     * True while the ordered tab is checked; written by the radio group listener and read by
     * startUI, so returning to this screen checks the same tab again. It lives only in memory and
     * is not put in the saved-instance bundle.
     */
    private boolean isSelectedOrdered;
    /**
     * Assigned at the start of startUI, before the help button's listener is attached, so the
     * close-tips handler always finds it set.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the layout; listeners and adapters are attached later in onResume through
        // startUI, so they are rebuilt every time the screen comes back to the foreground.
        setContentView(R.layout.activity_book_list);
    }

    @Override
    public void onBackPressed() {
        // Back just finishes this activity; the action-bar back and cancel buttons both route here
        // as well.
        finish();
    }

    @Override
    public void onBookItemClick(View view, int position, String bookId) {
        Log.i(TAG, "onAlbumItemClick: position: " + position + ", bookId: " + bookId);
        // The lookup can return null for an unknown id, in which case the method only logs at the
        // end.
        CollectionMediaDescriptorDatabase.IxriTra collection =
                CollectionMediaDescriptorDatabase.PhotoBooks.query(
                BookListActivity.this,
                bookId);

        // An already ordered book is edited as a copy
        List<OrderEntity> orders = OrderDatabaseHelper.getAllOrders(this);
        // The first order whose IxriTra id matches the book stops the loop and swaps in the
        // editor's copy; with no orders or no match the original book is kept, and a null book
        // skips the comparison for every order.
        for (OrderEntity order : orders) {
            if (collection != null && order.getIxriTraId().equals(collection.getIxriTraId())) {
                Log.d(TAG, "onBookItemClick: ++ ");
                collection = collection.editor().copy(this);
                break;
            }
        }

        if (collection != null) {
            // The engine holds the book as its current one before BookEditActivity starts, because
            // the intent carries only the hide_book_category flag and no book id.
            IxriTraUiEngine.getInstance().setIxriTra(collection);
            Log.i(TAG, "onAlbumItemClick: collection.getCurrentStatus(): " + collection.getCurrentStatus());
            Intent intent = new Intent(this, BookEditActivity.class);
            intent.putExtra("hide_book_category", true);
            startActivity(intent);

            // These analytics events are sent only when the edit screen was actually started.
            UserDataAnalyticsUtils.logEvent("tap_open_book");
            //Appflyers
            AppsFlyerUtils.trackEvent(BookListActivity.this, "tap_open_book");
        } else {
            Log.i(TAG, "onAlbumItemClick: collection is null!");
        }
    }

    @Override
    public void onBookLongItemClick(View view, int position, String bookId) {
        // Long presses are only logged and change nothing.
        Log.i(TAG, "onBookLongItemClick: position: " + position + ", bookId: " + bookId);
    }

    @Override
    public void onBookFavoriteClick(View view, int position, String bookId) {
        Log.i(TAG, "onBookFavoriteClick: position: " + position + ", bookId: " + bookId);
        // The view's selected state is flipped first and the new state is what the engine
        // receives; for example an unselected heart becomes selected and updateFavourite gets
        // true. The book is looked up by id and passed as returned.
        view.setSelected(!view.isSelected());
        CollectionMediaDescriptorDatabase.IxriTra collection = CollectionMediaDescriptorDatabase.PhotoBooks.query(
                BookListActivity.this,
                bookId);
        IxriTraUiEngine.getInstance().updateFavourite(BookListActivity.this, collection, view.isSelected());
    }

    @Override
    public void onBookCartClick(View view, int position, String bookId) {
        Log.i(TAG, "onBookCartClick: position: " + position + ", bookId: " + bookId);
        BookListActivity bookListActivity = BookListActivity.this;
        // Resolves the book, then its source collection with the flag true, and makes that
        // collection current in the engine with false; no screen is opened here, only engine state
        // changes. An unknown book id ends the method after a log.
        CollectionMediaDescriptorDatabase.IxriTra ixriTra =
                CollectionMediaDescriptorDatabase.PhotoBooks.query(bookListActivity,
                                                                   bookId);
        if (ixriTra == null) {
            Log.i(TAG, "onBookCartClick: ixriTra is null!");
            return;
        }
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection =
                CollectionMediaDescriptorDatabase.Collections.query(bookListActivity,
                                                                    ixriTra.getSourceCollectionId(), true);

        IxriTraUiEngine.getInstance().setCurrentCollection(bookListActivity,
                                                             collection, false);

        // Both branches only log; the engine call above has already run either way.
        if (ixriTra != null && collection != null) {
            Log.i(TAG, "onAlbumItemClick: ixriTra.getCurrentStatus(): " + ixriTra.getCurrentStatus());
        } else {
            Log.i(TAG, "onAlbumItemClick: collection is null!");
        }
    }

    @Override
    public void onBookDeleteClick(View view, int position, final String bookId) {
        Log.i(TAG, "onBookDeleteClick: position: " + position + ", bookId: " + bookId);

        // Posting to the back button's message queue runs the overlay setup on the main thread
        // after the current click handling returns.
        getButtonBack().post(new Runnable() {
            @Override
            public void run() {
                getFrmNoticeDialog().setVisibility(View.VISIBLE);
                // Returning true consumes every touch on the overlay, so taps cannot reach the
                // grids underneath while the confirmation is shown.
                getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // Cancel only hides the overlay; the book is left as it is.
                getTvNoticeDialogCancel().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFrmNoticeDialog().setVisibility(View.GONE);
                    }
                });
                // Both buttons get fresh listeners on each delete tap, and each listener captures
                // this call's bookId, so a later delete tap replaces the earlier target. Delete
                // hides the overlay, asks the engine to delete the book with the flag true, then
                // logs analytics.
                getTvNoticeDialogDelete().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFrmNoticeDialog().setVisibility(View.GONE);
                        IxriTraUiEngine.getInstance().deleteIxriTra(BookListActivity.this, bookId, true);
                        UserDataAnalyticsUtils.logEvent("tap_delete_book");
                        AppsFlyerUtils.trackEvent(BookListActivity.this, "tap_delete_book");
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so listeners, adapters and observers are created again each time
        // the screen returns to the foreground.
        startUI();

        // startUI has only posted its adapter task at this point, and that task runs after
        // onResume returns on the same main thread, so this validation runs before the new
        // adapters read their data.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(BookListActivity.this);

        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passes the launch activity's class name and the app's permission list to the engine.
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        // Refreshes the adapters left from an earlier resume; on the first resume both are still
        // null because startUI's posted task has not run yet.
        if (bookListOnGoing != null) bookListOnGoing.notifyDataSetChanged();
        if (bookListOrdered != null) bookListOrdered.notifyDataSetChanged();

        // Records the screen name and a resume event on every return to this screen.
        UserDataAnalyticsUtils.setScreenName(this, "BookListActivity", "screen_saved_books");
        UserDataAnalyticsUtils.logEvent("resume_screen_saved_books");
        //Appflyers
        AppsFlyerUtils.trackEvent(this, "resume_screen_saved_books");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each unregister sits in its own try block so a failure on the first adapter still lets
        // the second one be processed.
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        try {
            if (bookListOnGoing != null && adapterDataObserverOnGoing != null)
                bookListOnGoing.unregisterAdapterDataObserver(adapterDataObserverOnGoing);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (bookListOrdered != null && adapterDataObserverOrdered != null)
                bookListOrdered.unregisterAdapterDataObserver(adapterDataObserverOrdered);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Every getter below follows this pattern: return the cached view, or look it up again when
     * the reference is missing or cleared; the result is null when the id is absent from the
     * layout.
     */
    public ImageView getButtonBack() {
        if (ivActionbarBack == null || ivActionbarBack.get() == null) {
            ivActionbarBack = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarBack));
        }
        return ivActionbarBack.get();
    }

    /**
     * startUI checks this getter's result for null before wiring the help button.
     */
    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp == null || ivActionbarHelp.get() == null) {
            ivActionbarHelp = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarHelp));
        }
        return ivActionbarHelp.get();
    }

    public TextView getButtonCancel() {
        if (tvActionbarCancel == null || tvActionbarCancel.get() == null) {
            tvActionbarCancel = new WeakReference<>((TextView) findViewById(R.id.tvActionbarCancel));
        }
        return tvActionbarCancel.get();
    }

    public RecyclerView getRecyclerViewOnGoing() {
        if (rvBooks == null || rvBooks.get() == null) {
            rvBooks = new WeakReference<>((RecyclerView) findViewById(R.id.rvBooks));
        }
        return rvBooks.get();
    }

    public RecyclerView getRecyclerViewOrdered() {
        if (rvOrders == null || rvOrders.get() == null) {
            rvOrders = new WeakReference<>((RecyclerView) findViewById(R.id.rvOrders));
        }
        return rvOrders.get();
    }

    public ConstraintLayout getFrmEmptyOnGoing() {
        if (frmEmptyOnGoing == null || frmEmptyOnGoing.get() == null) {
            frmEmptyOnGoing = new WeakReference<>((ConstraintLayout) findViewById(R.id.frmEmptyOnGoing));
        }
        return frmEmptyOnGoing.get();
    }

    public ConstraintLayout getFrmEmptyOrdered() {
        if (frmEmptyOrdered == null || frmEmptyOrdered.get() == null) {
            frmEmptyOrdered = new WeakReference<>((ConstraintLayout) findViewById(R.id.frmEmptyOrdered));
        }
        return frmEmptyOrdered.get();
    }

    public ProgressBar getLoadingProgress() {
        if (loadingProgress == null || loadingProgress.get() == null) {
            loadingProgress = new WeakReference<>((ProgressBar) findViewById(R.id.loadingProgress));
        }
        return loadingProgress.get();
    }

    public RadioGroup getRadioGruopButton() {
        if (rgButtons == null || rgButtons.get() == null) {
            rgButtons = new WeakReference<>((RadioGroup) findViewById(R.id.rgButtons));
        }
        return rgButtons.get();
    }

    public RadioButton getRadioButtonOngoing() {
        if (rbOngoing == null || rbOngoing.get() == null) {
            rbOngoing = new WeakReference<>((RadioButton) findViewById(R.id.rbOngoing));
        }
        return rbOngoing.get();
    }

    public RadioButton getRadioButtonOrdered() {
        if (rbOrdered == null || rbOrdered.get() == null) {
            rbOrdered = new WeakReference<>((RadioButton) findViewById(R.id.rbOrdered));
        }
        return rbOrdered.get();
    }

    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() == null) {
            frmTipsPager = new WeakReference<>((RelativeLayout) findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() == null) {
            tipsPager = new WeakReference<>((ViewPager) findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            tabDots = new WeakReference<>((TabLayout) findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }

    public TextView getButtonCloseTips() {
        if (tvCloseTips == null || tvCloseTips.get() == null) {
            tvCloseTips = new WeakReference<>((TextView) findViewById(R.id.tvCloseTips));
        }
        return tvCloseTips.get();
    }

    /**
     * Overlay used by the delete confirmation; its two buttons are returned by the next two
     * getters.
     */
    public RelativeLayout getFrmNoticeDialog() {
        if (frmNoticeDialog == null || frmNoticeDialog.get() == null) {
            frmNoticeDialog = new WeakReference<>((RelativeLayout) findViewById(R.id.frmNoticeDialog));
        }
        return frmNoticeDialog.get();
    }

    public TextView getTvNoticeDialogCancel() {
        if (tvNoticeDialogCancel == null || tvNoticeDialogCancel.get() == null) {
            tvNoticeDialogCancel = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogCancel));
        }
        return tvNoticeDialogCancel.get();
    }

    public TextView getTvNoticeDialogDelete() {
        if (tvNoticeDialogDelete == null || tvNoticeDialogDelete.get() == null) {
            tvNoticeDialogDelete = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogDelete));
        }
        return tvNoticeDialogDelete.get();
    }

    /**
     * Wires back and cancel, posts the adapter setup, restores the checked tab, attaches the tab
     * listener and finally wires the help button, in that order.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");
        preferences = PreferenceManager.getDefaultSharedPreferences(BookListActivity.this);
        // Both action-bar back and cancel call onBackPressed, which finishes the activity.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getButtonCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Posted, so it runs after onResume finishes; it reads every order, builds the ordered-id
        // list and creates both adapters from the same list, the last constructor argument being
        // true for the in-progress grid and false for the ordered grid.
        getButtonBack().post(new Runnable() {
            @Override
            public void run() {
                List<OrderEntity> list = OrderDatabaseHelper.getAllOrders(BookListActivity.this);
                ArrayList<String> bookIdOrdered = new ArrayList<>();

                // A null order list leaves bookIdOrdered empty, so both adapters receive an empty
                // list.
                if (list != null) {
                    Log.i(TAG, "run: allOrders.size: " + list.size());
                } else {
                    Log.i(TAG, "run: allOrders is null!");
                }

                if (list != null) {
                    // One id is added per order, so two orders for the same book put that id in
                    // the list twice.
                    for (OrderEntity orderEntity : list) {
                        Log.i(TAG, "run: orderEntity.getIxriTraId(): " + orderEntity.getIxriTraId());
                        bookIdOrdered.add(orderEntity.getIxriTraId());
                    }
                }

                bookListOnGoing = new BookListAdapter(
                        BookListActivity.this,
                        true,
                        bookIdOrdered,
                        true
                );
                // Two-column grid with nested scrolling disabled; the same settings are applied to
                // the ordered grid below.
                getRecyclerViewOnGoing().setHasFixedSize(true);
                getRecyclerViewOnGoing().setNestedScrollingEnabled(false);
                getRecyclerViewOnGoing().setLayoutManager(new GridLayoutManager(BookListActivity.this, 2));
                getRecyclerViewOnGoing().setAdapter(bookListOnGoing);
                bookListOnGoing.setOnItemClickListener(BookListActivity.this);
                // On each full data change this hides the loading spinner and, only while the
                // in-progress tab is checked, shows the empty placeholder when the adapter has no
                // items; for example 0 items with that tab checked makes the placeholder visible,
                // while 3 items hide it.
                adapterDataObserverOnGoing = new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();

                        Log.d(TAG, "onChanged: OnGoing getItemCount: " + bookListOnGoing.getItemCount());

                        getLoadingProgress().setVisibility(View.GONE);
                        if (getRadioButtonOngoing().isChecked()) {
                            if (bookListOnGoing.getItemCount() > 0) {
                                getFrmEmptyOnGoing().setVisibility(View.GONE);
                            } else {
                                getFrmEmptyOnGoing().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                bookListOnGoing.registerAdapterDataObserver(adapterDataObserverOnGoing);

                bookListOrdered = new BookListAdapter(
                        BookListActivity.this,
                        true,
                        bookIdOrdered,
                        false
                );
                getRecyclerViewOrdered().setHasFixedSize(true);
                getRecyclerViewOrdered().setNestedScrollingEnabled(false);
                getRecyclerViewOrdered().setLayoutManager(new GridLayoutManager(BookListActivity.this, 2));
                getRecyclerViewOrdered().setAdapter(bookListOrdered);
                bookListOrdered.setOnItemClickListener(BookListActivity.this);
                // Mirror of the in-progress observer: hides the spinner and updates the ordered
                // placeholder only while the ordered tab is checked, so a change in the hidden
                // grid never touches the visible tab.
                adapterDataObserverOrdered = new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();

                        Log.d(TAG, "onChanged: Ordered getItemCount: " + bookListOrdered.getItemCount());

                        getLoadingProgress().setVisibility(View.GONE);
                        if (getRadioButtonOrdered().isChecked()) {
                            if (bookListOrdered.getItemCount() > 0) {
                                getFrmEmptyOrdered().setVisibility(View.GONE);
                            } else {
                                getFrmEmptyOrdered().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                };
                bookListOrdered.registerAdapterDataObserver(adapterDataObserverOrdered);
            }
        });

        // The tab is restored before this run's listener is attached; on the first run no listener
        // exists yet, so this check alone changes no grid visibility.
        if (isSelectedOrdered) {
            getRadioButtonOrdered().setChecked(true);
        } else {
            getRadioButtonOngoing().setChecked(true);
        }
        getRadioGruopButton().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current checked id rather than the checkedId argument. Each
                // case shows one grid, hides the other grid and its placeholder, and shows its own
                // placeholder when its adapter is still null or empty.
                switch (getRadioGruopButton().getCheckedRadioButtonId()) {
                    case R.id.rbOngoing:
                        isSelectedOrdered = false;
                        getRecyclerViewOnGoing().setVisibility(View.VISIBLE);
                        getRecyclerViewOrdered().setVisibility(View.GONE);
                        getFrmEmptyOrdered().setVisibility(View.GONE);
                        if (bookListOnGoing != null && bookListOnGoing.getItemCount() > 0) {
                            getFrmEmptyOnGoing().setVisibility(View.GONE);
                        } else {
                            getFrmEmptyOnGoing().setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.rbOrdered:
                        isSelectedOrdered = true;
                        getRecyclerViewOnGoing().setVisibility(View.GONE);
                        getRecyclerViewOrdered().setVisibility(View.VISIBLE);
                        getFrmEmptyOnGoing().setVisibility(View.GONE);
                        if (bookListOrdered != null && bookListOrdered.getItemCount() > 0) {
                            getFrmEmptyOrdered().setVisibility(View.GONE);
                        } else {
                            getFrmEmptyOrdered().setVisibility(View.VISIBLE);
                        }

                        // Only switching to the ordered tab sends analytics events.
                        UserDataAnalyticsUtils.logEvent("tap_ordered_tab");
                        //Appflyers
                        AppsFlyerUtils.trackEvent(BookListActivity.this, "tap_ordered_tab");
                        break;
                }
            }

        });

        // The help button is optional here, so the tips overlay is wired only when the layout
        // provides it.
        if (getButtonActionbarHelp() != null) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new adapter is built on each tap and the dot tabs are bound to the pager,
                    // so reopening the tips starts from a fresh page set.
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);

                    getFrmTipsPager().setVisibility(View.VISIBLE);
                    // While the tips overlay is visible it consumes all touches; the close button
                    // removes this listener, hides the overlay and stores false under the guide
                    // key.
                    getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmTipsPager().setOnTouchListener(null);
                            getFrmTipsPager().setVisibility(View.GONE);
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_SAVED_BOOKS, false).apply();
                        }
                    });
                }
            });
        }
    }

    /**
     * Pager adapter for the tips overlay; every page is a new TipsSlideFragmentSavedBooks that is
     * told its position as its page number.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentSavedBooks tipsSlideFragment = new TipsSlideFragmentSavedBooks();
            tipsSlideFragment.setPageNumber(position);
            return tipsSlideFragment;
        }

        @Override
        public int getCount() {
            // A count of 1 means only position 0 is ever requested, so the pager shows a single
            // slide and one dot.
            return 1;
        }
    }
}
