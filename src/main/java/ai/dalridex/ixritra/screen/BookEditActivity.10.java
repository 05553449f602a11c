package ai.dalridex.ixritra.screen;
import ai.ixritra.aibooks.dialog.ChangedToDefaultCoverDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.story.StoryApplication;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import java.util.ArrayList;
import java.util.List;

public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG;

    private CoverLabelsAdapter coverLabelsAdapter;
    private BookEditPageAdapter previewPageAdapter;

    private void startHelpJourney() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        // The 250 ms delay gives the lists time to lay out before their rows are looked up. Any
        // row still missing is returned as null, and its help step is dropped.
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(getString(R.string.txt_book_edit_help_overlay_message), "book_edit_book_completed"));

                helpJourneyItems.add(new HelpJourneyItem(getString(R.string.txt_unpinch_to_zoom_into_a_page_or_even_a_photo), "book_edit_book_unpinch"));
                helpJourneyItems.add(new HelpJourneyItem(getButtonBookSize(), getString(R.string.txt_find_up_to_3_auto_flowed_books_which_ai_has_created_for_you_with_varying_number_of_pages), "book_edit_book_size_button"));
                helpJourneyItems.add(new HelpJourneyItem(getViewPagerCover(), getString(R.string.txt_try_on_different_cover_templates), "book_edit_book_templates"));
                RecyclerView.LayoutManager layoutManager = getRecyclerViewPreviewPages().getLayoutManager();
                if (layoutManager != null) {
                    // The first page row is at position 1 when the product starts with a single
                    // page, otherwise at position 2. Every step below that points into a row
                    // depends on this offset.
                    View view = layoutManager.findViewByPosition(1);
                    if(!ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this)) {
                        view = layoutManager.findViewByPosition(2);
                    }
                    if (view != null) {
                        helpJourneyItems.add(new HelpJourneyItem(view, getString(R.string.txt_tap_any_page_to_edit_swipe_left_to_delete), "book_edit_first_page", false));
                        View btnAddSpread = view.findViewById(R.id.btnAddSpread);
                        if (btnAddSpread != null && btnAddSpread.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnAddSpread, getString(R.string.txt_add_page_spread), "book_edit_add_page_spread", false));
                        }
                        // This is the row right after the first page row, using the same offset,
                        // so it is position 2 or 3.
                        View nextView = layoutManager.findViewByPosition(2);
                        if(!ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this)) {
                            nextView = layoutManager.findViewByPosition(3);
                        }
                        if (nextView != null) {
                            View ivRearrangeSpread = nextView.findViewById(R.id.ivRearrangeSpread);
                            if (ivRearrangeSpread != null && ivRearrangeSpread.getVisibility() == View.VISIBLE) {
                                helpJourneyItems.add(new HelpJourneyItem(ivRearrangeSpread, getString(R.string.txt_rearrange_page_spread), "book_edit_re_arrange_spread", false));
                            }
                        }

                        View btnToggleLayoutLeft = view.findViewById(R.id.btnToggleLayoutLeft);
                        View btnToggleLayoutRight = view.findViewById(R.id.btnToggleLayoutRight);
                        View btnToggleLayoutCenter = view.findViewById(R.id.btnToggleLayoutCenter);
                        // Only one layout-toggle step is added. It goes to the first visible
                        // button, checked left, then right, then center, and all three share one
                        // key.
                        if (btnToggleLayoutLeft != null && btnToggleLayoutLeft.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnToggleLayoutLeft, getString(R.string.txt_tap_to_change_layouts), "book_edit_toggle_layout", false));
                        } else if (btnToggleLayoutRight != null && btnToggleLayoutRight.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnToggleLayoutRight, getString(R.string.txt_tap_to_change_layouts), "book_edit_toggle_layout", false));
                        } else if (btnToggleLayoutCenter != null && btnToggleLayoutCenter.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnToggleLayoutCenter, getString(R.string.txt_tap_to_change_layouts), "book_edit_toggle_layout", false));
                        }
                    }

                    // The gallery step is added only when the layout manager exists. The journey
                    // itself starts either way.
                    helpJourneyItems.add(new HelpJourneyItem(getButtonGallery(), getString(R.string.txt_quick_access_to_the_photo_picker_to_pick_more_or_remove_what_ai_has_chosen), "book_edit_gallery_button"));
                }
                HelpUtils.setRecyclerView(getRecyclerViewPreviewPages());
                HelpUtils.startHelpJourney(BookEditActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }

    private void startHelpForBackground() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                RecyclerView.LayoutManager layoutManager = getRvBackground().getLayoutManager();
                if (layoutManager != null) {
                    View view = layoutManager.findViewByPosition(0);
                    if (view != null) {
                        helpJourneyItems.add(new HelpJourneyItem(view, getString(R.string.txt_ask_ai_to_blend_a_page_color_based_on_photos), "book_edit_bg_color_auto"));
                    }
                    // Position 0 is the auto-color swatch and position 1 is the graphic one. If
                    // neither row is laid out yet, the journey starts with an empty list.
                    view = layoutManager.findViewByPosition(1);
                    if (view != null) {
                        helpJourneyItems.add(new HelpJourneyItem(view, getString(R.string.txt_revert_to_the_cover_themed_backgrounds), "book_edit_bg_color_graphic"));
                    }
                    HelpUtils.startHelpJourney(BookEditActivity.this, helpJourneyItems, spotLightView);
                }
            }
        }, 250);
    }

    /**
     * Set on each update of the template pager. The listener code in that method uses a local copy
     * of the same id instead of this field.
     */
    private int productId;
    /**
     * update TemplateListView
     */
    private void updateTemplateListView() {
        try {
            Log.i(TAG, "updateTemplateListView: + ");
            if(IxriTraUiEngine.getInstance().getIxriTra() != null) {
                productId = getStoryApplication().getSelectedProduct().getId();
                // set up ViewPager's adapter
                coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                getViewPagerCover().setAdapter(coverLabelsAdapter);
                try {
                    // Asks the adapter for every item ahead of time and throws the results away. A
                    // failure at one index is logged and the loop moves on to the next.
                    for (int i = 0; i < coverLabelsAdapter.getCount(); i++) {
                        try {
                            coverLabelsAdapter.getItem(i);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The arrows stay hidden unless a label list is cached for the selected product.
                getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
                getButtonCoverPagerArrowRight().setVisibility(View.GONE);
                int productId = ((StoryApplication) getApplication()).getSelectedProduct().getId();
                List<Label> labelList = TemplateUtil.getMapLabelList().get(productId);

                if (labelList != null) {
                    Log.i(TAG, "updateTemplateListView: labelList.size(): " + labelList.size());
                    getButtonCoverPagerArrowLeft().setVisibility(View.VISIBLE);
                    getButtonCoverPagerArrowRight().setVisibility(View.VISIBLE);
                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                    // This count is captured once. The page listener compares against it, so later
                    // changes to the adapter's count are not seen by it.
                    final int totalNumofPage = getViewPagerCover().getAdapter().getCount();
                    // Each call to this method adds another listener. They all apply the same
                    // enable rule.
                    getViewPagerCover().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                        }

                        @Override
                        public void onPageSelected(int position) {
                            try {
                                Log.i(TAG, "updateTemplateListView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
                                // For example, with 5 pages, position 0 disables the left arrow,
                                // position 4 disables the right one, and positions 1 to 3 enable
                                // both. With 1 page, both arrows are disabled.
                                if (position > 0) {
                                    getButtonCoverPagerArrowLeft().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowLeft().setEnabled(false);
                                }
                                if (position < totalNumofPage - 1) {
                                    getButtonCoverPagerArrowRight().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowRight().setEnabled(false);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    getButtonCoverPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ViewPager clamps the index, so stepping past the first or last page
                            // keeps the pager where it is.
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
                        }
                    });
                    getButtonCoverPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() + 1);
                        }
                    });
                    Log.i(TAG, "updateTemplateListView: totalNumofPage: " + totalNumofPage);
                    // The listener is not called for the starting page, so the arrows are set to
                    // match position 0 here.
                    getButtonCoverPagerArrowLeft().setEnabled(false);
                    if (totalNumofPage > 1) {
                        getButtonCoverPagerArrowRight().setEnabled(true);
                    } else {
                        getButtonCoverPagerArrowRight().setEnabled(false);
                    }

                    try {
                        // Posting waits until the pager has taken the new adapter. The inner
                        // runOnUiThread then runs right away, because the post already runs on the
                        // UI thread.
                        getViewPagerCover().post(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int selectedLabelIndex = TemplateUtil.findSelectedLabelIndex(BookEditActivity.this, productId);
                                            Log.i(TAG, "updateTemplateListView: selectedLabelIndex: " + selectedLabelIndex);
                                            // The saved label index is applied only when it is
                                            // below the adapter's count. Otherwise the pager stays
                                            // on its first page.
                                            if (getViewPagerCover() != null && getViewPagerCover().getAdapter() != null && getViewPagerCover().getAdapter().getCount() > selectedLabelIndex) {
                                                Log.i(TAG, "updateTemplateListView: getViewPagerCover().getAdapter().getCount(): " + getViewPagerCover().getAdapter().getCount());
                                                getViewPagerCover().setCurrentItem(selectedLabelIndex);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "updateTemplateListView: labelList is null!");
                }
            } else {
                Log.i(TAG, "updateTemplateListView: ixritra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * refresh book
     */
    private void refreshBook() {
        Log.i(TAG, "refreshBook: +");
        try {
            // Wrapped in runOnUiThread so download callbacks can call this from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewPageAdapter != null) {
                        try {
                            // The cover row's control builder is reset before the data change, so
                            // rebinding starts from a fresh builder.
                            if (previewPageAdapter.getCurrentHolder(0) != null) {
                                previewPageAdapter.getCurrentHolder(0).resetCoverControlBuilder();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        previewPageAdapter.notifyDataSetChanged();
                    }
                }

            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * check default cover is exist or not
     */
    private void checkExistCover(final boolean showTemplateView) {
        Log.i(TAG, "checkExistCover: showTemplateView: " + showTemplateView);
        int productId = ((StoryApplication) getApplication()).getSelectedProduct().getId();
        TemplateData defaultCoverTemplate = TemplateUtil.getMapDefaultCoverTemplate().get(productId);
        List<Label> labels = TemplateUtil.getMapLabelList().get(productId);
        if(defaultCoverTemplate != null && labels != null && labels.size() > 0) {
            Log.i(TAG, "checkExistCover: skip checking cover");
        } else {
            try {
                Log.i(TAG, "checkExistCover: +");
                if(showTemplateView) {
                    showExistCoverProgressDialog();
                }
                // The callback is registered before the check starts below, so it is in place
                // whenever the check reports.
                IxriTraUiEngine.getInstance().setCheckExistCoverAdapter(new IxriTraUiEngine.CheckExistCoverAdapter() {
                    @Override
                    public void onFinishedDownload(String templateId) {
                        Log.i(TAG, "checkExistCover: setCheckExistCoverAdapter: onFinishedDownload: ");
                        hideExistCoverProgressDialog(showTemplateView);
                    }

                    @Override
                    public void onErrorDownload(String templateId, int errorCode) {
                        Log.i(TAG, "checkExistCover: setCheckExistCoverAdapter: onErrorDownload: templateId: " + templateId + ", errorCode: " + errorCode);
                        // The error code arrives as an int and is matched against the enum's
                        // ordinal. Reordering DownloadTemplateErrorCode changes which code means
                        // NOT_EXIST.
                        if(errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NOT_EXIST.ordinal()) {
                            // When the cover does not exist, the default cover is downloaded. On
                            // success, the book and the template pager are rebuilt, the user is
                            // told, and the edit status is marked saved.
                            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                @Override
                                public void onStartedDownload(String templateId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shows the dialog even when the caller passed
                                            // showTemplateView as false.
                                            showExistCoverProgressDialog();
                                        }
                                    });
                                }

                                @Override
                                public void onFinishedDownload(String templateId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideExistCoverProgressDialog(showTemplateView);
                                            refreshBook();
                                            updateTemplateListView();
                                            new ChangedToDefaultCoverDialog(BookEditActivity.this).show();
                                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "default cover changed!");
                                        }
                                    });
                                }

                                @Override
                                public void onProgressDownload(String templateId, int progress) {

                                }

                                @Override
                                public void onErrorDownload(String templateId, int errorCode) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Error paths always pass false, whatever the caller
                                            // asked for.
                                            hideExistCoverProgressDialog(false);
                                            refreshBook();
                                        }
                                    });
                                }
                            });
                            // Label caches are cleared so the pager is rebuilt from the default
                            // cover's labels once the download finishes.
                            TemplateUtil.getLabels().clear();
                            TemplateUtil.getLabelList().clear();
                            TemplateUtil.checkAndDownloadDefaultCover(BookEditActivity.this, null);
                        } else {
                            // For any other error, cover editing is hidden entirely.
                            hideExistCoverProgressDialog(false);
                            getButtonCoverEdit().setVisibility(View.GONE);
                            getFrmTemplates().setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // Clears the cached labels and check results so the check does not reuse data from
                // an earlier product. If starting the check throws, including when there is no
                // photo book, the dialog is hidden.
                TemplateUtil.getLabels().clear();
                TemplateUtil.getLabelList().clear();
                TemplateUtil.getCheckExistTemplates().clear();
                TemplateUtil.checkExistCover(this, null, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            } catch (Throwable e) {
                e.printStackTrace();
                hideExistCoverProgressDialog(false);
            }
        }
    }

    /**
     * hide all drop down menus
     */
    private void hideAllDropDownView() {
        try {
            // Each selected menu button collapses its own frame and also the shared second-row
            // frame.
            if (getButtonCoverEdit().isSelected()) {
                getButtonCoverEdit().setSelected(false);
                getFrmTemplates().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonBookSize().isSelected()) {
                getButtonBookSize().setSelected(false);
                getFrmBookSize().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonBookBackground().isSelected()) {
                getButtonBookBackground().setSelected(false);
                getFrmBackground().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
