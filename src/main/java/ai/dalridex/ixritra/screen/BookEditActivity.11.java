package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.style.Font;
import java.util.List;
import java.util.Map;

public class BookEditActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener {

    private static final String TAG = "BookEditActivity";

    enum EditBookMode {
        NOT_FIXED_LAYOUT,
        FIXED_LAYOUT_AND_ENABLE_EDIT
    }

    private int productId;

    private BookEditPageAdapter previewPageAdapter;

    /**
     * Copies the cover title and subtitle from the editor into the book. Any failure is logged and
     * ignored.
     */
    public void updateTitle() {
        try {
            Log.i(TAG, "updateTitle: +");
            CoverControlBuilder coverControlBuilder = null;
            if (previewPageAdapter.getCurrentHolder(0) != null) {
                coverControlBuilder = previewPageAdapter.getCurrentHolder(0).getCoverControlBuilder();
            }
            if (coverControlBuilder != null) {
                // This logging has its own catch so that a failure while reading the texts for the
                // log cannot stop the update below.
                try {
                    Log.i(TAG, "updateTitle: title: " + coverControlBuilder.getText(0) + ", subtitle: " + coverControlBuilder.getText(1));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The book is changed only when both texts are present. Text 0 is taken as the title
            // and text 1 as the subtitle of the cover holder at position 0.
            if (coverControlBuilder != null && coverControlBuilder.getText(0) != null && coverControlBuilder.getText(1) != null) {
                Log.i(TAG, "updateTitle: >> update title and subtitle!");
                IxriTraUiEngine.getInstance().updateTitle(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), String.valueOf(coverControlBuilder.getText(0)));
                IxriTraUiEngine.getInstance().updateSubTitle(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), String.valueOf(coverControlBuilder.getText(1)));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is shown on the UI thread, the project is saved in the background, then
     * the dialog is hidden and the callback runs.
     */
    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {

        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Exceptions from the save are swallowed, so onPostExecute still runs and the
                // callback is still told it is complete.
                saveProject();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                hideProgressDialog();
                if(renderCallback != null) {
                    // A null bitmap is passed. The callback only signals that saving has finished.
                    renderCallback.onRenderBitmapComplete(null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each page is a FragmentCoverLabels for one label of the product, and it shares the template
     * click handling defined in getItem.
     */
    public class CoverLabelsAdapter extends FragmentPagerAdapter {

        CoverLabelsAdapter (FragmentManager fm, int behivior) {
            super(fm, behivior);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            try {
                CoverTemplateAdapter.callback callBack = new CoverTemplateAdapter.callback() {
                    @Override
                    public void onTemplateClicked(boolean isNeedToDownload, String templateId) {
                        if(!isNeedToDownload){
                            Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + templateId +
                                    ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            // Clicking the template that is already in use does nothing. The ids
                            // are compared without regard to case.
                            if(!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                                IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, templateId);
                                getViewPagerCover().getAdapter().notifyDataSetChanged();
                                // Changing the cover template resets every graphic page background
                                // and applies the default page text colour.
                                IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(BookEditActivity.this, false, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");
                                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "changeCoverTemplate");
                                refreshBook();
                            }
                        }else {
                            Log.i(TAG, "getItem: onTemplateClicked: need to downlod, templateId: " + templateId);
                            if(!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                                // Capture the old layout before the template is switched, because
                                // onErrorDownload needs its name to restore the previous cover
                                // when there is no connection.
                                final CoverLayoutEngine.CoverLayout finalOldCoverLayout = CoverLayoutEngine.getCoverLayout(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                // The book is moved to the new template before its download
                                // starts. While the download runs, the book already points at a
                                // template whose files are not on the device yet.
                                IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, templateId);
                                final CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(BookEditActivity.this, templateId);
                                Log.i(TAG, "onTemplateClicked: coverLayout: " + coverLayout);
                                // If no layout is found for the clicked id, the book keeps the new
                                // template id but no download is started.
                                if (coverLayout != null) {
                                    IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                        @Override
                                        public void onStartedDownload(final String templateId) {
                                            // Each download callback is posted to the UI thread
                                            // because the handlers touch the cover pager and its
                                            // adapter.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + templateId);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFinishedDownload(final String templateId) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + templateId);
                                                        // Read the book's template again when the download
                                                        // finishes rather than reusing the clicked one.
                                                        // Another template may have been selected while this
                                                        // download was running.
                                                        final CoverLayoutEngine.CoverLayout selectedCoverLayout =
                                                                CoverLayoutEngine.getCoverLayout(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                                        final CoverLayoutEngine.CoverLayout layout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                                                        // Mark the template as fully downloaded so the cover
                                                        // list stops treating it as needing a download.
                                                        layout.setDownloadProgress(100);
                                                        layout.setNeedToDownload(false);
                                                        try {
                                                            // The book font is replaced before the fonts map for
                                                            // the new template is built. A failure here is
                                                            // logged and the remaining steps still run.
                                                            IxriTraUiEngine.getInstance().updateFont(BookEditActivity.this, new Font.AssetFont(""));
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                                                new TemplateUtil.SetBookFontsMapTask(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() + ", templateId: " + templateId);
                                                                        // Only a download that is still the book's selected
                                                                        // template triggers a full refresh. Any other
                                                                        // finished download just redraws the cover list so
                                                                        // its tile stops showing progress.
                                                                        if(selectedCoverLayout.getName().equals(templateId)) {
                                                                            Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: >>> layout templateId: " + templateId);
                                                                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                                            IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(BookEditActivity.this, false, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");
                                                                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "changeCoverTemplate");
                                                                            refreshBook();
                                                                        }else{
                                                                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                                        }
                                                                    }
                                                                }).execute();
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            // execute() above returns without waiting for the
                                                            // fonts task. This default text colour is set before
                                                            // that task's Runnable runs.
                                                            IxriTraUiEngine.getInstance().setPageTextColor(TemplateUtil.getDefaultPageTextColor(BookEditActivity.this));
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onProgressDownload(final String templateId, final int progress) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + templateId + ", progress: " + progress);
                                                        ((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId)).setDownloadProgress(progress);
                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onErrorDownload(final String templateId, final int errorCode) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + templateId);
                                                        // Without a connection, fall back to the cover template used before the click
                                                        if(errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal()) {
                                                            IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, finalOldCoverLayout.getName());
                                                        }
                                                        // Put the failed template back to needing a download
                                                        // with zero progress, so its tile shows as
                                                        // downloadable again and can be clicked again.
                                                        final CoverLayoutEngine.CoverLayout layout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                                                        layout.setNeedToDownload(true);
                                                        layout.setDownloadProgress(0);
                                                        Map<String, CoverLayoutEngine.CoverLayout> templateIdCoverLayoutMap = CoverLayoutEngine.getCoverList();
                                                        // Every layout whose gpsId contains the failed
                                                        // layout's gpsId triggers a redraw, so one error can
                                                        // call notifyDataSetChanged several times.
                                                        for(int i = 0; i < templateIdCoverLayoutMap.size(); i++) {
                                                            if(((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(layout.getGpsId())) {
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
                                    // The download is started only after the adapter is
                                    // registered, so its callbacks reach the handlers above.
                                    TemplateUtil.startDownloadTemplate(BookEditActivity.this, coverLayout.getName());
                                } else {
                                    Log.i(TAG, "onTemplateClicked: coverLayout is null!");
                                }
                            }else {
                                Log.i(TAG, "onTemplateClicked: cover is the same!");
                            }
                        }
                    }
                };
                // If anything below throws, the fragment may be returned without a label, and it
                // is null if creation itself failed.
                result = FragmentCoverLabels.newInstance(productId, callBack);
                List<Label> labelList = (List<Label>) TemplateUtil.getMapLabelList().get(productId);
                // A label is set only when the map has a list for productId. The position is used
                // to index that list directly.
                if(labelList != null) {
                    Log.i(TAG, "getItem: labelList.get(position).getName(): " + labelList.get(position).getName());
                    ((FragmentCoverLabels)result).setLabel(labelList.get(position));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public int getCount() {
            try {
                // The page count comes from the selected product's id, while getItem looks labels
                // up by the productId field.
                int productId = getStoryApplication().getSelectedProduct().getId();
                List<Label> labelList = (List<Label>) TemplateUtil.getMapLabelList().get(productId);
                if(labelList != null) {
                    return labelList.size();
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged rebuild all label pages.
            // That is what makes download progress and template changes appear in the fragments.
            return POSITION_NONE;
        }
    }

    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            Log.i(TAG, "getItem: " + "position: " + i);
            // A new fragment is created on each call. FragmentStatePagerAdapter keeps only the
            // state of pages that are off screen.
            TipsSlideFragmentEditBook tipsSlideFragmentEditBookCover = new ai.dalridex.ixritra.screen.TipsSlideFragmentEditBook();
            tipsSlideFragmentEditBookCover.setPageNumber(i);
            return tipsSlideFragmentEditBookCover;
        }

        @Override
        public int getCount() {
            // The tips pager always has seven pages, and TipsSlideFragmentEditBook receives page
            // numbers 0 to 6.
            return 7;
        }
    }
}
