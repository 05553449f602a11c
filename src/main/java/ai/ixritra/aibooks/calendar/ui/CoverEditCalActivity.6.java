package ai.ixritra.aibooks.calendar.ui;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.FontsAdapterV2;
import ai.dalridex.ixritra.screen.FragmentFonts;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CoverEditCalActivity extends AppCompatActivity {
    private static final String TAG;

    private int selectedFontIndex = 0;

    private List<String> fontsList = new ArrayList<>();

    private FontPagerAdapter fontPagerAdapter;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private ColorPickerAdapterV3 colorPickerAdapter;

    private void updateFontsView() {
        Log.i(TAG, "updateFontsView: +");
        try {
            String fontStr = null;
            if (ixriTra != null)
                fontStr = ixriTra.getFont();

            // If the book has no font, or its font matches no FontType, selectedFontIndex keeps
            // its previous value (0 on first run).
            if (fontStr != null) {
                com.dranoto.v3.ixritra.style.Font font = com.dranoto.v3.ixritra.style.Font.fromJson(fontStr);

                // Matching uses Font.equals over FontType.values() in declaration order, and the
                // first equal entry wins.
                for (int i = 0; i < Constants.FontType.values().length; i++) {
                    com.dranoto.v3.ixritra.style.Font f = Constants.FontType.values()[i].getFont();
                    if (f.equals(font)) {
                        selectedFontIndex = i;
                        break;
                    }
                }
            }

            Log.d(TAG, "updateFontsView: selectedFontIndex = " + selectedFontIndex + " " + fontStr);

            // A failure while parsing or redrawing is only logged. The pager and arrows below are
            // still set up.
            startCalendarCoverView();
        } catch(Throwable e) {
            e.printStackTrace();
        }

        fontPagerAdapter = new FontPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        getViewPagerFont().setAdapter(fontPagerAdapter);

        getButtonFontPagerArrowLeft().setVisibility(View.GONE);
        getButtonFontPagerArrowRight().setVisibility(View.GONE);

        // hardcode
        fontsList.clear();
        // Every page shows this one default label, so fontsList always has exactly one entry here.
        fontsList.add(getResources().getString(R.string.txt_default_fonts));

        if (fontsList != null) {
            Log.i(TAG, "updateFontsView: fontsList.size(): " + fontsList.size());
            getButtonFontPagerArrowLeft().setVisibility(View.VISIBLE);
            getButtonFontPagerArrowRight().setVisibility(View.VISIBLE);

            getViewPagerFont().getAdapter().notifyDataSetChanged();
            // The page count is read once here and captured by the listener below. Later changes
            // to fontsList are not seen by the arrow logic until this method runs again.
            final int totalNumofPage = getViewPagerFont().getAdapter().getCount();
            getViewPagerFont().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        Log.i(TAG, "updateFontsView: " + "onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
                        if (position > 0)
                            getButtonFontPagerArrowLeft().setEnabled(true);
                        else
                            getButtonFontPagerArrowLeft().setEnabled(false);

                        if (position < totalNumofPage - 1)
                            getButtonFontPagerArrowRight().setEnabled(true);
                        else
                            getButtonFontPagerArrowRight().setEnabled(false);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            getButtonFontPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() - 1);
                }
            });

            getButtonFontPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() + 1);
                }
            });

            Log.i(TAG, "updateFontsView: totalNumofPage: " + totalNumofPage);
            getButtonFontPagerArrowLeft().setEnabled(false);
            // With the single hard-coded label the count is 1, so both arrows start disabled. The
            // right arrow is enabled only when there are at least 2 pages.
            if (totalNumofPage > 1)
                getButtonFontPagerArrowRight().setEnabled(true);
            else
                getButtonFontPagerArrowRight().setEnabled(false);

        } else {
            Log.i(TAG, "updateFontsView: fontsList is null!");
        }
    }

    private void initColorPicker() {
        Log.i(TAG, "initColorPicker: ");
        colorPickerAdapter = new ColorPickerAdapterV3(CoverEditCalActivity.this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV3.ItemClickListener() {
            @Override
            public void onItemClick(View view, int color, int position) {
                Log.i(TAG, "initColorPicker: onItemClick: color = " + color + ", position: " + position + ", coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                try {
                    // Grid positions are fixed: 0 is the automatic background, 1 is the graphic
                    // background, and any other cell applies its own colour.
                    if (position == 1) {//graphic bg
                        IxriTraUiEngine.getInstance().updateGraphicPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, TemplateUtil.getDefaultPageTextColor(CoverEditCalActivity.this), "user", false);

                    } else if (position == 0) {  // auto bg

                        // The automatic background is computed asynchronously, so the cover is
                        // redrawn in onReady rather than immediately.
                        IxriTraUiEngine.getInstance().updateAutoPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, "user", false, new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int pageIndex, int color) {
                                try {
                                    startCalendarCoverView();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        IxriTraUiEngine.getInstance().updateColorPageBackground(CoverEditCalActivity.this, color, ArrangeCalActivity.coverPageIndex, "user", false);
                    }

                    // For position 0 the redraw is left to the callback above. The edit status is
                    // still recorded right away, before that callback fires.
                    if (position != 0)
                        startCalendarCoverView();

                    // Record change
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(CoverEditCalActivity.this, "colorPickerFromPageEdit");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        getRvBackground().setHasFixedSize(true);
        // The colour grid uses 8 columns.
        getRvBackground().setLayoutManager(new GridLayoutManager(this, 8));
        getRvBackground().setAdapter(colorPickerAdapter);

        // highlight selected item
        try {
            // The checks run in order: automatic, then solid colour, and anything else is treated
            // as graphic (cell 1).
            if (IxriTraUiEngine.getInstance().isAutoPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, false)) {
                Log.i(TAG, "initColorPicker: Auto bg, coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                colorPickerAdapter.setSelectedIndex(0);
            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, false)) {
                int color = IxriTraUiEngine.getInstance().getColorPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, false);
                Log.i(TAG, "initColorPicker: Color bg, coverPageIndex: " + color + ", coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                colorPickerAdapter.setSelectedIndexByColor(color);
            } else {  // graphic bg
                Log.i(TAG, "initColorPicker: Graphic bg, coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                colorPickerAdapter.setSelectedIndex(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    private void hideAllChangingView() {
        try {
            Log.i(TAG, "hideAllChangingView: ");
            // Only the panel whose button is currently selected is hidden and deselected. Panels
            // that are already closed are left as they are.
            if (getButtonFont().isSelected()) {
                getFontChangingView().setVisibility(View.GONE);
                getButtonFont().setSelected(false);
            }

            if (getButtonBackground().isSelected()) {
                getBackgroundChangingView().setVisibility(View.GONE);
                getButtonBackground().setSelected(false);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Pager of font-label pages built from fontsList. getItemPosition returns POSITION_NONE, so
     * every notifyDataSetChanged() drops the existing fragments and rebuilds them through getItem.
     * That is how each page picks up the current selectedFontIndex.
     */
    public class FontPagerAdapter extends FragmentPagerAdapter {

        FontPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            // The position passed here is the font row clicked inside the fragment, not the pager
            // page. It indexes FontType.values(), and an out-of-range value throws and is only
            // logged.
            final FontsAdapterV2.callback cb = new FontsAdapterV2.callback() {
                @Override
                public void onFontClicked(View view, int position) {
                    Log.i(TAG, "onFontClicked: ");
                    try {
                        selectedFontIndex = position;
                        Log.i(TAG, "onFontClicked: selectedFontIndex: " + selectedFontIndex);

                        if(ixriTra != null)
                            ixriTra.editor().updateFont(CoverEditCalActivity.this, com.dranoto.v3.ixritra.style.Font.toJson(Constants.FontType.values()[selectedFontIndex].getFont()) );

                        startCalendarCoverView();

                        // Record change
                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(CoverEditCalActivity.this, "update font");

                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            };

            // creating fragmentFonts instance
            FragmentFonts f = new FragmentFonts(selectedFontIndex, cb);

            Log.i(TAG, "getItem: " + "fontsList.get(" + position + ").getName(): " + fontsList.get(position));

            f.setLabel(fontsList.get(position));

            return f;
        }

        @Override
        public int getCount() {
            return fontsList.size();
        }

        /**
         * Returning POSITION_NONE instead of the default POSITION_UNCHANGED is what makes the
         * rebuild happen. Without it, pages keep the font index they were created with.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {
        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Save errors are only logged. onPostExecute still reports completion with a null
                // bitmap.
                saveProject(null);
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

                if (renderCallback != null)
                    renderCallback.onRenderBitmapComplete(null);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches preview backgrounds and masks into getFilesDir(), keeping the relative file name. It
     * reports onError if any step flagged isError, and onCompleted otherwise.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private List<Preview> previews = new ArrayList<>();

        private String previewBG;
        private String previewBGPortrait;
        private String previewBGLandscape;
        private String previewMugMaskLeft;
        private String previewMugMaskRight;
        private String previewMugMaskCenter;
        private String previewPhotoBlockMaskPortrait;
        private String previewPhotoBlockMaskLandscape;

        private boolean isError = false;

        private EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener;

        public DownloadImageTask(final List<Preview> previews, final EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener){
            // A null or empty list marks the task as failed from the start. doInBackground then
            // does no downloads, and onPostExecute calls onError.
            if (previews != null && previews.size() > 0) {
                if (this.previews != null && this.previews.size() > 0)
                    this.previews.clear();
                this.previews.addAll(previews);
            } else {
                Log.i(TAG, "DownloadImageTask: previews is null!");
                isError = true;
            }

            this.downloadImageCallBackListener = downloadImageCallBackListener;
        }

        private void download(String preview) {
            if (preview != null) {
                try {
                    Log.i(TAG, "DownloadImageTask:download: preview file = " + preview);
                    // The preview name serves as both the local path and the URL suffix. For
                    // example, "bg.png" is stored as getFilesDir()/bg.png and fetched from
                    // getBaseURL() + "bg.png".
                    File file = new File(getFilesDir(), preview);
                    if(file.exists()) {
                        Log.i(TAG, "DownloadImageTask:download: file already exists!");
                    }else {
                        String path = ProductUtils.getBaseURL() + preview;
                        Log.i(TAG, "DownloadImageTask:download: preview URL = " + path);
                        URL url = new URL(path);
                        InputStream input = FirebasePerfUrlConnection.openStream(url);

                        // decodeStream returns null for data it cannot decode. The compress call
                        // below then throws, the exception is caught, and isError is set.
                        Bitmap image = BitmapFactory.decodeStream(input);

                        file = new File(getFilesDir(), preview);
                        FileOutputStream out = new FileOutputStream(file);
                        // PNG is chosen only by the "png" suffix and everything else is written as
                        // JPEG. The quality of 90 affects only JPEG, because PNG is lossless.
                        if (preview.endsWith("png"))
                            image.compress(Bitmap.CompressFormat.PNG, 90, out);
                        else
                            image.compress(Bitmap.CompressFormat.JPEG, 90, out);

                        if(image != null && !image.isRecycled()) {
                            image.isRecycled();
                        }
                        out.close();
                        input.close();
                        Log.i(TAG, "DownloadImageTask:download: preview file.path = " + file.getAbsolutePath());
                        Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + file.exists());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // A failure marks the whole task as failed, but the caller's loop still tries
                    // the remaining files.
                    isError = true;
                }
            }
        }

        /**
         * Returns true if any non-null name is missing on disk. Null entries are ignored, and an
         * exception leaves the result false.
         */
        private boolean needToDownload(String[] files) {
            boolean needToDownload = false;
            try {
                for (String f : files) {
                    if (f != null) {
                        File file = new File(getFilesDir(), f);
                        if (!file.exists())
                            needToDownload = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return needToDownload;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground+");
            try {

                if (previews != null && previews.size() > 0) {
                    // The fields are not reset between previews. A later preview without a
                    // portrait, landscape or mask keeps the name from an earlier one, and the
                    // array below then carries that name too.
                    for (Preview p : previews) {
                        if (p != null) {
                            if (p.getSource() != null) {
                                previewBG = p.getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBG: " + previewBG);
                            }

                            if (p.getPortrait() != null) {
                                previewBGPortrait = p.getPortrait().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGPortrait: " + previewBGPortrait);
                            }

                            if (p.getLandscape() != null) {
                                previewBGLandscape = p.getLandscape().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGLandscape: " + previewBGLandscape);
                            }

                            Log.i(TAG, "DownloadImageTask:doInBackground: preview.getAssets() : " + p.getAssets());
                            if (p.getAssets() != null && p.getAssets().size() > 0) {

                                for (PreviewAsset previewAsset : p.getAssets()) {
                                    Log.i(TAG, "DownloadImageTask:doInBackground: previewAsset.getType(): " + previewAsset.getType());
                                    // A null asset type throws here. The outer catch logs it, the
                                    // remaining previews are skipped, and isError is left
                                    // unchanged.
                                    if (previewAsset.getType().equalsIgnoreCase("left")) {
                                        previewMugMaskLeft = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                        previewMugMaskRight = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                        previewMugMaskCenter = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("portrait")) {
                                        previewPhotoBlockMaskPortrait = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("landscape")) {
                                        previewPhotoBlockMaskLandscape = previewAsset.getName();
                                    }
                                }
                            }
                        }

                        // This list is rebuilt for every preview, so files that already exist are
                        // skipped inside download() on later passes.
                        String[] files = new String[]{previewBG, previewBGPortrait, previewBGLandscape,
                                previewMugMaskLeft, previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait, previewPhotoBlockMaskLandscape};

                        boolean needToDownload = needToDownload(files);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload);

                        if (needToDownload) {
                            // This shows the progress dialog on the UI thread, and only when at
                            // least one file has to be fetched.
                            publishProgress();

                            for (String s : files)
                                download(s);
                        }
                    }
                } else {
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    isError = true;
                }
            } catch (Throwable e) {
                Log.i(TAG, "DownloadImageTask:DownloadImageTask: " + "error " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // This is called even when no progress dialog was shown, because nothing needed
            // downloading.
            hideProgressDialog();

            if(downloadImageCallBackListener != null) {
                if (isError)
                    downloadImageCallBackListener.onError();
                else
                    downloadImageCallBackListener.onCompleted();
            }
        }
    }


}
