/*
 * Lists the user's saved print projects and routes a tapped project to the editor that matches its
 * product. On each resume, if the application has a linked market, it shows a progress bar and
 * requests that market's products through OpenCartRepository. Each emission of that request hides
 * the bar and rebuilds the list with loadPrintProjects. That method loads projects from the
 * database and hands them to RecentProjectsAdapter, together with a listener that opens, deletes
 * or collapses rows. Activity and adapter open the same preferences file, where the key
 * "prints.previous.position" holds the adapter position of the row last swiped open.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.calendar.ui.ArrangeCalActivity;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.ChangedToDefaultCoverDialog;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class RecentProjectsActivity extends AppCompatActivity {
    /**
     * The adapter opens a preferences file with this same name, so both classes read and write one
     * shared "prints.previous.position" value.
     */
    private static final String PREF = "RecentProjectsActivity";
    private static final String TAG = "RecentProjectsActivity";

    /**
     * Views are held behind weak references and looked up again by the getters below whenever the
     * reference is unset or its view has been cleared.
     */
    private WeakReference<RecyclerView> rvPhotoPrints;
    private WeakReference<ImageView> ivBack;
    private RecentProjectsAdapter recentProjectsAdapter;
    /**
     * Created on the first showProgressDialog call and reused for every later show; null until
     * then.
     */
    public ProgressDialog mProgressDialog;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_projects);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        preferences = getSharedPreferences(PREF, Context.MODE_PRIVATE);

        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only when the activity is being recreated from saved state: the product map is refilled
        // from the cache if it holds no entries.
        if (savedInstanceState != null) {
            if (ProductUtils.getProductMap().isEmpty()) {
                ProductUtils.loadProductsFromCache(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no linked market nothing is requested, so loadPrintProjects is not reached and no
        // adapter is attached.
        Market linkedMarket = getStoryApplication().getMarket();
        if (linkedMarket != null) {
            showProgressBar();
            // observe ties the callback to this activity's lifecycle. onResume calls observe again
            // each time, and every emission hides the bar and builds a new adapter from the
            // database.
            OpenCartRepository.getInstance(this).getProductsFromOC(linkedMarket.getMarketId()).observe(this, new Observer<ListProductsResponse>() {
                @Override
                public void onChanged(ListProductsResponse listProductsResponse) {
                    Log.i(TAG, "getProductsFromOC:onChanged:");
                    hideProgressBar();
                    loadPrintProjects();
                }
            });
        }
    }

    /**
     * Looks the bar up by id on each call instead of caching it; hideProgressBar does the same.
     */
    public void showProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads and validates the saved projects, logs their contents, then installs a fresh adapter
     * and layout manager on the list.
     */
    private void loadPrintProjects() {
        Log.i(TAG, "loadPrintProjects+");

        List<PrintProject> savedProjects = PrintProjectDatabaseHelper.loadAndValidateSavedProjects(this);
        Log.i(TAG, "loadPrintProjects: projects.size = " + savedProjects.size());
        // Logging only: the try covers one project's body, so a project that throws while being
        // read is still kept in savedProjects and shown.
        for (PrintProject project : savedProjects) {
            try {
                Log.i(TAG, "loadPrintProjects: project.getTitle = " + project.getTitle() + " type = " + project.getProduct().getName());
                Log.i(TAG, "loadPrintProjects: ixritraId = " + project.getIxritraId());
                Log.i(TAG, "loadPrintProjects: project.size = " + project.getPrintItems().size());

                for (PrintItem item : project.getPrintItems()) {
                    Log.i(TAG, "loadPrintProjects: item.getPath = " + item.getPath());
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        recentProjectsAdapter = new RecentProjectsAdapter(this, savedProjects, new RecentProjectsAdapter.OnItemClickListener() {
            @Override
            public void onPrintItemDown(View view, int pos, boolean isIxriTra) {
                Log.i(TAG, "onPrintItemDown: ");
                try {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getRecyclerViewPrints().getLayoutManager();
                    for (int i = 0; i < recentProjectsAdapter.getItemCount(); i++) {
                        try {
                            if (i != pos) {
                                // findViewByPosition returns null for rows that are not laid out;
                                // those are skipped, and the adapter resets the scroll when it
                                // binds them later.
                                if (layoutManager.findViewByPosition(i) != null) {
                                    HorizontalScrollView scrollView = (HorizontalScrollView) layoutManager.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                                    scrollView.scrollTo(0, 0);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrintItemClick(View view, int position, PrintProject project) {
                Log.i(TAG, "onPrintItemClick: position = " + position);

                try {
                    // IxriTra products open BookEditActivity through the collection database; any
                    // other product sets the selected product and opens an editor chosen by type,
                    // passing the project id and the load request code.
                    if (ProductUtils.isIxriTra(project.getProduct())) {
                        final CollectionMediaDescriptorDatabase.IxriTra ixriTra =
                                CollectionMediaDescriptorDatabase.PhotoBooks.query(RecentProjectsActivity.this, project.getIxritraId());
                        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                                CollectionMediaDescriptorDatabase.Collections.query(RecentProjectsActivity.this, ixriTra.getSourceCollectionId(), true);

                        // When no collection is found for the source id, nothing is opened.
                        if (collectionWithIxriTra != null) {
                            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                            // Only a completed collection sets the selected product and passes the
                            // two flags that open the saved project with the category picker
                            // hidden; otherwise BookEditActivity starts with no extras.
                            if (collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                                getStoryApplication().setSelectedProduct(project.getProduct());

                                Intent intent = new Intent(RecentProjectsActivity.this, BookEditActivity.class);
                                intent.putExtra("hide_book_category", true);
                                intent.putExtra("open_saved_project", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(RecentProjectsActivity.this, BookEditActivity.class);
                                startActivity(intent);
                            }
                        }
                    } else {
                        getStoryApplication().setSelectedProduct(project.getProduct());

                        // Checked in order: MPSS, or templates that are also SPSS, go to
                        // ArrangeActivity; then QuikPrints; then calendars. Anything else goes to
                        // EditPhotosActivityV2. A product that is not MPSS, not a template and not
                        // QuikPrints but is a calendar opens ArrangeCalActivity.
                        if (ProductUtils.isMPSS(project.getProduct()) || (ProductUtils.isTemplates(project.getProduct()) && ProductUtils.isSPSS(project.getProduct()))) {
                            Intent intent = new Intent(RecentProjectsActivity.this, ArrangeActivity.class);
                            intent.putExtra("project_id", project.getId());
                            intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                            startActivity(intent);
                        } else if (ProductUtils.isQuikPrints(project.getProduct())) {
                            Intent intent = new Intent(RecentProjectsActivity.this, QuikPrintsActivity.class);
                            intent.putExtra("project_id", project.getId());
                            intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                            startActivity(intent);
                        } else if (ProductUtils.isCalendar(project.getProduct())) {
                            Intent intent = new Intent(RecentProjectsActivity.this, ArrangeCalActivity.class);
                            intent.putExtra("project_id", project.getId());
                            intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(RecentProjectsActivity.this, EditPhotosActivityV2.class);
                            intent.putExtra("project_id", project.getId());
                            intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                            startActivity(intent);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrintItemDeleteClick(View view, int position, PrintProject project) {
                Log.i(TAG, "onPrintItemDeleteClick: position = " + position);

                try {
                    // Removes the project from the database first, then from the adapter's own
                    // list, then redraws and scrolls every laid-out row back to x = 0.
                    PrintProjectDatabaseHelper.deleteProject(project, RecentProjectsActivity.this);
                    recentProjectsAdapter.getProjects().remove(project);
                    recentProjectsAdapter.notifyDataSetChanged();

                    LinearLayoutManager layoutManager = (LinearLayoutManager) getRecyclerViewPrints().getLayoutManager();
                    for (int i = 0; i < recentProjectsAdapter.getItemCount(); i++) {
                        try {
                            if (layoutManager.findViewByPosition(i) != null) {
                                HorizontalScrollView scrollView = (HorizontalScrollView) layoutManager.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                                scrollView.scrollTo(0, 0);

                                // Written once per laid-out row. -1 matches no position, so the
                                // next move on any row, including row 0, calls onPrintItemDown
                                // again.
                                preferences.edit().putInt("prints.previous.position", -1).apply();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs on each rebuild, replacing the previous adapter and layout manager; setHasFixedSize
        // tells the list that content changes do not alter its own size.
        getRecyclerViewPrints().setHasFixedSize(true);
        getRecyclerViewPrints().setLayoutManager(new LinearLayoutManager(this));
        getRecyclerViewPrints().setAdapter(recentProjectsAdapter);

        recentProjectsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached RecyclerView, or finds it again by id when the weak reference is unset or
     * has been cleared; getButtonBack works the same way.
     */
    public RecyclerView getRecyclerViewPrints() {
        if (rvPhotoPrints == null || rvPhotoPrints.get() == null) {
            rvPhotoPrints = new WeakReference<RecyclerView>(findViewById(R.id.rvPhotoPrints));
        }
        return rvPhotoPrints.get();
    }

    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<ImageView>(findViewById(R.id.ivBack));
        }
        return ivBack.get();
    }

    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Shows a blocking dialog and validates the cover of every SAVED project on the calling thread
     * through TemplateUtil. If any cover was counted as invalid, it then shows
     * ChangedToDefaultCoverDialog.
     */
    private void checkAndUpdateBookCover() {
        try {
            List<PrintProject> projects = PrintProjectDatabaseHelper.getProjectsForState(this, PrintProject.State.SAVED);
            Log.i(TAG, "checkAndUpdateBookCover: projects.size = " + projects.size());
            if (projects != null && projects.size() > 0) {
                showProgressDialog();

                // The invalid-cover count is kept by TemplateUtil across calls, so it is set to 0
                // before the loop and read after it.
                TemplateUtil.setNumOfInvalidCover(0);
                for (PrintProject project : projects) {
                    TemplateUtil.validateIxritraCover(this, project);
                }

                hideProgressDialog();

                if (TemplateUtil.getNumOfInvalidCover() > 0) {
                    ChangedToDefaultCoverDialog dialog = new ChangedToDefaultCoverDialog(this);
                    dialog.show();
                }
            }
        } catch (Throwable e) {
            // Dismisses the dialog on failure, because it is not cancelable and would otherwise
            // stay on screen.
            hideProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable and indeterminate, so it stays up until hideProgressDialog; any exception
     * thrown while showing is only printed.
     */
    public void showProgressDialog() {
        try {
            Log.i(TAG, "showProgressDialog: ");
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            Log.i(TAG, "hideProgressDialog: ");
            // Does nothing when the dialog was never created or is not showing.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
