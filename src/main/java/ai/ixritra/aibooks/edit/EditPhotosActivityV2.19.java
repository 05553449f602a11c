package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = EditPhotosActivityV2.class.getSimpleName();

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private Product product;

    private GetTemplateResponse templateResponse;

    private int productId;

    /**
     * Starts empty so the label pager reports zero pages until labels are filled in.
     */
    private List<Label> labelList = new ArrayList<>();

    private EditPhotosAdapter photosAdapter;
    private ViewPager viewPager;

    private RecyclerView rvShortlistedPhotos;
    private ConstraintLayout tabOptions;

    private void startHelpJourney() {
        final SpotLightView spotlightView = findViewById(R.id.spotlight);
        // The 250 ms delay lets the pager lay out its first page. If no page or crop view exists
        // yet, no help journey is shown at all.
        spotlightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the pager's first attached child is inspected for the crop view.
                View pageView = viewPager.getChildAt(0);
                if (pageView != null) {
                    View cropView = pageView.findViewById(R.id.crop_view);

                    if (cropView != null) {
                        List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                        String printType = product.getPrintType();
                        // "MPSS" gets the collage message, and every other print type gets the
                        // zoom-and-position message.
                        if (printType.equals("MPSS")) {
                            helpJourneyItems.add(new HelpJourneyItem(cropView, getString(R.string.txt_mpss_photo_edit_message), "edit_mpss_cropview"));
                        } else {
                            helpJourneyItems.add(new HelpJourneyItem(cropView, getString(R.string.txt_unpinch_and_slide_to_zoom_and_position_photo_on_product), "edit_spss_cropview"));
                        }

                        // The bottom-bar step is added only for "MPSS" and "multiSPSS". Other
                        // print types get no step for it.
                        if (printType.equals("MPSS")) {
                            helpJourneyItems.add(new HelpJourneyItem(rvShortlistedPhotos, getString(R.string.txt_shortcut_to_the_other_photos_in_your_collage), "edit_mpss_bottom_bar"));
                        } else if (printType.equals("multiSPSS")) {
                            helpJourneyItems.add(new HelpJourneyItem(rvShortlistedPhotos, getString(R.string.txt_in_multi_item_product_bundles_tap_on_each_photo_to_see_it_on_your_product_or_swipe_outside_of_the_photo_area), "edit_multi_spss_bottom_bar"));
                        }

                        // The options step is added only if the tab bar is visible when the
                        // delayed task runs.
                        if (tabOptions.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(tabOptions, getString(R.string.txt_choose_product_options_here), "edit_product_family"));
                        }

                        HelpUtils.startHelpJourney(EditPhotosActivityV2.this, helpJourneyItems, spotlightView);
                    }

                }
            }
        }, 250);
    }

    /**
     * Shows a single help step on the mug change button, after the same 250 ms delay used for the
     * photo help journey.
     */
    private void startHelpForMug() {
        final SpotLightView spotlightView = findViewById(R.id.spotlight);
        spotlightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(getButtonChangeView(), getString(R.string.txt_tap_to_rotate_mug), "edit_mug_preview"));
                HelpUtils.startHelpJourney(EditPhotosActivityV2.this, helpJourneyItems, spotlightView);
            }
        }, 250);
    }

    /**
     * One page per cover label. Each page's tap callback switches the book's cover template,
     * downloading it first when needed.
     */
    public class CoverLabelsAdapter extends FragmentPagerAdapter {

        CoverLabelsAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(final int position) {

            CoverTemplateAdapter.callback tplCallback = new CoverTemplateAdapter.callback() {
                @Override
                public void onTemplateClicked(boolean isNeedToDownload, final String mTemplateId) {
                    // Without a photo book in the engine, a template tap does nothing.
                    if (IxriTraUiEngine.getInstance().getIxriTra() == null) {
                        return;
                    }

                    if (!isNeedToDownload) {
                        Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + mTemplateId + ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                        // Ids are compared ignoring case. Tapping the template already in use
                        // changes nothing.
                        if (!mTemplateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                            IxriTraUiEngine.getInstance().updateCoverTemplate(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra(), mTemplateId);
                            // The cached template is looked up through this activity's ixriTra
                            // field, not the engine's book. If the field is null, templateResponse
                            // keeps its old value.
                            if (ixriTra != null) {
                                templateResponse = TemplateManager.getTemplateFromCache(EditPhotosActivityV2.this, ixriTra.getCoverTemplate());
                            }
                            // The crop rect is recomputed after the template change, then the
                            // cover pager is redrawn.
                            updateCropRect();
                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        Log.i(TAG, "getItem: onTemplateClicked: this is downlaoded, templateId: " + mTemplateId);
                        if (!mTemplateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {

                            // The current cover layout is captured before any switch so
                            // onErrorDownload can put it back when there is no connection.
                            final CoverLayoutEngine.CoverLayout finalOldCoverLayout = CoverLayoutEngine.getCoverLayout(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            final CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(EditPhotosActivityV2.this, mTemplateId);

                            Log.i(TAG, "getItem: onTemplateClicked: coverLayout: " + coverLayout);

                            // An unknown template id leaves the cover unchanged and only logs.
                            if (coverLayout != null) {
                                // The listener is set on the shared engine before the download
                                // starts, so no early callback is missed. The callbacks can arrive
                                // off the UI thread, so each one hops to it with runOnUiThread.
                                IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                    @Override
                                    public void onStartedDownload(String templateId) {
                                        final String templateID = templateId;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + templateID);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFinishedDownload(String templateId) {
                                        final String templateID = templateId;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + templateID);

                                                    CoverLayoutEngine.CoverLayout selectedCoverLayout = CoverLayoutEngine.getCoverLayout(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                                    // A template missing from the DOWNLOAD list throws
                                                    // here. The catch below logs it, so a late callback
                                                    // cannot crash the UI thread.
                                                    CoverLayoutEngine.CoverLayout downloadCoverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateID);
                                                    // Progress 100 plus needToDownload false marks the
                                                    // layout as installed for the cover pager.
                                                    downloadCoverLayout.setDownloadProgress(100);
                                                    downloadCoverLayout.setNeedToDownload(false);
                                                    updateCropRect();

                                                    Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() +
                                                            ", templateId: " + templateID);
                                                    
                                                    // The photo pages are refreshed only if the finished
                                                    // template is still the selected cover, since
                                                    // another one may have been chosen while this one
                                                    // downloaded.
                                                    if (selectedCoverLayout.getName().equals(templateID)) {
                                                        photosAdapter.notifyDataSetChanged();
                                                    }

                                                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgressDownload(String templateId, int progress) {
                                        final String templateID = templateId;
                                        final int prog = progress;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + templateID + ", progress: " + prog);
                                                    CoverLayoutEngine.CoverLayout downloadCoverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateID);
                                                    downloadCoverLayout.setDownloadProgress(prog);
                                                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onErrorDownload(String templateId, final int errorCode) {
                                        final String templateID = templateId;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + templateID);

                                                    // Only a missing connection restores the old cover.
                                                    // Any other error code leaves the new template
                                                    // selected, with its layout marked as needing
                                                    // download.
                                                    if (errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal()) {
                                                        IxriTraUiEngine.getInstance().updateCoverTemplate(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra(), finalOldCoverLayout.getName());
                                                    }

                                                    CoverLayoutEngine.CoverLayout downloadCoverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateID);
                                                    // Resetting to needToDownload true and 0% shows the
                                                    // template as downloadable again.
                                                    downloadCoverLayout.setNeedToDownload(true);
                                                    downloadCoverLayout.setDownloadProgress(0);

                                                    Map<String, CoverLayoutEngine.CoverLayout> coverList = CoverLayoutEngine.getCoverList();
                                                    // The cover pager is refreshed for each cover whose
                                                    // GPS id contains the failed layout's id. With no
                                                    // match, nothing is redrawn.
                                                    for (int i = 0; i < coverList.size(); ++i) {
                                                        if (((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i])
                                                                .getGpsId().contains(downloadCoverLayout.getGpsId())) {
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

                                // The book switches to the new template first and the download
                                // starts after. If the download fails, only the NO_INTERNET path
                                // reverts it.
                                IxriTraUiEngine.getInstance().updateCoverTemplate(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra(), mTemplateId);
                                TemplateUtil.startDownloadTemplate(EditPhotosActivityV2.this, mTemplateId);
                            } else {
                                Log.i(TAG, "onTemplateClicked: coverLayout is null!");
                            }
                        } else {
                            Log.i(TAG, "onTemplateClicked: cover is the same!");
                        }
                    }
                }
            };

            // Each call builds a fresh fragment bound to the label at this position. Positions
            // must stay below labelList.size().
            FragmentCoverLabels coverLabels = FragmentCoverLabels.newInstance(productId, tplCallback);
            Log.i(TAG, "getItem: labelList.get(position).getName(): " + labelList.get(position).getName());
            coverLabels.setLabel(labelList.get(position));
            return coverLabels;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged() on this adapter rebuild
            // all label pages, so template and download-state changes below actually reach the
            // visible fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return labelList.size();
        }
    }
}
