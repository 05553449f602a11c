package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.dialog.UpgradesDialog;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.LowResolutionDialog;
import ai.ixritra.aibooks.dialog.ModifyDefaultTitleDialog;
import ai.ixritra.aibooks.dialog.SimpleAlertDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.products.item.Upgrades;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

/**
 * Book editing screen; flows into title checks, low-resolution checks, sign-in, upgrades and
 * checkout.
 */
public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG;

    private BookEditPageAdapter previewPageAdapter;

    private boolean isZoomInState = false;

    /**
     * Created when the activity is built, so it uses that thread's looper and the posted runnable
     * runs on that thread.
     */
    private Handler lowResolutionWarningHandler = new Handler();

    private StoryApplication getStoryApplication() {
        return ((StoryApplication) getApplication());
    }

    private void showLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "showLowResolutionWarningMessage: ");

            // close any open panel before showing the warning
            if (getButtonCoverEdit().isSelected())
                getButtonCoverEdit().performClick();
            if (getButtonBookSize().isSelected())
                getButtonBookSize().performClick();
            if (getButtonBookBackground().isSelected())
                getButtonBookBackground().performClick();
            if (getButtonBookOrientations().isSelected())
                getButtonBookOrientations().performClick();

            getTvLowResolutionWarning().setVisibility(View.VISIBLE);
            getTvLowResolutionWarning().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hideLowResolutionWarningMessage();
                    // Returning true consumes the touch, so it does not reach views underneath.
                    return true;
                }
            });
            // Removing before posting leaves one pending callback, so each new warning restarts
            // the 5000 ms timer.
            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
            lowResolutionWarningHandler.postDelayed(lowResolutionWarningRunnable, 5000);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void hideLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "hideLowResolutionWarningMessage: ");
            if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE)
                getTvLowResolutionWarning().setVisibility(View.GONE);

            // Cancels the pending timer so it does not fire after the warning was already hidden
            // by touch.
            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }


    /**
     * Shows the low-resolution dialog when the cover or any page is flagged; Check the Photos
     * scrolls to the flagged spot.
     */
    private boolean checkLowResolution(final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.i(TAG, "checkLowResolution: ");

        final boolean isCoverPageDipWarning = IxriTraUiEngine.getInstance().isCoverPageDpiWarning(this, ixriTra.getIxriTraId());
        final long firstPageWithDpiWarning = IxriTraUiEngine.getInstance().findFirstPageWithDpiWarning(this, ixriTra.getIxriTraId());
        Log.i(TAG, "checkLowResolution: firstPageWithDpiWarning: " + firstPageWithDpiWarning);

        // A negative page index means no inner page has a DPI warning, so the dialog shows only
        // when some page or the cover is flagged.
        if (firstPageWithDpiWarning >= 0 || isCoverPageDipWarning) {
            LowResolutionDialog lowResolutionDialog = new LowResolutionDialog(this, new LowResolutionDialog.ClickListener() {
                @Override
                public void onClickConfirm() {
                    actionNextButton(ixriTra);
                }

                @Override
                public void onClickCheckThePhotos() {
                    if (isCoverPageDipWarning) {
                        Log.i(TAG, "checkLowResolution: isCoverPageDipWarning, move to 0 index!");
                        getRecyclerViewPreviewPages().smoothScrollToPosition(0);
                    } else {
                        // Position 0 is the cover, so page n maps to spread (n + 1) / 2 + 1 in
                        // integer division: page 0 gives 1, pages 1 and 2 give 2, pages 3 and 4
                        // give 3.
                        int targetSpread = (int) ((firstPageWithDpiWarning + 1) / 2 + 1);

                        Log.i(TAG, "checkLowResolution: firstPageWithDpiWarning: " + firstPageWithDpiWarning + ", targetSpread: " + targetSpread);

                        getRecyclerViewPreviewPages().smoothScrollToPosition(targetSpread);
                    }

                }
            });

            lowResolutionDialog.show();

            // True means the dialog now owns the flow; the caller must not continue, because
            // Confirm goes on through actionNextButton itself.
            return true;
        }

        return false;
    }

    /**
     * Saves the project, then offers upgrades when the product has any; either choice ends in
     * checkout.
     */
    private void checkUpgradesAndAddToCart() {
        Log.i(TAG, "checkUpgradesAndAddToCart+");
        // A null project stops here with only a log entry; no dialog and no checkout.
        final PrintProject project = saveProject();
        if (project != null) {
            final Product product = project.getProduct();
            if (product.getUpgrades() != null) {
                final Upgrades upgrades = project.getProduct().getUpgrades();
                UpgradesDialog upgradesDialog = new UpgradesDialog(this, product, upgrades, new UpgradesDialog.DialogListener() {
                    @Override
                    public void onUpgradeClicked(int position) {
                        Log.i(TAG, "checkUpgradesAndAddToCart: onUpgradeClicked+");
                        Upgrade upgrade = upgrades.getUpgrades().get(position);
                        Product upgradeProduct = ProductUtils.getProductMap().get(upgrade.getId());
                        // An upgrade id missing from the product map only logs; checkout is not
                        // started.
                        if (upgradeProduct != null) {
                            Log.i(TAG, "checkUpgradesAndAddToCart: onUpgradeClicked product id = " + upgradeProduct.getId() + " sku = " + upgradeProduct.getSku());
                            // The upgraded product id is written to the database before checkout,
                            // which loads the project by its id.
                            project.setProductId(upgradeProduct.getId());
                            PrintProjectDatabaseHelper.updateProject(project, BookEditActivity.this);
                            startCheckoutActivity(project);
                        } else {
                            Log.i(TAG, "checkUpgradesAndAddToCart: onUpgradeClicked product is null");
                        }
                    }

                    @Override
                    public void onNoClicked() {
                        Log.i(TAG, "checkUpgradesAndAddToCart: onNoClicked+");
                        startCheckoutActivity(project);
                    }
                });
                upgradesDialog.show();
            } else {
                Log.i(TAG, "checkUpgradesAndAddToCart: Product has no upgrades.");
                startCheckoutActivity(project);
            }
        } else {
            Log.i(TAG, "checkUpgradesAndAddToCart: project is null");
        }
    }

    private void startCheckoutActivity(PrintProject project) {
        try {
            // A failed page-count validation is swallowed; checkout still starts.
            IxriTraUiEngine.getInstance().validateBookNumOfPages(BookEditActivity.this, ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this));
        } catch (Throwable error) {
            error.printStackTrace();

        }

        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.setAction("ACTION_ADD_ITEM");
        intent.putExtra("project.id", project.getId());
        // The result comes back to onActivityResult under request code 3001.
        startActivityForResult(intent, 3001);
        /**
         Once the checkout screen is started, mark the user's edit status as saved
         **/
        try {
            // Runs after the checkout screen is launched; a failure here does not stop checkout.
            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "BookEditActivity startCheckoutActivity");
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Prompts to change a default title; keeping it goes on to the low-resolution check and then
     * to next.
     */
    private boolean checkIsTitleDefault(final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            if (ixriTra != null) {
                CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId());
                if (collection != null) {

                    Log.i(TAG, "checkIsTitleDefault: collection.getTitleType(): " + collection.getTitleType());
                    // A null title type counts as not default; any other value than "user",
                    // ignoring case, asks the user about the title.
                    if (collection.getTitleType() != null && !collection.getTitleType().equalsIgnoreCase("user")) {

                        new ModifyDefaultTitleDialog(this, new ModifyDefaultTitleDialog.ClickListener() {
                            @Override
                            public void onClickChangeTitle() {
                                Intent intent = new Intent(BookEditActivity.this, EditCoverActivity.class);
                                intent.putExtra("edit_title", true);
                                intent.putExtra("disable_next_button", true);


                                // RTL books start focus at index 1, others at 0.
                                if (ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this))
                                    intent.putExtra("current_focus_index", 1);
                                else
                                    intent.putExtra("current_focus_index", 0);

                                try {
                                    // Forwards the flag this screen received, false when absent.
                                    intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                                } catch (Throwable exp) {
                                    exp.printStackTrace();
                                }

                                startActivity(intent);
                            }

                            @Override
                            public void onClickKeepDefaultTitle() {
                                try {
                                    // first check Low Resolution, if happen, show LowResolutionDialog
                                    // if low resolution NOT happen, go ahead
                                    if (!checkLowResolution(ixriTra)) {
                                        actionNextButton(ixriTra);
                                    }
                                } catch (Throwable error) {
                                    error.printStackTrace();
                                }
                            }
                        }).show();

                        // True tells the caller the dialog will decide whether to go on.
                        return true;
                    }
                } else {
                    Log.i(TAG, "checkIsTitleDefault: collection is null!");
                }
            } else {
                Log.i(TAG, "checkIsTitleDefault: ixriTra is null!");
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        // False on every other path, including null book, missing collection or any thrown error,
        // so the caller goes ahead without the title prompt.
        return false;
    }

    private void unSelectPhoto() {
        Log.i(TAG, "unSelectPhoto: ");
        try {
            if (previewPageAdapter != null) {
                // Starts at 1 and stops before the last position, so the first and last adapter
                // items are never touched; with two items or fewer the loop does nothing.
                for (int i = 1; i < previewPageAdapter.getItemCount() - 1; i++) {
                    if (previewPageAdapter.getCurrentHolder(i) != null && previewPageAdapter.getCurrentHolder(i).getPageControllerBuilder() != null) {
                        previewPageAdapter.getCurrentHolder(i).getPageControllerBuilder().setDeletePhotoMode(View.GONE);
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Labels the size options with page counts of the matching books; each label is set on its
     * own, so one failure does not block the others.
     */
    private void updateBookSizeButtonText() {
        try {
            Log.i(TAG, "updateBookSizeButtonText: + ");
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();


            CollectionMediaDescriptorDatabase.IxriTra smallBook = null, largeBook = null, autoBook = null;
            try {
                if (collectionWithIxriTra != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : collectionWithIxriTra.getIxriTraList()) {
                        // Only books sharing the current book's request time count. The first
                        // three matches in list order become small, large and auto; any further
                        // matches are ignored.
                        if (ixriTra != null && IxriTraUiEngine.getInstance().getIxriTra() != null && ixriTra.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                            Log.i(TAG, "updateBookSizeButtonText: book.size: " + ixriTra.getNumberOfPages());
                            if (smallBook == null) {
                                smallBook = ixriTra;
                            } else if (smallBook != null && largeBook == null) {
                                largeBook = ixriTra;
                            } else if (smallBook != null && largeBook != null && autoBook == null) {
                                autoBook = ixriTra;
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }

            try {
                if (smallBook != null) {
                    Log.i(TAG, "updateBookSizeButtonText: smallBook.getNumberOfPages(): " + smallBook.getNumberOfPages());
                    // The shown count is the page count minus one, the same figure
                    // actionNextButton checks against the product's min and max.
                    getTvSmallBook().setText("" + (smallBook.getNumberOfPages() - 1));
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            try {
                if (largeBook != null) {
                    Log.i(TAG, "updateBookSizeButtonText: largeBook.getNumberOfPages(): " + largeBook.getNumberOfPages());
                    getTvLargeBook().setText("" + (largeBook.getNumberOfPages() - 1));
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            try {
                if (autoBook != null) {
                    Log.i(TAG, "updateBookSizeButtonText: autoBook.getNumberOfPages(): " + autoBook.getNumberOfPages());
                    getTvAutoBook().setText("" + (autoBook.getNumberOfPages() - 1));
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }

        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void actionNextButton(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            // Page count minus one is compared with the selected product's limits; either failure
            // only shows an alert, and Okay closes the slide.
            if ((ixriTra.getNumberOfPages() - 1) < ProductUtils.getMinPagesForSelectedProduct(this)) {
                String msg = String.format(getString(R.string.txt_you_need_at_least__d_pages), ProductUtils.getMinPagesForSelectedProduct(BookEditActivity.this));
                SimpleAlertDialog err = new SimpleAlertDialog(BookEditActivity.this,
                        getResources().getString(R.string.txt_oops_),
                        msg,
                        getResources().getString(R.string.txt_big_okay),
                        new SimpleAlertDialog.ClickListener() {
                            @Override
                            public void onClickOkay() {
                                onActionCloseSlide();
                            }
                        });
                err.show();

            } else if ((ixriTra.getNumberOfPages() - 1) > ProductUtils.getMaxPagesForSelectedProduct(BookEditActivity.this)) {
                String msg = getString(R.string.txt_you_have_reached_the_maximum_number_of_pages);
                SimpleAlertDialog err = new SimpleAlertDialog(BookEditActivity.this,
                        getResources().getString(R.string.txt_oops_),
                        msg,
                        getResources().getString(R.string.txt_big_okay),
                        new SimpleAlertDialog.ClickListener() {
                            @Override
                            public void onClickOkay() {
                                onActionCloseSlide();
                            }
                        });
                err.show();
            } else {
                // Only a COMPLETED book may move on to sign-in or checkout; any other status only
                // logs.
                if (ixriTra != null && ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {

                    onActionCheckAndCloseSlide();

                    UserDataAnalyticsUtils.logEvent("tap_next");
                    AppsFlyerUtils.trackEvent(this, "tap_next");

                    // Sign in first when no user is logged in
                    if (OpenCartManager.getCurrentUser(BookEditActivity.this) == null) {
                        // The sign-in result comes back under request code 3002; checkout is not
                        // started here.
                        startActivityForResult(new Intent(BookEditActivity.this, SignInOptionsActivity.class), 3002);
                    } else {
                        // Saving again here gives checkout a project id for the current book; a
                        // null project stops silently.
                        final PrintProject project = saveProject();
                        if (project != null) {
                            startCheckoutActivity(project);
                        }
                    }
                } else {
                    Log.i(TAG, "actionNextButton: something wrong, can't go to the cart!");
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();

        }
    }

    private void onActionZoomStart() {
        Log.i(TAG, "onActionZoomStart: ");
        try {
            // Panels are closed by clearing the selection directly, not by performClick as in the
            // warning path, and the orientations panel is left as it is.
            if (getButtonCoverEdit().isSelected()) {
                getButtonCoverEdit().setSelected(false);
                getFrmTemplates().setVisibility(View.INVISIBLE);
                getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
            }
            if (getButtonBookSize().isSelected()) {
                getButtonBookSize().setSelected(false);
                getFrmBookSize().setVisibility(View.INVISIBLE);
                getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
            }
            if (getButtonBookBackground().isSelected()) {
                getButtonBookBackground().setSelected(false);
                getFrmBackground().setVisibility(View.INVISIBLE);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        try {
            getButtonGallery().setVisibility(View.GONE);
            // Dimmed to 0.3 and disabled, so the editing buttons cannot be used during zoom.
            getButtonCoverEdit().setAlpha(0.3F);
            getButtonCoverEdit().setEnabled(false);
            getButtonBookSize().setAlpha(0.3F);
            getButtonBookSize().setEnabled(false);
            getButtonBookBackground().setAlpha(0.3F);
            getButtonBookBackground().setEnabled(false);
            getButtonNext().setEnabled(false);
            // Set last, so an exception in an earlier line of this block leaves the flag false.
            isZoomInState = true;
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
}
