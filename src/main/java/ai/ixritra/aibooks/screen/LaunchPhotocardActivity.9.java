package ai.ixritra.aibooks.screen;
import ai.ixritra.aibooks.calendar.ui.ArrangeCalActivity;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.FeedbackDialog;
import ai.ixritra.aibooks.dialog.SubmitFeedbackDialog;
import ai.ixritra.aibooks.dialog.ThankYouDialog;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductSelectionActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.banner.ProductInfoActivity;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.screen.TipsSlideFragmentFirstLaunch;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LaunchPhotocardActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG;

    private boolean isRTL = false;
    boolean isLoadingProduct = false;
    boolean goToProductSelection = false;
    private WeakReference<ViewPager> vpBanners;

    private void openProject(String projectId, boolean showToast) {
        Log.i(TAG, "openProject: projectId = " + projectId);
        try {
            // A non-numeric id throws NumberFormatException here. It is caught at the bottom, so
            // nothing opens and no toast appears.
            int pId = Integer.parseInt(projectId);
            PrintProject project = PrintProjectDatabaseHelper.getProjectById(this, pId);

            if (project != null) {
                Log.i(TAG, "openProject: project state = " + project.getState());
                Log.i(TAG, "openProject: printType = " + project.getProduct().getPrintType());
                if (ProductUtils.isIxriTra(project.getProduct())) {
                    // open book edit activity
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);
                    // With no collection found, nothing opens and no toast is shown, even when
                    // showToast is true.
                    if (collection != null) {
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                        if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                            getStoryApplication().setSelectedProduct(project.getProduct());
                            Intent i = new Intent(this, BookEditActivity.class);
                            i.putExtra("hide_book_category", true);
                            // Only unpaid books get "open_saved_project"; a paid book opens with
                            // just "hide_book_category".
                            if (project.getState() != PrintProject.State.PAID) {
                                i.putExtra("open_saved_project", true);
                            }
                            startActivity(i);
                        } else {
                            // When the collection is not yet COMPLETED, the editor opens with no
                            // extras and without setting the selected product.
                            startActivity(new Intent(this, BookEditActivity.class));
                        }
                    }
                } else {
                    // A paid project is never edited in place: it is cloned, marked SAVED and
                    // stored as a new entry, so the paid record stays as it was.
                    if (project.getState() == PrintProject.State.PAID) {
                        // save project as new entry
                        PrintProject newPrintProject = project.clone();
                        newPrintProject.setTitle(project.getTitle());
                        newPrintProject.setProductId(project.getProduct().getId());
                        newPrintProject.setState(PrintProject.State.SAVED);
                        PrintProjectDatabaseHelper.saveProject(newPrintProject, this);
                        Log.i(TAG, "openProject: new project id = " + newPrintProject.getId());
                        // From here on the copy is used, so the selected product and the
                        // "project_id" extra below refer to the new saved entry, not the paid one.
                        project = newPrintProject;
                    }

                    getStoryApplication().setSelectedProduct(project.getProduct());

                    // The order of these checks decides the screen. A product matching several
                    // tests goes to the first one: arrange, then quick prints, then calendar, then
                    // the photo editor.
                    if (ProductUtils.isMPSS(project.getProduct()) || (ProductUtils.isTemplates(project.getProduct()) && ProductUtils.isSPSS(project.getProduct()))) {
                        Intent i = new Intent(this, ArrangeActivity.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", 1000);
                        startActivity(i);
                    } else if (ProductUtils.isQuikPrints(project.getProduct())) {
                        Intent i = new Intent(this, QuikPrintsActivity.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", 1000);
                        startActivity(i);
                    } else if(ProductUtils.isCalendar(project.getProduct())){
                        //open calendar upload photo activity
                        Intent i = new Intent(this, ArrangeCalActivity.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", 1000);
                        startActivity(i);
                    }else {
                        Intent i = new Intent(this, EditPhotosActivityV2.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", 1000);
                        startActivity(i);
                    }
                }
            } else {
                if (showToast) {
                    ToastUtils.showToast(this, "The project no longer exist");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFeedbackDialog() {
        new FeedbackDialog(this, new FeedbackDialog.ClickListener() {
            @Override
            public void onClickLoveIt() {
                final String appPackageName = getPackageName();
                // The market URI opens the store listing for this app's own package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            }

            @Override
            public void onClickGiveFeed() {
                // "Give feedback" opens the submit dialog, which shows a thank-you dialog only
                // after a submit.
                new SubmitFeedbackDialog(LaunchPhotocardActivity.this, new SubmitFeedbackDialog.ClickListener() {
                    @Override
                    public void onSubmit() {
                        new ThankYouDialog(LaunchPhotocardActivity.this).show();
                    }
                }).show();
            }
        }).show();
    }

    private void parseDeepLinkData(Uri uri) {
        String projectId = uri.getQueryParameter("projectId");
        String category = uri.getQueryParameter("category");
        String productSKU = uri.getQueryParameter("sku");

        Log.i(TAG, "parseDeepLinkData: projectId = " + projectId);
        Log.i(TAG, "parseDeepLinkData: category = " + category);
        Log.i(TAG, "parseDeepLinkData: productSKU = " + productSKU);

        // Only one parameter is acted on, in this order: projectId, then category, then sku. Later
        // ones are ignored when an earlier one is present.
        if (projectId != null) {
            // open deep linked project
            openProject(projectId, false);
        } else if (category != null) {
            // open deep linked category
            Category cat = ProductUtils.getCategoryForSlug(category);
            if (cat != null) {
                goToProductSelectionPage(cat);
            }
        } else if (productSKU != null) {
            // open deep linked product details page
            Product product = ProductUtils.getProductSkuMap().get(productSKU);
            if (product != null) {

                // Price and promo code are read only once the SKU resolves. Either may be null and
                // is passed on as a raw string.
                String price = uri.getQueryParameter("price");
                String promoCode = uri.getQueryParameter("promoCode");

                Log.i(TAG, "parseDeepLinkData: promoPrice = " + price);
                Log.i(TAG, "parseDeepLinkData: promoCode = " + promoCode);

                getStoryApplication().setSelectedProduct(product);
                Intent i = new Intent(this, ProductInfoActivity.class);
                i.putExtra("promoPrice", price);
                i.putExtra("promoCode", promoCode);
                startActivity(i);
            }
        }
    }


    private void startHelpLaunch(final List<Category> categories) {

        Log.i(TAG, "startHelpLaunch:");
        final SpotLightView targetView = findViewById(R.id.spotlight);


        // findViewByPosition and getChildAt only return views that are already laid out. The 250
        // ms delay runs the lookup after the first layout pass.
        targetView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> list = new ArrayList<>();

                // -1 means "not found". No laid-out child has position -1, so the lookup below
                // returns null and that step is left out.
                int bannerIndex = -1;
                int firstCategoryIndex = -1;

                // grid type 3 is a banner, any other non-zero type is a category
                for (Category item : categories) {
                    if (item.getGridType() == 3) {
                        // indexOf returns the first equal element, so for duplicate items this is
                        // the earliest position.
                        bannerIndex = categories.indexOf(item);
                        continue;
                    }
                    if (item.getGridType() != 0) {
                        firstCategoryIndex = categories.indexOf(item);
                        break;
                    }
                }

                Log.i(TAG, "startHelpLaunch: bannerIndex = " + bannerIndex);
                Log.i(TAG, "startHelpLaunch: firstCategoryIndex = " + firstCategoryIndex);

                RecyclerView rvAllCategoriesGrid = findViewById(R.id.rvAllCategoriesGrid);

                final RecyclerView.LayoutManager layoutManager = rvAllCategoriesGrid.getLayoutManager();
                if (layoutManager != null) {
                    Log.i(TAG, "startHelpLaunch: childCount = " + layoutManager.getChildCount());
                    View view = layoutManager.findViewByPosition(bannerIndex);
                    if (view != null) {
                        list.add(new HelpJourneyItem(view,
                                getString(R.string.txt_watch_this_space_for_current_promos),
                                "home_vertical_banners"));
                    }

                    View view1 = layoutManager.findViewByPosition(firstCategoryIndex);
                    if (view1 != null) {
                        list.add(new HelpJourneyItem(view1,
                                getString(R.string.txt_choose_any_product_category_and_get_started),
                                "home_vertical_categories"));
                    }
                } else {
                    Log.i(TAG, "startHelpLaunch: layoutManager null");
                }


                // The journey starts only in vertical style and while the tips pager is hidden. It
                // may start with an empty list if neither view was found.
                if (ProductUtils.getHomePageDisplayStyle().equals("vertical") && getFrmTipsPager().getVisibility() == View.GONE) {
                    HelpUtils.startHelpJourney(LaunchPhotocardActivity.this, list, targetView);
                }
            }
        }, 250);
    }

    private void startHelpLaunch() {
        Log.i(TAG, "startHelpLaunch:");
        final SpotLightView targetView = findViewById(R.id.spotlight);


        targetView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> list = new ArrayList<>();

                ViewPager vpBanners = findViewById(R.id.vpBanners);
                // This is the first attached child of the pager, which is not necessarily the page
                // on screen. It is null before the pager has laid out.
                View view = vpBanners.getChildAt(0);
                if (view != null) {
                    list.add(new HelpJourneyItem(view,
                            getString(R.string.txt_watch_this_space_for_current_promos),
                            "home_horizontal_banners"));
                }

                ViewPager vpTopSellers = findViewById(R.id.vpTopSellers);
                View view1 = vpTopSellers.getChildAt(0);
                if (view1 != null) {
                    list.add(new HelpJourneyItem(view1,
                            getString(R.string.txt_choose_any_product_category_and_get_started),
                            "home_horizontal_categories"));
                }


                // Mirrors the vertical variant: it runs only in horizontal style with the tips
                // pager hidden.
                if (ProductUtils.getHomePageDisplayStyle().equals("horizontal") && getFrmTipsPager().getVisibility() == View.GONE) {
                    HelpUtils.startHelpJourney(LaunchPhotocardActivity.this, list, targetView);
                }
            }
        }, 250);
    }

    private void startHelpDrafts() {
        Log.i(TAG, "startHelpJourney:");
        List<HelpJourneyItem> list = new ArrayList<>();
        // A single-step journey pointing at the drafts button.
        list.add(new HelpJourneyItem(getButtonDrafts(),
                getString(R.string.txt_find_ongoing_projects_here_when_you_are_ready_to_continue),
                "home_drafts"));
        HelpUtils.startHelpJourney(this, list, findViewById(R.id.spotlight));
    }

    private void startHelpCart() {
        Log.i(TAG, "startHelpCart:");
        List<HelpJourneyItem> list = new ArrayList<>();
        // A single-step journey pointing at the cart count view.
        list.add(new HelpJourneyItem(getFrmCartCount(),
                getString(R.string.txt_find_all_finished_projects_here_when_you_are_ready_to_checkout),
                "home_cart"));
        HelpUtils.startHelpJourney(this, list, findViewById(R.id.spotlight));
    }

    private void goToProductSelectionPage(Category category) {
        ProductUtils.setSelectedCategory(category);
        // While products are still loading, the flag records the pending navigation and a progress
        // dialog is shown instead of starting the screen.
        if (isLoadingProduct) {
            // show loader
            goToProductSelection = true;
            showProgressDialog();
        } else {
            startActivity(new Intent(this, ProductSelectionActivity.class));
        }
    }

    /**
     * Fixed five tips pages. Each call builds a new fragment carrying the current RTL flag and a
     * page number from 0 to 4.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {
        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentFirstLaunch slideFragment = new TipsSlideFragmentFirstLaunch();
            slideFragment.setRTL(isRTL);
            slideFragment.setPageNumber(position);
            return slideFragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Fills the app files directory with overlay images in two phases. Bundled assets under
     * "overlays" are copied first. Then each map entry (file name to URL) is downloaded. Files
     * that already exist are never overwritten, so a bundled file wins over a download with the
     * same name.
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... values) {

            long start = System.currentTimeMillis();

            List<String> asssetList = new ArrayList<>();

            try {
                // If listing fails, the list stays empty and the copy phase is skipped.
                asssetList = Arrays.asList(getAssets().list("overlays"));
            } catch (IOException e) {
                e.printStackTrace();
            }


            Log.i(TAG, "DownloadOverlaysTask: asssetList.size = " + asssetList.size());

            for (String fileName : asssetList) {
                Log.i(TAG, "DownloadOverlaysTask: assset fileName = " + fileName);
                // check if file already exists
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);

                        byte[] buffer = new byte[1024];
                        int length;
                        InputStream inputStream = getAssets().open("overlays" +"/" + fileName);
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                        inputStream.close();

                        outputStream.flush();
                        outputStream.close();

                        Log.i(TAG, "DownloadOverlaysTask: -- copied file.path = " + file.getAbsolutePath());
                        Log.i(TAG, "DownloadOverlaysTask: -- copied file.exists = " + file.exists());

                    } catch (Exception e) {
                        Log.e(TAG, "DownloadOverlaysTask: -- copy error");
                    }
                }
            }

            long end1 = System.currentTimeMillis();
            Log.i(TAG, "DownloadOverlaysTask: assets copied in = " + (end1 - start));


            Log.i(TAG, "DownloadOverlaysTask: downloadMap.size = " + downloadMap.keySet().size());
            for (String fileName : downloadMap.keySet()) {
                Log.i(TAG, "DownloadOverlaysTask: download fileName = " + fileName);
                // check if file already exists
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    try {
                        String fileUrl = downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + fileUrl);

                        URL url = new URL(fileUrl);
                        // The download is decoded into a bitmap and re-encoded, so the stored
                        // bytes are not the ones served.
                        Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(url));

                        FileOutputStream outputStream = new FileOutputStream(file);

                        // The suffix check is case-sensitive: "a.PNG" is written as JPEG. For PNG
                        // the quality value 90 is ignored, since that format is lossless.
                        if (fileName.endsWith("png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        }

                        outputStream.close();

                        Log.i(TAG, "DownloadOverlaysTask: -- downloaded file.path = " + file.getAbsolutePath());
                        Log.i(TAG, "DownloadOverlaysTask: -- downloaded file.exists = " + file.exists());

                    } catch (Exception e) {
                        Log.e(TAG, "DownloadOverlaysTask: -- download error");
                    }
                }
            }
            long end2 = System.currentTimeMillis();
            // Measured from the same start, so this total includes the asset copy phase.
            Log.i(TAG, "DownloadOverlaysTask: all completed in = " + (end2 - start));
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
