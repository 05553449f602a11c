package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.style.Font;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity for editing one calendar month. It keeps the cover template response, the project's
 * print items and the zoom state, and hosts the cover label pager.
 */
public class MonthEditActivity extends AppCompatActivity {

    private static final String TAG = MonthEditActivity.class.getSimpleName();

    private MonthEditAdapter monthEditAdapter;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private int productId;


    private GetTemplateResponse templateResponse;
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private int strategyOffset;
    private int currentMonthIndex;
    private boolean isZoomInState = false;

    private boolean needToRefresh = false;


    /**
     * Restores the editing controls after a zoom ends. The layout and background panels each sit
     * in their own try, so a failure in one does not stop the rest. isZoomInState is cleared only
     * if every button before it was restored without an exception.
     */
    private void onActionZoomEnd() {
        Log.i(TAG, "onActionZoomEnd: ");
        try {
            if (getLayoutChangingView().getVisibility() == View.INVISIBLE) {
                getButtonLayout().setSelected(true);
                getLayoutChangingView().setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            try {
                if (getBackgroundChangingView().getVisibility() == View.INVISIBLE) {
                    getButtonBackground().setSelected(true);
                    getBackgroundChangingView().setVisibility(View.VISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            if (getButtonGallery().getVisibility() == View.INVISIBLE) {
                getButtonGallery().setVisibility(View.VISIBLE);
            }

            if (getTabLayout().getVisibility() == View.INVISIBLE) {
                getTabLayout().setVisibility(View.VISIBLE);
            }


            getButtonLayout().setAlpha(1);
            getButtonLayout().setEnabled(true);
            getButtonCaption().setAlpha(1);
            getButtonCaption().setEnabled(true);
            getButtonEvents().setAlpha(1);
            getButtonEvents().setEnabled(true);
            getButtonEditPhoto().setAlpha(1);
            getButtonEditPhoto().setEnabled(true);
            getButtonBackground().setAlpha(1);
            getButtonBackground().setEnabled(true);
            getButtonCart().setAlpha(1);
            getButtonCart().setEnabled(true);
            isZoomInState = false;

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Recolours the cover caption pages from the current template. It is called after every cover
     * template change. It returns early when no template or cover has been loaded. Each step has
     * its own try, so one bad asset or page skips only that item.
     */
    private void updateCoverTextElement() {
        try {
            Log.i(TAG, "updateCoverTextElement: + ");
            if (templateResponse == null || templateResponse.getCover() == null) {
                return;
            }
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = templateResponse.getCover().getAssets();

            assets = Utils.sortAssetsByzIndex(this, assets);
            Log.i(TAG, "updateCoverTextElement: sortedAssetList.size(): " + assets.size());
            int numOfText = 0;
            for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                if (asset == null) continue;
                else {
                    try {
                        if (asset.getType() == null) continue;
                        if (!asset.getType().equalsIgnoreCase("TEXT")) continue;
                        // A TEXT asset counts when its disabled flag is null or false; only an
                        // explicit true skips it.
                        if (asset.getDisabled() == null) {
                        } else {
                            if (asset.getDisabled() == null) continue;
                            if (!asset.getDisabled()) {
                            } else
                                continue;
                        }

                        numOfText = numOfText + 1;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // Apply the cover template's font colour to the caption pages of each enabled text asset
            Log.i(TAG, "updateCoverTextElement: numOfText: " + numOfText);
            for (int i = 0; i < numOfText; i++) {
                // Caption pages are looked up by the text index plus 100 (1001 - 901). With three
                // enabled text assets it queries indices 100, 101 and 102 in turn.
                int finalTextIndex = i + (1001 - 901);
                List<CollectionMediaDescriptorDatabase.Page> pages = new ArrayList<>();
                try {
                    pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                    Log.i(TAG, "updateCoverTextElement: finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                } catch (Throwable e) {
                    e.printStackTrace();
                    // If the query fails, only this text index is skipped; the loop moves on to
                    // the next one.
                    continue;
                }

                try {
                    // If sorting fails, the pages are still recoloured in query order.
                    Utils.sortPageById(pages);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                    try {
                        Log.i(TAG, "updateCoverTextElement: page.getPageType(): " + page.getPageType());
                        if (page == null)
                            continue;
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                            Log.i(TAG, "updateCoverTextElement: page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                            // The page is first reset to black, so a template with no font colour
                            // never keeps an earlier template's colour. If the template colour is
                            // missing or Color.parseColor rejects it, the page is still saved in
                            // black.
                            page.setTextColor(Color.BLACK);
                            try {
                                if (templateResponse.getCover() != null) {
                                    if (templateResponse.getCover().getFont() != null) {
                                        if (templateResponse.getCover().getFont().getColor() != null) {
                                            page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                            Log.i(TAG, "updateCoverTextElement: templateResponse.getCover().getFont().getColor(): " + templateResponse.getCover().getFont().getColor());
                                        }

                                    }

                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the help journey 250 ms after posting, so each button's visibility is checked when
     * the runnable runs, not when help is requested. The month list is always the first step. Each
     * button is added only if it is visible, in the order listed.
     */
    private void startHelp() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);

        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(getRvMonth(), getString(R.string.txt_unpinch_to_zoom_swipe_to_see_each_month), "calendar_month_edit"));

                if (getButtonLayout().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonLayout(), getString(R.string.txt_choose_various_design_templates), "calendar_month_edit_template"));
                }

                if (getButtonCaption().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonCaption(), getString(R.string.txt_add_captions), "calendar_month_edit_captions"));
                }

                if (getButtonEditPhoto().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonEditPhoto(), getString(R.string.txt_tap_to_edit_photo), "calendar_month_edit_photo"));
                }

                HelpUtils.startHelpJourney(MonthEditActivity.this, helpJourneyItems, spotLightView);


            }
        }, 250);
    }

    /**
     * The list is empty when the events button is not visible; it is passed to startHelpJourney
     * anyway.
     */
    private void startHelpForEvents() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);

        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();

                if (getButtonEvents().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonEvents(), getString(R.string.txt_tap_on_any_date_to_add_events_only_available_for_some_types_of_calendars), "calendar_month_edit_events"));
                }

                HelpUtils.startHelpJourney(MonthEditActivity.this, helpJourneyItems, spotLightView);


            }
        }, 250);
    }


    /**
     * Pager with one page per cover label of the selected product.
     */
    public class CoverLabelsAdapter extends FragmentPagerAdapter {
        CoverLabelsAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        /**
         * Returns 0 when the selected product has no label list or the lookup throws.
         */
        @Override
        public int getCount() {
            try {
                int n = getStoryApplication().getSelectedProduct().getId();
                List<Label> labelList = TemplateUtil.getMapLabelList().get(n);
                if (labelList != null) {
                    return labelList.size();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {

            FragmentCoverLabels fragment = FragmentCoverLabels.newInstance(productId, new CoverTemplateAdapter.callback() {
                @Override
                public void onTemplateClicked(boolean needToDownloadTemplate, String templateId) {
                    // Template clicks are ignored while the engine has no ixritra loaded.
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                        if (!needToDownloadTemplate) {
                            Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + templateId + ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            // Choosing the template that is already on the book (ignoring case)
                            // does nothing, in both the preinstalled and the download branches.
                            if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                                // The order matters here. The template is switched first, then its
                                // response is reloaded from the cache, and only then are the
                                // elements derived from it refreshed. updateCoverTextElement reads
                                // templateResponse, so it must follow the reload.
                                IxriTraUiEngine.getInstance().updateCoverTemplate(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), templateId);
                                // The cached response is reloaded only when this activity holds a
                                // ixriTra. Otherwise the previous templateResponse stays in use.
                                if (ixriTra != null)
                                    templateResponse = TemplateManager.getTemplateFromCache(MonthEditActivity.this, templateId);

                                updateTextElement();
                                updateCropRect();
                                updateEventTarget();
                                removeAllMasks();
                                updateCoverTextElement();
                                getViewPagerCover().getAdapter().notifyDataSetChanged();
                            }
                        } else {
                            //need to download
                            Log.i(TAG, "getItem: onTemplateClicked: this is downlaoded, templateId: " + templateId);
                            if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {

                                // The old layout is captured here, before updateCoverTemplate
                                // below switches the book. onErrorDownload needs it to switch
                                // back.
                                final CoverLayoutEngine.CoverLayout oldCoverLayout = CoverLayoutEngine.getCoverLayout(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                final CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(MonthEditActivity.this, templateId);
                                Log.i(TAG, "getItem: onTemplateClicked: coverLayout: " + coverLayout);
                                if (coverLayout != null) {
                                    // This listener is installed before the download starts below.
                                    // Each callback posts its work through runOnUiThread, because
                                    // every one of them touches views.
                                    IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                        @Override
                                        public void onStartedDownload(final String mTemplateId) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + mTemplateId);

                                                }
                                            });
                                        }

                                        @Override
                                        public void onFinishedDownload(final String mTemplateId) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + mTemplateId);

                                                        // The book's current template is read again here,
                                                        // because it may no longer be mTemplateId. The print
                                                        // items are rebuilt only when the finished download
                                                        // is the selected template.
                                                        CoverLayoutEngine.CoverLayout selectedCoverLayout = CoverLayoutEngine.getCoverLayout(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                                        CoverLayoutEngine.CoverLayout coverLayout1 = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(mTemplateId);
                                                        // Marks the cover as fully downloaded, so the pager
                                                        // no longer shows it as needing a download.
                                                        coverLayout1.setDownloadProgress(100);
                                                        coverLayout1.setNeedToDownload(false);

                                                        updateTextElement();
                                                        updateCropRect();
                                                        updateEventTarget();
                                                        removeAllMasks();
                                                        updateCoverTextElement();

                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() + ", templateId: " + mTemplateId);
                                                        if (selectedCoverLayout.getName().equals(mTemplateId)) {
                                                            monthEditAdapter.updatePrintItems(printItems, true);

                                                        }

                                                        try {
                                                            // The refresh flag is set only while the first month
                                                            // is showing and strategyOffset is 0.
                                                            if (currentMonthIndex == 0 && strategyOffset == 0) {
                                                                needToRefresh = true;
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            IxriTraUiEngine.getInstance().updateFont(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), new Font.AssetFont(""));
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }


                                                        try {
                                                            updateFontsView();
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            if (ixriTra != null) {
                                                                // The fonts map is built in a background task for
                                                                // the template held by this activity's ixriTra.
                                                                // The month adapter is redrawn only once that task
                                                                // finishes.
                                                                new TemplateUtil.SetBookFontsMapTask(MonthEditActivity.this, ixriTra.getCoverTemplate(), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (monthEditAdapter != null) {
                                                                            monthEditAdapter.notifyDataSetChanged();
                                                                        }
                                                                    }
                                                                }).execute();
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();

                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onProgressDownload(final String mTemplateId, final int progress) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + mTemplateId + ", progress: " + progress);
                                                        CoverLayoutEngine.CoverLayout coverLayout1 = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(mTemplateId);
                                                        coverLayout1.setDownloadProgress(progress);
                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onErrorDownload(final String mTemplateId, final int errorCode) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + mTemplateId + "");
                                                        // Only the NO_INTERNET error restores the previous
                                                        // template; any other error leaves the new one
                                                        // selected. The error code is compared with the
                                                        // enum's ordinal, so both sides must keep the same
                                                        // ordering.
                                                        if (errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal()) {
                                                            IxriTraUiEngine.getInstance().updateCoverTemplate(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), oldCoverLayout.getName());
                                                        }
                                                        CoverLayoutEngine.CoverLayout coverLayout1 = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(mTemplateId);
                                                        // After any error the cover goes back to needing a
                                                        // download with 0 progress.
                                                        coverLayout1.setNeedToDownload(true);
                                                        coverLayout1.setDownloadProgress(0);
                                                        Map<String, CoverLayoutEngine.CoverLayout> coverLayoutNotNeedToUnzipMap = CoverLayoutEngine.getCoverList();
                                                        // The pager is notified once for each cover whose
                                                        // GPS id contains the failed cover's id. The values
                                                        // array is rebuilt on every pass.
                                                        for (int i = 0; i < coverLayoutNotNeedToUnzipMap.size(); i++) {
                                                            if (((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(coverLayout1.getGpsId())) {
                                                                getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                            }
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // The book is switched to the new template before its files
                                    // are downloaded. If there is no internet, onErrorDownload
                                    // restores oldCoverLayout.
                                    IxriTraUiEngine.getInstance().updateCoverTemplate(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), templateId);
                                    TemplateUtil.startDownloadTemplate(MonthEditActivity.this, templateId);
                                } else {
                                    Log.i(TAG, "onTemplateClicked: coverLayout is null!");
                                }
                            } else {
                                Log.i(TAG, "onTemplateClicked: cover is the same!");
                            }
                        }
                    }
                }
            });
            // The label is picked by position from the same per-product list that getCount sizes.
            // Pages stay in range only while that list is unchanged.
            int currentProductId = getStoryApplication().getSelectedProduct().getId();
            List<Label> labelList = TemplateUtil.getMapLabelList().get(currentProductId);
            if (labelList != null) {
                Log.i(TAG, "getItem: labelList.get(position).getName(): "+labelList.get(position).getName());
                fragment.setLabel(labelList.get(position));
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so notifyDataSetChanged rebuilds all pages. This
            // is how download progress and the chosen template are shown again.
            return POSITION_NONE;
        }
    }


}
