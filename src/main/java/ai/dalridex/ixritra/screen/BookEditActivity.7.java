package ai.dalridex.ixritra.screen;
import ai.ixritra.aibooks.dialog.SimpleAlertDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.view.ZoomUtilsV26;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.LayoutEngine;
import java.util.List;

/**
 * Screen for editing a photo book. It previews the spreads, switches book size, cover template,
 * background and orientation, and checks the book before moving on.
 */
public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    private static final String TAG;

    private SharedPreferences preferences;

    /**
     * True until the cover template list has been opened automatically once.
     */
    private boolean needToShowTemplateListView = true;

    private CoverLabelsAdapter coverLabelsAdapter;

    private ColorPickerAdapterV3 colorPickerAdapter;

    private BookEditPageAdapter previewPageAdapter;

    /**
     * NOT_FIXED_LAYOUT runs with layout analysis on and offers the size button.
     * FIXED_LAYOUT_AND_ENABLE_EDIT turns analysis off and offers the gallery picker instead.
     */
    enum EditBookMode {
        NOT_FIXED_LAYOUT,
        FIXED_LAYOUT_AND_ENABLE_EDIT
    }

    private EditBookMode currentEditBookMode;

    //Cache zoom state when user try to zoom preview book pages.
    private ZoomUtilsV26.ZoomState zoomState;
    /**
     * Set just before a book size switch reruns startUI, so the rerun reopens the book size panel.
     * startUI clears it again.
     */
    private boolean isNeedToShowBookSizeButtons;

    /**
     * Builds the whole screen and is called again after each book size switch, so every step must
     * tolerate a second run. Click listeners set here replace those from the previous run.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");
        try {
            // hide_analysing_ui hides the analysing overlay if it is shown. Failures here are only
            // logged, so the rest of the screen still builds.
            boolean isAnalysed = getIntent().getBooleanExtra("hide_analysing_ui", false);
            if (isAnalysed){
                try {
                    if (getFrmAnalysing().getVisibility() == View.VISIBLE) getFrmAnalysing().setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        getActionbarTitle().setText(getResources().getString(R.string.txt_book_edit));

        try {
            // The flip is a static setting on NativeLayoutBuilder. It is set in both directions so
            // that a value left by an earlier RTL book is cleared.
            if (ProductUtils.isRTLBookForSelectedProduct(this)){
                NativeLayoutBuilder.setFlip(true);//RTL book supported
            }else {
                NativeLayoutBuilder.setFlip(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean hideBookCategory = getIntent().getBooleanExtra("hide_book_category", false);

        // hide_book_category selects fixed layout mode: analysing off, gallery shown, size button
        // and analysing overlay hidden. Otherwise analysing is on, the gallery is hidden and the
        // size button is shown.
        if (hideBookCategory) {
            currentEditBookMode = EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT;
            LayoutEngine.setAnalysing(false);

            try {
                if (getButtonGallery().getVisibility() == View.GONE) getButtonGallery().setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getButtonBookSize().getVisibility() == View.VISIBLE) getButtonBookSize().setVisibility(View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getFrmAnalysing().getVisibility() == View.VISIBLE) getFrmAnalysing().setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            currentEditBookMode = EditBookMode.NOT_FIXED_LAYOUT;
            LayoutEngine.setAnalysing(true);

            try {
                if (getButtonGallery().getVisibility() == View.VISIBLE) getButtonGallery().setVisibility(View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getButtonBookSize().getVisibility() == View.GONE) getButtonBookSize().setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            // With equal minimum and maximum page counts there is no size to choose, so the size
            // button is dimmed and disabled. This applies only while the button is visible, so in
            // fixed layout mode it stays hidden and untouched.
            if (ProductUtils.getMinPagesForSelectedProduct(this) == ProductUtils.getMaxPagesForSelectedProduct(this)){
                if (getButtonBookSize().getVisibility() == View.VISIBLE) {
                    getButtonBookSize().setEnabled(false);
                    getButtonBookSize().setAlpha(0.3f);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "startUI: currentEditBookMode: "+currentEditBookMode);

        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButtonBack_analysis().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateLayoutAndButton();

        // Editing is allowed only for a book whose status is COMPLETED. This gates the zoom setup,
        // the page count validation and the automatic opening of the cover template list.
        boolean isAllowEdit = false;
        try {
            if (IxriTraUiEngine.getInstance().getIxriTra() != null
                    && IxriTraUiEngine.getInstance().getIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                isAllowEdit = true;
                try {
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null)
                        new TemplateUtil.SetBookFontsMapTask(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable() {
                            @Override
                            public void run() {
                                if (previewPageAdapter != null) {
                                    previewPageAdapter.updatePreviewPageNumberList("complete SetBookFontsMapTask");
                                }
                            }
                        }).execute();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    IxriTraUiEngine.getInstance().setPageTextColor(TemplateUtil.getDefaultPageTextColor(this));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Recreated on every startUI run, including reruns after a size switch.
        previewPageAdapter = new BookEditPageAdapter(this, isAllowEdit);
        previewPageAdapter.setOnItemClickListener(this);
        previewPageAdapter.setOnDipWarningClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the resolution warning icon toggles the warning message.
                if (getTvLowResolutionWarning().getVisibility() == View.GONE) {
                    showLowResolutionWarningMessage();
                } else {
                    hideLowResolutionWarningMessage();
                }
            }
        });
        getRecyclerViewPreviewPages().setHasFixedSize(true);
        // One span, so the preview pages form a single column.
        getRecyclerViewPreviewPages().setLayoutManager(new GridLayoutManager(BookEditActivity.this, 1));
        getRecyclerViewPreviewPages().setAdapter(previewPageAdapter);
        setSwipeForRecyclerView();

        try {
            Log.i(TAG, "startUI: currentEditBookMode: "+currentEditBookMode+", isAllowEdit: "+isAllowEdit);
            if (isAllowEdit) {
                ZoomUtilsV26.Callback zoomCallback = new ZoomUtilsV26.Callback() {
                    @Override
                    public void onZoomStart() {
                        Log.i(TAG, "onZoomStart: ");
                        onActionZoomStart();
                    }

                    @Override
                    public void onZoomEnd() {
                        Log.i(TAG, "onZoomEnd: ");
                        onActionZoomEnd();
                    }

                    @Override
                    public void onSingleTapConfirmed() {
                        Log.i(TAG, "onSingleTapConfirmed: ");
                        try {
                            hideAllDropDownView();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onScrollChanged(float percentX, float percentY) {
                    }
                    @Override
                    public void onZoomChanged(float zoomValue) {
                    }
                };
                // Zoom is set up only for editable books, and the returned state is kept in
                // zoomState.
                zoomState = ZoomUtilsV26.prepareZoom(this,
                        getViewPreviewPages(),
                        getRecyclerViewPreviewPages(),
                        zoomCallback,
                        R.id.layout_preview_page_spread_row,
                        true, false, new int[]{R.id.frmCoverSpread, R.id.frmPageSpread},
                        false
                );

                try {
                    IxriTraUiEngine.getInstance().validateBookNumOfPages(BookEditActivity.this, ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // The engine needs an adapter to read picker results and to start the single picker.
            // One backed by MediaPicker is installed only when none is set.
            if (IxriTraUiEngine.getInstance().getAdapter() == null) {
                Log.i(TAG, "startUI: somehow adapter is null. need to set it again.");
                IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
                    @Override
                    public String[] getPathList(Intent data) {
                        return MediaPicker.getPathList(data);
                    }

                    @Override
                    public void startPickerBySingle(Activity context, int requestCode, int min, int max, String filter) {
                        MediaPicker.startPickerBySingle(context, requestCode, min, max, filter);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getButtonNext().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.i(TAG, "onClick: Next button: currentEditBookMode: "+String.valueOf(currentEditBookMode));

                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                    // -2 marks "no empty page". Any result above -2, including -1, opens the empty
                    // pages dialog and stops the Next flow.
                    int firstEmptyPageFinal = -2;

                    if (ProductUtils.isLayflatBookForSelectedProduct(BookEditActivity.this)) {
                        boolean startWithSinglePage = ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this);
                        int firstEmptyPage = IxriTraUiEngine.getInstance().getFirstEmptyPageIndexForLayflatBook(BookEditActivity.this, startWithSinglePage);
                        Log.i(TAG, "onClick: layflat book, firstEmptyPage: "+firstEmptyPage);
                        firstEmptyPageFinal = firstEmptyPage;
                    }else {
                        if (ixriTra != null && ixriTra.getFirstEmptyPage() != null) {
                            firstEmptyPageFinal = ixriTra.getFirstEmptyPage();
                        }
                        // ixriTra can be null here. The try keeps the dereference in this log
                        // from ending the click handler.
                        try {
                            Log.i(TAG, "onClick: firstEmptyPage: "+firstEmptyPageFinal+", ixriTra.getFirstEmptyPage(): "+ixriTra.getFirstEmptyPage());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    if (firstEmptyPageFinal > -2) {
                        final int finalFirstEmptyPage = firstEmptyPageFinal;
                        SimpleAlertDialog defaultDialog = new SimpleAlertDialog(BookEditActivity.this, getResources().getString(R.string.txt_oops_), getResources().getString(R.string.txt_ixritra_has_empty_pages_),
                                getResources().getString(R.string.txt_big_okay),
                                new SimpleAlertDialog.ClickListener() {
                            @Override
                            public void onClickOkay() {
                                // Convert the page index to its spread position in the preview list
                                final int targetSpreadForLayflatBook = ((finalFirstEmptyPage + 1) / 2) + 1;
                                // Integer division pairs pages into list positions from 1 up. Page
                                // 0 goes to 1, pages 1 and 2 go to 2, and pages 3 and 4 go to 3.
                                // Index -1 also maps to 1, so position 0 is never the target.
                                getRecyclerViewPreviewPages().smoothScrollToPosition(targetSpreadForLayflatBook);
                                Log.i(TAG, "onClick: finalFirstEmptyPage: "+finalFirstEmptyPage+", targetSpread: "+targetSpreadForLayflatBook);
                            }
                        });
                        defaultDialog.show();
                        return;
                    }

                    // The checks run in a fixed order and each returns early: empty pages first,
                    // then a default title (only for covers whose text is printable), then low
                    // resolution. actionNextButton runs only when all of them pass.
                    if (!TemplateUtil.isNotTextPrintableCover(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())){
                        if (checkIsTitleDefault(ixriTra)){
                            return;
                        }
                    }

                    if (checkLowResolution(ixriTra)){
                        return;
                    }

                    actionNextButton(ixriTra);

                    try {
                        Log.i(TAG, "onClick: ixriTra.getNumberOfPages(): "+ixriTra.getNumberOfPages());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        IxriTraUiEngine.getInstance().getResourceStore().setIdButtonDeletePageViewBuilder(R.drawable.ic_deletebutton);

        getButtonCoverEdit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four top panels are exclusive. Opening one deselects the other buttons and
                // hides their frames, and a second tap on a selected button closes only its own
                // frame. The template list is built on first opening.
                if (!getButtonCoverEdit().isSelected()) {
                    if (coverLabelsAdapter == null) updateTemplateListView();
                    getButtonCoverEdit().setSelected(true);
                    getButtonBookSize().setSelected(false);
                    getButtonBookBackground().setSelected(false);
                    getButtonBookOrientations().setSelected(false);

                    getFrmTemplates().setVisibility(View.VISIBLE);
                    getFrmBookSize().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmBookOrientations().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }else {
                    getButtonCoverEdit().setSelected(false);
                    getFrmTemplates().setVisibility(View.GONE);
                }
            }
        });

        getButtonBookSize().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookSize().isSelected()) {
                    updateBookSizeButtonText();
                    getButtonCoverEdit().setSelected(false);
                    getButtonBookSize().setSelected(true);
                    getButtonBookBackground().setSelected(false);
                    getButtonBookOrientations().setSelected(false);

                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmBookSize().setVisibility(View.VISIBLE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmBookOrientations().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }else {
                    getButtonBookSize().setSelected(false);
                    getFrmBookSize().setVisibility(View.GONE);
                }
            }
        });

        getButtonBookBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookBackground().isSelected()) {
                    try {
                        // Preselects the picker entry for the current background: index 0 for
                        // auto, the matching color for a color background, and index 1 otherwise.
                        if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, -1)){
                            Log.i(TAG, "getButtonBookBackground: clicked: Auto bg");
                            colorPickerAdapter.setSelectedIndex(0);
                        }else {
                            if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, -1)){
                                int color = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, -1);
                                Log.i(TAG, "getButtonBookBackground: clicked: Color bg backgroundColor: "+color);
                                colorPickerAdapter.setSelectedIndexByColor(color);
                            }else {
                                Log.i(TAG, "getButtonBookBackground: clicked: Graphic bg");
                                colorPickerAdapter.setSelectedIndex(1);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    getButtonCoverEdit().setSelected(false);
                    getButtonBookSize().setSelected(false);
                    getButtonBookBackground().setSelected(true);
                    getButtonBookOrientations().setSelected(false);

                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmBookSize().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.VISIBLE);
                    getFrmBookOrientations().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }else {
                    getButtonBookBackground().setSelected(false);
                    getFrmBackground().setVisibility(View.GONE);
                }
                // Runs on both opening and closing the background panel.
                startHelpForBackground();
            }
        });

        getButtonBookOrientations().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other panels, this one leaves the second row of top buttons as it is.
                if (!getButtonBookOrientations().isSelected()) {
                    getButtonCoverEdit().setSelected(false);
                    getButtonBookSize().setSelected(false);
                    getButtonBookBackground().setSelected(false);
                    getButtonBookOrientations().setSelected(true);

                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmBookSize().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmBookOrientations().setVisibility(View.VISIBLE);
                }else {
                    getButtonBookOrientations().setSelected(false);
                    getFrmBookOrientations().setVisibility(View.GONE);
                }
            }
        });

        getButtonBookSquare().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookSquare().isSelected()) {
                    getButtonBookSquare().setSelected(true);
                    getButtonBookLandscape().setSelected(false);
                    getButtonBookPortrait().setSelected(false);
                }
            }
        });
        getButtonBookLandscape().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookLandscape().isSelected()) {
                    getButtonBookSquare().setSelected(false);
                    getButtonBookLandscape().setSelected(true);
                    getButtonBookPortrait().setSelected(false);
                }
            }
        });
        getButtonBookPortrait().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookPortrait().isSelected()) {
                    getButtonBookSquare().setSelected(false);
                    getButtonBookLandscape().setSelected(false);
                    getButtonBookPortrait().setSelected(true);
                }
            }
        });
        // Square is the only orientation offered. It is selected through its own listener, and the
        // other two are dimmed and disabled.
        getButtonBookSquare().performClick();
        getButtonBookLandscape().setAlpha(0.3f);
        getButtonBookLandscape().setEnabled(false);
        getButtonBookPortrait().setAlpha(0.3f);
        getButtonBookPortrait().setEnabled(false);

        getRecyclerViewPreviewPages().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // performClick on a selected button runs its close path, so any scroll state
                // change closes whichever panel is open.
                if (getButtonCoverEdit().isSelected()) getButtonCoverEdit().performClick();
                if (getButtonBookSize().isSelected()) getButtonBookSize().performClick();
                if (getButtonBookBackground().isSelected()) getButtonBookBackground().performClick();
                if (getButtonBookOrientations().isSelected()) getButtonBookOrientations().performClick();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        getButtonBookSizeSmall().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 24 PP");
                Runnable bookSizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Index 0 is the small size, 1 the large and 2 auto, so the list must hold
                        // at least three entries. The switch happens only when the chosen
                        // parameters differ from the current book, so tapping the current size
                        // does nothing.
                        List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && !IxriTraUiEngine.ixriTraParametersEqual(parameters.get(0), IxriTraUiEngine.getInstance().getIxriTra())) {
                            IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, parameters.get(0));
                            isNeedToShowBookSizeButtons = true;
                            // Rebuilds the whole screen for the new page count. The flag set above
                            // makes the rerun reopen the size panel.
                            startUI();
                            try {
                                showSwitchingBookOptionToast();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                IxriTraUiEngine.getInstance().showDiscardPhotoToast(BookEditActivity.this, BookEditActivity.this.getResources().getString(R.string.txt_ai_has_discarded__d_photos_to_fit_into_less_pages__we_have_tried_to_keep_the_story_intact__tap_on_the_photo_picker_button_below_to_see_which_photos_are_retained_));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                bookSizeRunnable.run();
            }
        });
        getButtonBookSizeLarge().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 48 PP");
                Runnable bookSizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && !IxriTraUiEngine.ixriTraParametersEqual(parameters.get(1), IxriTraUiEngine.getInstance().getIxriTra())) {
                            IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, parameters.get(1));
                            isNeedToShowBookSizeButtons = true;
                            startUI();
                            try {
                                showSwitchingBookOptionToast();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                IxriTraUiEngine.getInstance().showDiscardPhotoToast(BookEditActivity.this, BookEditActivity.this.getResources().getString(R.string.txt_ai_has_discarded__d_photos_to_fit_into_less_pages__we_have_tried_to_keep_the_story_intact__tap_on_the_photo_picker_button_below_to_see_which_photos_are_retained_));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                bookSizeRunnable.run();
            }
        });

        getButtonBookSizeAuto().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: AUTO");
                Runnable bookSizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && !IxriTraUiEngine.ixriTraParametersEqual(parameters.get(2), IxriTraUiEngine.getInstance().getIxriTra())) {
                            IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, parameters.get(2));
                            isNeedToShowBookSizeButtons = true;
                            startUI();
                            try {
                                showSwitchingBookOptionToast();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                IxriTraUiEngine.getInstance().showDiscardPhotoToast(BookEditActivity.this, BookEditActivity.this.getResources().getString(R.string.txt_ai_has_discarded__d_photos_to_fit_into_less_pages__we_have_tried_to_keep_the_story_intact__tap_on_the_photo_picker_button_below_to_see_which_photos_are_retained_));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                bookSizeRunnable.run();
            }
        });

        // startUI runs again after a book size switch. This flag reopens the size panel on that
        // rerun, and it is cleared right after so that a later plain call leaves the panel closed.
        if (isNeedToShowBookSizeButtons && !getButtonBookSize().isSelected()){
            getButtonBookSize().performClick();
        }
        isNeedToShowBookSizeButtons = false;
        try {
            // Any failure here, including a list shorter than three, falls back to selecting the
            // small size. A book matching none of the three parameter sets also gets the small
            // size.
            List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = 
                    IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
            if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                    IxriTraUiEngine.ixriTraParametersEqual(parameters.get(0), IxriTraUiEngine.getInstance().getIxriTra())){
                Log.i(TAG, "startUI: booksize 24");
                getButtonBookSizeSmall().setSelected(true);
                getButtonBookSizeLarge().setSelected(false);
                getButtonBookSizeAuto().setSelected(false);
            }else if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                    IxriTraUiEngine.ixriTraParametersEqual(parameters.get(1), IxriTraUiEngine.getInstance().getIxriTra())){
                Log.i(TAG, "startUI: booksize 48");
                getButtonBookSizeSmall().setSelected(false);
                getButtonBookSizeLarge().setSelected(true);
                getButtonBookSizeAuto().setSelected(false);
            }else if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                    IxriTraUiEngine.ixriTraParametersEqual(parameters.get(2), IxriTraUiEngine.getInstance().getIxriTra())){
                Log.i(TAG, "startUI: booksize Auto");
                getButtonBookSizeSmall().setSelected(false);
                getButtonBookSizeLarge().setSelected(false);
                getButtonBookSizeAuto().setSelected(true);
            }else {
                Log.i(TAG, "startUI: booksize default");
                getButtonBookSizeSmall().setSelected(true);
                getButtonBookSizeLarge().setSelected(false);
                getButtonBookSizeAuto().setSelected(false);
            }
        } catch (Throwable e) {
            Log.i(TAG, "startUI: booksize exception");
            getButtonBookSizeSmall().setSelected(true);
            getButtonBookSizeLarge().setSelected(false);
            getButtonBookSizeAuto().setSelected(false);
            e.printStackTrace();
        }

        getButtonGallery().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result arrives with request code 10014, limited to the picker's own minimum
                // and maximum photo counts.
                MediaPicker.startPickerBySingle(BookEditActivity.this, 10014, MediaPicker.getMinSelectPhotos(), MediaPicker.getMaxSelectPhotos(), null);
            }
        });





        TemplateData defaultCoverTemplate = (TemplateData) TemplateUtil.getMapDefaultCoverTemplate().get(((StoryApplication)getApplication()).getSelectedProduct().getId());
        
        // With no default cover template cached for the selected product, a download listener is
        // installed, the cover's revision is checked and the cover is verified, all behind a
        // progress dialog.
        if (defaultCoverTemplate == null){
            try {
                if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                        IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() != null){
                    try {
                        // Every exit hides this dialog: the download finishing or failing, or an
                        // exception in the revision check or in this block.
                        showProgressDialog();

                        IxriTraUiEngine.DownloadTemplateAdapter adapter = new IxriTraUiEngine.DownloadTemplateAdapter() {
                            @Override
                            public void onStartedDownload(String templateId) {
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onStartedDownload: ");
                            }

                            @Override
                            public void onFinishedDownload(String templateId) {
                                // Repeats the font mapping and text color setup done above for
                                // completed books, then redraws the book with the downloaded
                                // cover.
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onFinishedDownload: ");
                                try {
                                    if (IxriTraUiEngine.getInstance().getIxriTra() != null)
                                        new TemplateUtil.SetBookFontsMapTask(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable() {
                                            @Override
                                            public void run() {
                                                if (previewPageAdapter != null) previewPageAdapter.updatePreviewPageNumberList("complete SetBookFontsMapTask");
                                            }
                                        }).execute();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                try {
                                    IxriTraUiEngine.getInstance().setPageTextColor(TemplateUtil.getDefaultPageTextColor(BookEditActivity.this));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                refreshBook();
                                hideProgressDialog();
                            }

                            @Override
                            public void onProgressDownload(String templateId, int progress) {
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onProgressDownload: ");
                            }

                            @Override
                            public void onErrorDownload(String templateId, int errorCode) {
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onErrorDownload: templateId: "+templateId);
                                hideProgressDialog();
                            }
                        };
                        IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(adapter);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    
                    try {
                        Log.i(TAG, "startUI: there is a default cover > check revision! coverTemplate: "+IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                        TemplateUtil.checkRevisionAndUpdateCover(this, getStoryApplication().getSelectedProduct().getId(), IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                    
                    checkExistCover(true);
                }else {
                    Log.i(TAG, "startUI: ixritra is null!");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                hideProgressDialog();
            }
        }else {
            // Opens the template list once per activity instance for an editable book. The flag
            // keeps later reruns from reopening it.
            if (isAllowEdit && needToShowTemplateListView) {
                getButtonCoverEdit().performClick();
                needToShowTemplateListView = false;
            }
            Log.i(TAG, "startUI: skip checking cover");
        }

        // Tapping outside the panels closes any open drop down.
        getRootLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: RootLayout");
                try {
                    hideAllDropDownView();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
