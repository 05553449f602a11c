/*
 * Shows the saved-drafts screen: a list of ongoing books, a list of ordered books and a list of
 * saved print projects, with a pair of radio buttons switching between the two book lists, a
 * delete-confirmation overlay and a tips pager. onCreate only inflates the layout; startUI runs on
 * every onResume and rebuilds the listeners and adapters, and the list setup runs in Runnables
 * posted to the back button so it executes after the current main-thread work. Views are fetched
 * through getters that cache them in WeakReferences and call findViewById again whenever the
 * reference is empty. The adapters report taps back through the BookListAdapter listener methods,
 * which open, favourite, delete or reset the swipe offset of rows. A private SharedPreferences
 * file holds two previous-position keys, which this class only ever resets to -1, and the
 * saved-books guide flag.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.database.OrderDatabaseHelper;
import ai.dalridex.ixritra.database.OrderEntity;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.screen.TipsSlideFragmentSavedBooks;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the click listener of both book adapters, so every tap in either book list arrives
 * at the methods below with the row position and the book id.
 */
public class BookListActivity extends AppCompatActivity implements BookListAdapter.OnItemClickListener, BookListAdapter.OnItemLongClickListener {

    private static final String TAG = "BookListActivity";

    /**
     * Name of the private preferences file opened in startUI; it has the same text as TAG but is a
     * separate constant.
     */
    private static final String PREF = "BookListActivity";
    /**
     * Null until the first startUI runs, and reopened on every resume; onBookItemMove, the print
     * delete callback and the tips close button all rely on startUI having run first.
     */
    private SharedPreferences preferences;

    /**
     * Views are held weakly and fetched through the matching getter, which looks the view up again
     * if the reference is null or has been cleared.
     */
    private WeakReference<ImageView> ivActionbarBack;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<TextView> tvActionbarTitle;
    private WeakReference<TextView> tvActionbarCancel;
    private WeakReference<RecyclerView> rvBooks;
    private WeakReference<RecyclerView> rvOrders;
    private WeakReference<RecyclerView> rvPhotoPrints;
    private WeakReference<RadioButton> rbOngoing;
    private WeakReference<RadioButton> rbOrdered;
    private WeakReference<RadioGroup> rgButtons;
    /**
     * Both book adapters are created inside a Runnable posted from startUI, so they are null until
     * that Runnable has run; onResume and the radio listener check for null for this reason.
     */
    private BookListAdapter bookListOnGoing;
    private BookListAdapter bookListOrdered;
    private RecentProjectsAdapter recentProjectsAdapter;
    /**
     * Kept as fields only so that onDestroy can unregister them from the adapters they were added
     * to.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserverOnGoing;
    private RecyclerView.AdapterDataObserver adapterDataObserverOrdered;
    private WeakReference<ConstraintLayout> frmEmptyOnGoing;
    private WeakReference<ConstraintLayout> frmEmptyOrdered;
    private WeakReference<ProgressBar> loadingProgress;
    /**
     * Remembers which tab is selected while this activity instance lives; startUI reads it on each
     * resume to re-check the matching radio button.
     */
    private boolean isSelectedOrdered;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    private PagerAdapter mTipsPagerAdapter;
    private WeakReference<RelativeLayout> frmNoticeDialog;
    private WeakReference<TextView> tvNoticeDialogCancel;
    private WeakReference<TextView> tvNoticeDialogDelete;

    /**
     * Set to false in the preferences when the tips overlay is closed; this class only writes the
     * key.
     */
    public static final String KEY_SHOW_GUIDE_SAVED_BOOKS = "show_guide_saved_books";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBookItemMove(View view, int position, boolean isIxriTra) {
        Log.i(TAG, "onBookItemMove: " + position + " isIxriTra = " + isIxriTra);

        if (isIxriTra) {
            //reseting scroll for every poto book
            LinearLayoutManager llmBooks = (LinearLayoutManager) getRecyclerViewOnGoing().getLayoutManager();
            for (int i = 0; i < bookListOnGoing.getItemCount(); i++) {
                if (i != position) {
                    // findViewByPosition returns null for rows that are not currently laid out, so
                    // only rows on screen are scrolled back.
                    if (llmBooks.findViewByPosition(i) != null) {
                        HorizontalScrollView hScrBook = (HorizontalScrollView) llmBooks.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                        hScrBook.smoothScrollTo(0, 0);
                    }
                }
            }

            LinearLayoutManager llmPrints = (LinearLayoutManager) getRecyclerViewPrints().getLayoutManager();
            for (int i = 0; i < recentProjectsAdapter.getItemCount(); i++) {
                if (llmPrints.findViewByPosition(i) != null) {
                    HorizontalScrollView hScrPrint = (HorizontalScrollView) llmPrints.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                    hScrPrint.smoothScrollTo(0, 0);
                }
            }
        } else {
            //reseting scroll for every photo print
            LinearLayoutManager llmPrints = (LinearLayoutManager) getRecyclerViewPrints().getLayoutManager();
            for (int i = 0; i < recentProjectsAdapter.getItemCount(); i++) {
                if (i != position) {
                    if (llmPrints.findViewByPosition(i) != null) {
                        HorizontalScrollView hScrPrint = (HorizontalScrollView) llmPrints.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                        hScrPrint.smoothScrollTo(0, 0);
                    }
                }
            }

            LinearLayoutManager llmBooks = (LinearLayoutManager) getRecyclerViewOnGoing().getLayoutManager();
            for (int i = 0; i < bookListOnGoing.getItemCount(); i++) {
                if (llmBooks.findViewByPosition(i) != null) {
                    HorizontalScrollView hScrBook = (HorizontalScrollView) llmBooks.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                    hScrBook.smoothScrollTo(0, 0);
                }
            }
        }

        // Both stored positions are cleared to -1 whichever list was pressed, and this needs
        // preferences to have been opened by startUI.
        preferences.edit().putInt("ixritra.previous.position", -1).apply();
        preferences.edit().putInt("prints.previous.position", -1).apply();
    }

    @Override
    public void onBookItemClick(View view, int position, String bookId) {
        Log.i(TAG, "onAlbumItemClick: position: " + position + ", bookId: " + bookId);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, bookId);
        List<OrderEntity> orderEntities = OrderDatabaseHelper.getAllOrders(this);
        for (OrderEntity orderEntity : orderEntities) {
            if (ixriTra != null && orderEntity.getIxriTraId().equals(ixriTra.getIxriTraId())) {
                Log.d(TAG, "onBookItemClick: ++ ");
                ixriTra = ixriTra.editor().copy(this);
                break;
            }
        }

        CollectionMediaDescriptorDatabase.IxriTra collection = ixriTra;
        if (collection != null) {
            // The engine is given the book before BookEditActivity starts, with the
            // hide_book_category extra set to true.
            IxriTraUiEngine.getInstance().setIxriTra(collection);
            Log.i(TAG, "onAlbumItemClick: collection.getCurrentStatus(): " + collection.getCurrentStatus());
            Intent intent = new Intent(this, BookEditActivity.class);
            intent.putExtra("hide_book_category", true);
            startActivity(intent);
            UserDataAnalyticsUtils.logEvent("tap_open_book");
            AppsFlyerUtils.trackEvent(this, "tap_open_book");
        } else {
            Log.i(TAG, "onAlbumItemClick: collection is null!");
        }
    }

    @Override
    public void onBookLongItemClick(View view, int position, String bookId) {
        Log.i(TAG, "onBookLongItemClick: position: " + position + ", bookId: " + bookId);
    }

    @Override
    public void onBookFavoriteClick(View view, int position, String bookId) {
        Log.i(TAG, "onBookFavoriteClick: position: " + position + ", bookId: " + bookId);
        view.setSelected(!view.isSelected());
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, bookId);
        if (ixriTra != null)
            IxriTraUiEngine.getInstance().updateFavourite(this, ixriTra, view.isSelected());
    }

    @Override
    public void onBookCartClick(View view, int position, String bookId) {
        Log.i(TAG, "onBookCartClick: position: " + position + ", bookId: " + bookId);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, bookId);
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = ixriTra != null ? CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true) : null;
        IxriTraUiEngine.getInstance().setCurrentCollection(this, collection, false);
        if (ixriTra != null && collection != null) {
            Log.i(TAG, "onAlbumItemClick: ixriTra.getCurrentStatus(): " + ixriTra.getCurrentStatus());
        } else {
            Log.i(TAG, "onAlbumItemClick: collection is null!");
        }
    }

    @Override
    public void onBookDeleteClick(View view, final int position, final String bookId) {
        Log.i(TAG, "onBookDeleteClick: position: " + position + ", bookId: " + bookId);

        getButtonBack().post(new Runnable() {
            @Override
            public void run() {
                getFrmNoticeDialog().setVisibility(View.VISIBLE);

                // Returning true consumes every touch on the overlay, so the lists underneath
                // cannot be scrolled or tapped while it is shown.
                getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                getTvNoticeDialogCancel().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFrmNoticeDialog().setVisibility(View.GONE);
                    }
                });

                getTvNoticeDialogDelete().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The overlay is hidden before deleteIxriTra runs and before the delete
                        // event is logged.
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

        startUI();

        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);

        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // if the user disabled all the permission we should close the app
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        // On a first resume these null checks skip both calls because the adapters are created
        // later in the posted Runnable.
        if (bookListOnGoing != null)
            bookListOnGoing.notifyDataSetChanged();

        if (bookListOrdered != null)
            bookListOrdered.notifyDataSetChanged();

        UserDataAnalyticsUtils.setScreenName(this, "BookListActivity", "screen_saved_books");
        UserDataAnalyticsUtils.logEvent("resume_screen_saved_books");
        AppsFlyerUtils.trackEvent(this, "resume_screen_saved_books");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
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
     * Also used as the Handler for posted work throughout the class, so the layout must contain
     * ivActionbarBack. Like every getter below, it returns null if the id is not in the layout.
     */
    public ImageView getButtonBack() {
        if (ivActionbarBack == null || ivActionbarBack.get() == null) {
            ivActionbarBack = new WeakReference<>(findViewById(R.id.ivActionbarBack));
        }
        return ivActionbarBack.get();
    }

    /**
     * startUI only wires the help button when this returns non-null.
     */
    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp == null || ivActionbarHelp.get() == null) {
            ivActionbarHelp = new WeakReference<>(findViewById(R.id.ivActionbarHelp));
        }
        return ivActionbarHelp.get();
    }

    public TextView getButtonCancel() {
        if (tvActionbarCancel == null || tvActionbarCancel.get() == null) {
            tvActionbarCancel = new WeakReference<>(findViewById(R.id.tvActionbarCancel));
        }
        return tvActionbarCancel.get();
    }

    public RecyclerView getRecyclerViewOnGoing() {
        if (rvBooks == null || rvBooks.get() == null) {
            rvBooks = new WeakReference<>(findViewById(R.id.rvBooks));
        }
        return rvBooks.get();
    }

    public RecyclerView getRecyclerViewPrints() {
        if (rvPhotoPrints == null || rvPhotoPrints.get() == null) {
            rvPhotoPrints = new WeakReference<>(findViewById(R.id.rvPhotoPrints));
        }
        return rvPhotoPrints.get();
    }

    public RecyclerView getRecyclerViewOrdered() {
        if (rvOrders == null || rvOrders.get() == null) {
            rvOrders = new WeakReference<>(findViewById(R.id.rvOrders));
        }
        return rvOrders.get();
    }

    public ConstraintLayout getFrmEmptyOnGoing() {
        if (frmEmptyOnGoing == null || frmEmptyOnGoing.get() == null) {
            frmEmptyOnGoing = new WeakReference<>(findViewById(R.id.frmEmptyOnGoing));
        }
        return frmEmptyOnGoing.get();
    }

    public ConstraintLayout getFrmEmptyOrdered() {
        if (frmEmptyOrdered == null || frmEmptyOrdered.get() == null) {
            frmEmptyOrdered = new WeakReference<>(findViewById(R.id.frmEmptyOrdered));
        }
        return frmEmptyOrdered.get();
    }

    public ProgressBar getLoadingProgress() {
        if (loadingProgress == null || loadingProgress.get() == null) {
            loadingProgress = new WeakReference<>(findViewById(R.id.loadingProgress));
        }
        return loadingProgress.get();
    }

    public RadioGroup getRadioGruopButton() {
        if (rgButtons == null || rgButtons.get() == null) {
            rgButtons = new WeakReference<>(findViewById(R.id.rgButtons));
        }
        return rgButtons.get();
    }

    public RadioButton getRadioButtonOngoing() {
        if (rbOngoing == null || rbOngoing.get() == null) {
            rbOngoing = new WeakReference<>(findViewById(R.id.rbOngoing));
        }
        return rbOngoing.get();
    }

    public RadioButton getRadioButtonOrdered() {
        if (rbOrdered == null || rbOrdered.get() == null) {
            rbOrdered = new WeakReference<>(findViewById(R.id.rbOrdered));
        }
        return rbOrdered.get();
    }

    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() == null) {
            frmTipsPager = new WeakReference<>(findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() == null) {
            tipsPager = new WeakReference<>(findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            tabDots = new WeakReference<>(findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }

    public TextView getButtonCloseTips() {
        if (tvCloseTips == null || tvCloseTips.get() == null) {
            tvCloseTips = new WeakReference<>(findViewById(R.id.tvCloseTips));
        }
        return tvCloseTips.get();
    }

    public RelativeLayout getFrmNoticeDialog() {
        if (frmNoticeDialog == null || frmNoticeDialog.get() == null) {
            frmNoticeDialog = new WeakReference<>(findViewById(R.id.frmNoticeDialog));
        }
        return frmNoticeDialog.get();
    }

    public TextView getTvNoticeDialogCancel() {
        if (tvNoticeDialogCancel == null || tvNoticeDialogCancel.get() == null) {
            tvNoticeDialogCancel = new WeakReference<>(findViewById(R.id.tvNoticeDialogCancel));
        }
        return tvNoticeDialogCancel.get();
    }

    public TextView getTvNoticeDialogDelete() {
        if (tvNoticeDialogDelete == null || tvNoticeDialogDelete.get() == null) {
            tvNoticeDialogDelete = new WeakReference<>(findViewById(R.id.tvNoticeDialogDelete));
        }
        return tvNoticeDialogDelete.get();
    }
    /**
     * Loads every project in the SAVED state and logs each project's title, item count and item
     * paths. In a posted Runnable it then builds the print adapter with its callbacks and attaches
     * it. The adapter is created fresh on each call, replacing the field used by onBookItemMove.
     */
    private void loadPrintProjects() {

        getButtonBack().post(new Runnable() {
            @Override
            public void run() {

                List<PrintProject> projects = PrintProjectDatabaseHelper.getProjectsForState(BookListActivity.this, PrintProject.State.SAVED);
                Log.i(TAG, "loadPrintProjects: projects.size = " + projects.size());

                for (PrintProject project : projects) {
                    Log.i(TAG, "loadPrintProjects: project.getTitle = " + project.getTitle());
                    Log.i(TAG, "loadPrintProjects: project.size = " + project.getPrintItems().size());

                    for (PrintItem printItem: project.getPrintItems()){
                        Log.i(TAG, "loadPrintProjects: item.getPath = " + printItem.getPath());
                    }
                }

                recentProjectsAdapter = new RecentProjectsAdapter(BookListActivity.this, projects, new RecentProjectsAdapter.OnItemClickListener() {
                    @Override
                    public void onPrintItemDown(View view, int position, boolean isPhotoPrint) {
                        Log.i(TAG, "onPrintItemDown: ");
                        // A press on a print row reuses the book handler. isPhotoPrint is passed
                        // as the isIxriTra flag, so rows in both lists are reset.
                        onBookItemMove(view, position, isPhotoPrint);
                    }

                    @Override
                    public void onPrintItemClick(View view, int position, PrintProject project) {

                        // A tap on a print project is only logged.
                        Log.i(TAG, "onPrintItemClick: position = " + position);

                    }

                    @Override
                    public void onPrintItemDeleteClick(View view, int position, PrintProject project) {

                        Log.i(TAG, "onPrintItemDeleteClick: position = " + position);

                        // Deleting marks the project DELETED and writes it back to the database,
                        // then removes it from the list returned by getProjects and refreshes the
                        // adapter.
                        project.setState(PrintProject.State.DELETED);
                        PrintProjectDatabaseHelper.updateProject(project, BookListActivity.this);

                        recentProjectsAdapter.getProjects().remove(project);
                        recentProjectsAdapter.notifyDataSetChanged();

                        // After the removal every visible print row is scrolled back to 0 at once,
                        // without animation. The prints key is reset inside the loop, so it is
                        // only cleared when at least one row is on screen.
                        LinearLayoutManager llmPrints = (LinearLayoutManager) getRecyclerViewPrints().getLayoutManager();
                        for (int i = 0; i < recentProjectsAdapter.getItemCount(); i++) {
                            if (llmPrints.findViewByPosition(i) != null) {
                                HorizontalScrollView hScrPrint = llmPrints.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                                hScrPrint.scrollTo(0, 0);
                                preferences.edit().putInt("prints.previous.position", -1).apply();
                            }
                        }
                    }
                });

                getRecyclerViewPrints().setHasFixedSize(true);
                getRecyclerViewPrints().setNestedScrollingEnabled(false);
                // The prints and ongoing lists both use CustomGridLayoutManager with 1, while the
                // ordered list uses a standard two-column GridLayoutManager.
                getRecyclerViewPrints().setLayoutManager(new CustomGridLayoutManager(BookListActivity.this, 1));
                getRecyclerViewPrints().setAdapter(recentProjectsAdapter);
            }
        });
    }


    /**
     * Runs on every resume and sets the screen up in order: preferences, action bar buttons and
     * title, the print list, the book lists, the tab state, the tab listener and the help button.
     * The print list and the book lists are both posted to the back button, so they run in the
     * order they were posted, print list first.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");

        // Must come before anything that reads preferences, since the field is null until this
        // first runs.
        preferences = getSharedPreferences(PREF, MODE_PRIVATE);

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

        getActionBarTitle().setText("Ongoing Drafts");

        loadPrintProjects();

        getButtonBack().post(new Runnable() {
            @Override
            public void run() {
                // Collects the ixriTra id of every stored order; a null order list leaves allIds
                // empty and both adapters get an empty list.
                List<OrderEntity> allOrders = OrderDatabaseHelper.getAllOrders(BookListActivity.this);
                ArrayList<String> allIds = new ArrayList<>();

                if (allOrders != null) {
                    Log.i(TAG, "run: allOrders.size: " + allOrders.size());
                } else {
                    Log.i(TAG, "run: allOrders is null!");
                }

                if (allOrders != null) {
                    for (OrderEntity orderEntity : allOrders) {
                        Log.i(TAG, "run: orderEntity.getIxriTraId(): " + orderEntity.getIxriTraId());
                        allIds.add(orderEntity.getIxriTraId());
                    }
                }

                // Both book adapters get the same id list and the same second argument and differ
                // only in the last one, true here and false for the ordered adapter.
                bookListOnGoing = new BookListAdapter(BookListActivity.this, true, allIds, true);
                getRecyclerViewOnGoing().setHasFixedSize(true);
                getRecyclerViewOnGoing().setNestedScrollingEnabled(false);
                getRecyclerViewOnGoing().setLayoutManager(new CustomGridLayoutManager(BookListActivity.this, 1));
                getRecyclerViewOnGoing().setAdapter(bookListOnGoing);
                bookListOnGoing.setOnItemClickListener(BookListActivity.this);

                // onChanged fires for full refreshes such as notifyDataSetChanged, not for item
                // range events. It hides the spinner and shows the prints list. It hides the
                // ongoing empty view only when the ongoing tab is checked and the list has items.
                // Unlike the ordered observer, it never makes that view visible.
                adapterDataObserverOnGoing = new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        Log.d(TAG, "onChanged: OnGoing getItemCount: " + bookListOnGoing.getItemCount());
                        getLoadingProgress().setVisibility(View.GONE);
                        getRecyclerViewPrints().setVisibility(View.VISIBLE);
                        if (getRadioButtonOngoing().isChecked()) {
                            if (bookListOnGoing.getItemCount() > 0) {
                                getFrmEmptyOnGoing().setVisibility(View.GONE);
                            }
                        }
                    }
                };

                bookListOnGoing.registerAdapterDataObserver(adapterDataObserverOnGoing);

                bookListOrdered = new BookListAdapter(BookListActivity.this, true, allIds, false);
                getRecyclerViewOrdered().setHasFixedSize(true);
                getRecyclerViewOrdered().setNestedScrollingEnabled(false);
                getRecyclerViewOrdered().setLayoutManager(new GridLayoutManager(BookListActivity.this, 2));
                getRecyclerViewOrdered().setAdapter(bookListOrdered);
                bookListOrdered.setOnItemClickListener(BookListActivity.this);

                // Keeps the ordered empty view in step with the item count while the ordered tab
                // is checked: a count of 0 shows it, and any other count hides it.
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

        // On the first run the radio listener is not attached yet, so this check does not run the
        // visibility switch and the lists appear as the layout defines them. On later runs the
        // stored choice already matches the checked button, so nothing changes.
        if (isSelectedOrdered) {
            getRadioButtonOrdered().setChecked(true);
        } else {
            getRadioButtonOngoing().setChecked(true);
        }

        getRadioGruopButton().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Reads the group's checked id rather than the checkedId argument; both name the
                // button that was just checked.
                switch (getRadioGruopButton().getCheckedRadioButtonId()) {
                    case R.id.rbOngoing:
                        isSelectedOrdered = false;
                        getRecyclerViewOnGoing().setVisibility(View.VISIBLE);
                        getRecyclerViewOrdered().setVisibility(View.GONE);

                        getFrmEmptyOrdered().setVisibility(View.GONE);
                        // The null check covers a tab switch before the posted Runnable has
                        // created the adapter.
                        if (bookListOnGoing != null && bookListOnGoing.getItemCount() > 0) {
                            getFrmEmptyOnGoing().setVisibility(View.GONE);
                        }
                        break;
                    case R.id.rbOrdered:
                        isSelectedOrdered = true;
                        getRecyclerViewOnGoing().setVisibility(View.GONE);
                        getRecyclerViewOrdered().setVisibility(View.VISIBLE);

                        // Switching to the ordered tab always hides the ongoing empty view, while
                        // switching back only hides it again when the list has items.
                        getFrmEmptyOnGoing().setVisibility(View.GONE);

                        if (bookListOrdered != null && bookListOrdered.getItemCount() > 0) {
                            getFrmEmptyOrdered().setVisibility(View.GONE);
                        } else {
                            getFrmEmptyOrdered().setVisibility(View.VISIBLE);

                        }
                        UserDataAnalyticsUtils.logEvent("tap_ordered_tab");
                        AppsFlyerUtils.trackEvent(BookListActivity.this, "tap_ordered_tab");
                        break;
                }
            }
        });

        // The help button may be missing from the layout, so it is only wired when found.
        if (getButtonActionbarHelp() != null) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new single-page adapter is built on every tap, and the dot tabs are
                    // rebuilt from it with setupWithViewPager.
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);
                    try {
                        for (int i = 0; i < getTabLayout().getTabCount(); i++){
                            try {

                                // Each tab is styled in its own try block so that a failure on one
                                // tab does not stop the rest. The outer try covers the tab count
                                // lookup.
                                TabLayout.Tab tab = getTabLayout().getTabAt(i);
                                tab.setIcon(R.drawable.tab_selector);

                                if (tab != null){
                                    tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    getFrmTipsPager().setVisibility(View.VISIBLE);

                    // Consumes all touches while the tips are shown so the screen behind cannot be
                    // used.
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
                            // Closing removes the touch blocker, hides the overlay and records
                            // false under the saved-books guide key.
                            getFrmTipsPager().setOnTouchListener(null);
                            getFrmTipsPager().setVisibility(View.GONE);
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_SAVED_BOOKS, false).apply();
                        }
                    });
                }
            });
        }
    }

    public TextView getActionBarTitle() {
        if (tvActionbarTitle == null || tvActionbarTitle.get() == null) {
            tvActionbarTitle = new WeakReference<>(findViewById(R.id.tvActionbarTitle));
        }
        return tvActionbarTitle.get();
    }

    /**
     * Supplies the tips pages; each page is a new TipsSlideFragmentSavedBooks given its page
     * number.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentSavedBooks fragment = new TipsSlideFragmentSavedBooks();
            fragment.setPageNumber(position);
            return fragment;
        }

        @Override
        public int getCount() {
            // A single page, so the dot tab layout shows exactly one tab.
            return 1;
        }
    }
}
