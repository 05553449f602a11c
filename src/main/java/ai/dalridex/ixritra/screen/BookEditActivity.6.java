package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Book preview editing screen. It routes results from the screens it opens and toggles the buy and
 * book-size buttons.
 */
public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG;

    private SharedPreferences preferences;

    private BookEditPageAdapter previewPageAdapter;

    private ColorPickerAdapterV3 colorPickerAdapter;

    /**
     * This stays -1 until a page is chosen for editing, and request 2001 redraws that position.
     */
    private int updatingPagePosition = -1;

    enum EditBookMode {
        NOT_FIXED_LAYOUT,
        FIXED_LAYOUT_AND_ENABLE_EDIT
    }

    /**
     * This is null until a mode is set, and null compares unequal to FIXED_LAYOUT_AND_ENABLE_EDIT.
     */
    private EditBookMode currentEditBookMode;

    public void updateLayoutAndButton() {
        Log.i(TAG, "updateLayoutAndButton: ");
        try {
            boolean isBuyNowButtonUpdated = false;

            final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
            // Fixed layout mode shows price, Next and title whatever the collection's progress.
            if (currentEditBookMode == EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT) {
                getTvProgress().setVisibility(View.GONE);
                getTextPrice().setVisibility(View.VISIBLE);
                getButtonNext().setVisibility(View.VISIBLE);
                getActionbarTitle().setVisibility(View.VISIBLE);

                isBuyNowButtonUpdated = true;

            } else if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED
                    && collectionWithIxriTra.getCurrentProgress() >= 100.0) {
                getTvProgress().setVisibility(View.GONE);
                getTextPrice().setVisibility(View.VISIBLE);

                // Next stays invisible, but keeps its space, while the done-analysis frame is
                // showing.
                if (getFrmDoneAnalysis().getVisibility() == View.VISIBLE) {
                    getButtonNext().setVisibility(View.INVISIBLE);
                } else {
                    getButtonNext().setVisibility(View.VISIBLE);
                }

                getActionbarTitle().setVisibility(View.VISIBLE);

                isBuyNowButtonUpdated = true;

            }

            // This is reached when neither mode nor a completed collection applies. Hidden views
            // keep their layout space.
            if (!isBuyNowButtonUpdated) {
                getTextPrice().setVisibility(View.INVISIBLE);
                getButtonNext().setVisibility(View.INVISIBLE);
                getActionbarTitle().setVisibility(View.INVISIBLE);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This is a separate try, so a failure while setting visibilities still lets the size
        // buttons update.
        try {
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();

            if (collectionWithIxriTra != null && collectionWithIxriTra.getIxriTraList() != null) {
                Log.i(TAG, "updateLayoutAndButton: collectionWithIxriTra.getIxriTraList().size(): " + collectionWithIxriTra.getIxriTraList().size());
            }

            CollectionMediaDescriptorDatabase.IxriTra basicIxritra = null;
            CollectionMediaDescriptorDatabase.IxriTra suggestedIxritra = null;
            CollectionMediaDescriptorDatabase.IxriTra maximumIxritra = null;
            if (collectionWithIxriTra != null) {
                try {
                    // The first three books of the current request are basic, suggested and maximum, in that order
                    for (CollectionMediaDescriptorDatabase.IxriTra book : collectionWithIxriTra.getIxriTraList()) {

                        // Only books from the same request as the current photo book count. List
                        // order decides each role, and matches after the third are ignored.
                        if (book != null && book.getRequestTime() != null && IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getRequestTime() != null
                                && book.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                            Log.i(TAG, "updateLayoutAndButton: book.size: " + book.getNumberOfPages());
                            if (basicIxritra == null) {
                                basicIxritra = book;
                            } else if (basicIxritra != null && suggestedIxritra == null) {
                                suggestedIxritra = book;
                            } else if (basicIxritra != null && suggestedIxritra != null && maximumIxritra == null) {
                                maximumIxritra = book;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (basicIxritra != null) {
                Log.i(TAG, "updateLayoutAndButton: basicIxritra.getNumberOfPages(): " + basicIxritra.getNumberOfPages());
            }
            if (suggestedIxritra != null) {
                Log.i(TAG, "updateLayoutAndButton: suggestedIxritra.getNumberOfPages(): " + suggestedIxritra.getNumberOfPages());
            }
            if (maximumIxritra != null) {
                Log.i(TAG, "updateLayoutAndButton: maximumIxritra.getNumberOfPages(): " + maximumIxritra.getNumberOfPages());
            }

            Log.i(TAG, "updateLayoutAndButton: currentEditBookMode: " + currentEditBookMode);
            // In fixed layout mode the size buttons keep whatever state they already had.
            if (collectionWithIxriTra != null && currentEditBookMode != EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT) {
                // Suggested is only filled after basic, so basic is non-null whenever this test
                // reaches the comparison. Large needs strictly more pages than basic.
                if (suggestedIxritra != null && suggestedIxritra.getNumberOfPages() != null && suggestedIxritra.getNumberOfPages() > basicIxritra.getNumberOfPages()) {
                    getButtonBookSizeLarge().setEnabled(true);
                    getButtonBookSizeLarge().setAlpha(1.0f);
                } else {
                    getButtonBookSizeLarge().setEnabled(false);
                    getButtonBookSizeLarge().setAlpha(0.3f);
                }

                if (basicIxritra != null) {
                    Log.i(TAG, "updateLayoutAndButton: 1 basicIxritra.getNumberOfPages(): " + basicIxritra.getNumberOfPages());
                }
                if (suggestedIxritra != null) {
                    Log.i(TAG, "updateLayoutAndButton: 1 suggestedIxritra.getNumberOfPages(): " + suggestedIxritra.getNumberOfPages());
                }
                if (maximumIxritra != null) {
                    Log.i(TAG, "updateLayoutAndButton: 1 maximumIxritra.getNumberOfPages(): " + maximumIxritra.getNumberOfPages());
                }

                // Auto is enabled only when page counts strictly rise from basic to suggested to
                // maximum. For example, 20, 24, 30 enables it, and 20, 24, 24 does not. Maximum is
                // set only after suggested and basic, so neither is null here.
                if (maximumIxritra != null && maximumIxritra.getNumberOfPages() != null && suggestedIxritra.getNumberOfPages() > basicIxritra.getNumberOfPages()
                        && maximumIxritra.getNumberOfPages() > suggestedIxritra.getNumberOfPages()) {
                    getButtonBookSizeAuto().setEnabled(true);
                    getButtonBookSizeAuto().setAlpha(1.0f);
                } else {
                    getButtonBookSizeAuto().setEnabled(false);
                    getButtonBookSizeAuto().setAlpha(0.3f);
                }
            }

            Log.i(TAG, "updateLayoutAndButton: currentEditBookMode: " + currentEditBookMode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // This result returns early, so neither the engine callback nor super sees it. A null or
        // empty photo list does nothing.
        if (requestCode == 10014) {
            if (data != null) {
                try {
                    ArrayList<String> selected = data.getStringArrayListExtra("photos");
                    if (selected != null && selected.size() > 0) {
                        createIxriTraFromThePhotos(this, selected);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return;
        } else if (requestCode == 2001) {
            Log.i(TAG, "onActivityResult: need to update item if there is any changes by user.");
            previewPageAdapter.notifyItemChanged(updatingPagePosition);
        }

        try {
            // Every request code except 10014 reaches the engine callback, including 2001 and the
            // ones handled below.
            IxriTraUiEngine.OnActivityResultCallback activityResultCallback = IxriTraUiEngine.getInstance().getOnActivityResultCallback();
            if (activityResultCallback != null) {
                activityResultCallback.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // A confirmed 3001 closes this screen and passes RESULT_OK back to its caller.
            if (requestCode == 3001) {
                setResult(RESULT_OK);
                finish();
            } else if (requestCode == 3002) {
                // Checkout opens only when saving returns a project.
                PrintProject project = saveProject();

                if (project != null) {
                    startCheckoutActivity(project);
                }
            }

            if (requestCode == 2003) {
                if (data != null) {
                    try {
                        int currentStartPageNumber = data.getIntExtra("currentStartPageNumber", 0);
                        // Integer division maps a page number to a preview position, one past the
                        // spread index. For example, page 0 goes to position 1, pages 1 and 2 go
                        // to 2, and pages 3 and 4 go to 3. A missing extra defaults to 0, which
                        // gives position 1.
                        int targetSpread = (currentStartPageNumber + 1) / 2 + 1;
                        Log.i(TAG, "onActivityResult: currentStartPageNumber: " + currentStartPageNumber + ", targetSpread: " + targetSpread);
                        getRecyclerViewPreviewPages().scrollToPosition(targetSpread);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            if (requestCode == 2004) {
                try {
                    updateTemplateListView();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void createIxriTraFromThePhotos(final Context context, List<String> fileList) {
        Log.i(TAG, "createIxriTraFromThePhotos+");
        // The array is final so the posted runnable can read it after this method returns.
        final String[] fileArray = new String[fileList.size()];
        for(int i = 0; i < fileList.size(); i++) {
            fileArray[i] = fileList.get(i);
        }

        // The current collection is cleared before the manual collection is built on the named
        // thread.
        IxriTraUiEngine.getInstance().setCollection(getApplicationContext(), null);
        ThreadFactory.post("START_MANUAL_AS", new Runnable() {
            @Override
            public void run() {
                IxriTraUiEngine.getInstance().onManualCollection(getApplicationContext(),fileArray, CollectionMediaDescriptorDatabase.Type.MANUAL_SELECT_ALL);
                ThreadFactory.quit("START_MANUAL_AS");

                try {
                    // The story is updated only after onManualCollection returns, and only when
                    // the resulting collection has an id.
                    if (IxriTraUiEngine.getInstance().getCollectionWithIxriTra() != null
                            && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCollectionId() != null
                    ) {
                        IMPUtils.updateStory(BookEditActivity.this, IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCollectionId());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        IxriTraUiEngine.getInstance().setCurrentCollection(context, IxriTraUiEngine.getInstance().getCollectionWithIxriTra(), false);

        getProgressBar().setProgress(0);

        // Leaving fixed layout mode makes updateLayoutAndButton wait for a completed collection
        // again.
        currentEditBookMode = EditBookMode.NOT_FIXED_LAYOUT;

        if (getFrmAnalysing().getVisibility() == View.GONE) {
            getFrmAnalysing().setVisibility(View.VISIBLE);
        }

        try {
            // Restart this screen so it shows the newly created book
            Intent intent = getIntent();
            // The screen relaunches with its own intent. These extras make the new instance show
            // the book category and save the book.
            intent.putExtra("hide_book_category", false);
            intent.putExtra("need_to_save_book", true);

            startActivity(intent);

            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onActionCloseSlide() {
        Log.i(TAG, "onActionCloseSlide: ");

        // Posting defers the reset to a later pass of the UI thread's message queue.
        getButtonNext().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (previewPageAdapter != null && getRecyclerViewPreviewPages() != null) {
                        LinearLayoutManager manager = (LinearLayoutManager)getRecyclerViewPreviewPages().getLayoutManager();
                        for (int i = 0; i < previewPageAdapter.getItemCount(); i++) {
                            // findViewByPosition returns null for items with no attached view, so
                            // only those views get their slide reset.
                            if (manager.findViewByPosition(i) != null) {
                                Log.i(TAG, "onActionCloseSlide: i: " + i + " - close");
                                HorizontalScrollView scroller = manager.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                                if (scroller != null) {
                                    scroller.scrollTo(0, 0);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onActionCheckAndCloseSlide() {
        Log.i(TAG, "onActionCheckAndCloseSlide: ");
        try {
            // The position is stored as a string, and "-1" means nothing is open. A non-numeric
            // value throws and is caught, so no slide is closed.
            int previousPosition = Integer.valueOf(preferences.getString("preview.previous.position","-1"));
            Log.i(TAG, "onActionCheckAndCloseSlide: previousPosition: " + previousPosition);
            if (previousPosition > -1) {
                onActionCloseSlide();
                // The reset to "-1" is written synchronously, so the next check sees it right
                // away.
                preferences.edit().putString("preview.previous.position", "-1").commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initColorPicker() {
        colorPickerAdapter = new ColorPickerAdapterV3(this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV3.ItemClickListener() {
            @Override
            public void onItemClick(View view, int backgroundColor, int position) {
                try {
                    // Position 0 is the auto background, position 1 the graphic background, the rest are colors
                    if (position == 1) {
                        Log.i(TAG, "onItemClick: graphic page background for all");
                        IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(BookEditActivity.this, false, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "user");
                        previewPageAdapter.notifyDataSetChanged();
                    } else if (position == 0) {
                        Log.i(TAG, "onItemClick: auto page background for all");
                        IxriTraUiEngine.getInstance().updateAllAutoPageBackground(BookEditActivity.this, "user", new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int startPage, int backgroundColor) {
                                try {
                                    // This uses the same page-to-position rule as the page jump
                                    // result: startPage 5 gives (6 / 2) + 1 = 4. Only that one
                                    // item is redrawn, once its auto color is ready.
                                    int targetSpread = (startPage + 1) / 2 + 1;
                                    Log.i(TAG, "onItemClick: onReady: startPage: " + startPage + ", color: " + backgroundColor + ", (startPage/2 + 1): " + targetSpread);
                                    previewPageAdapter.notifyItemChanged(targetSpread);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Log.i(TAG, "onItemClick: color = " + backgroundColor);
                        IxriTraUiEngine.getInstance().updateAllColorPageBackground(BookEditActivity.this, backgroundColor, "user");
                        // The mask drops the alpha byte, so 0xFF336699 logs and tracks as
                        // "#336699".
                        String hexColor = String.format("#%06X", 0xFFFFFF & backgroundColor);
                        Log.i(TAG, "onItemClick: hexColor: " + hexColor);

                        UserDataAnalyticsUtils.logEvent("action_change_page_background", "color_code", hexColor);
                        AppsFlyerUtils.trackEvent(BookEditActivity.this, "action_change_page_background", "color_code", hexColor);

                        previewPageAdapter.notifyDataSetChanged();
                    }

                    // Every picker choice marks the book as user-edited. In the auto branch this
                    // happens before the per-page callbacks arrive.
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "colorPickerFromBookEdit");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        getRvBackground().setHasFixedSize(true);
        // Eight columns per row in the background picker.
        getRvBackground().setLayoutManager(new GridLayoutManager(this, 8));
        getRvBackground().setAdapter(colorPickerAdapter);

        try {
            // Auto is checked before color, and anything else counts as graphic. The selected
            // index follows the picker layout: 0 is auto, 1 is graphic.
            if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, -1)) {
                Log.i(TAG, "initColorPicker: Auto bg");
                colorPickerAdapter.setSelectedIndex(0);
            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, -1)) {
                int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, -1);
                Log.i(TAG, "initColorPicker: Color bg backgroundColor: " + backgroundColor);
                colorPickerAdapter.setSelectedIndexByColor(backgroundColor);
            } else {
                Log.i(TAG, "initColorPicker: Graphic bg");
                colorPickerAdapter.setSelectedIndex(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
