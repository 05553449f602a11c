package ai.ixritra.aibooks.calendar.ui;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.dalridex.ixritra.Constants;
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
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.style.Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG;
    private int selectedFontIndex = -1;
    private List<String> fontsList = new ArrayList<>();

    private MonthEditAdapter monthEditAdapter;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private class SaveProjectTask extends AsyncTask<Void,Void,Void> {
        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback){
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Saves off the UI thread. Failures are swallowed so that onPostExecute still
                // hides the dialog and fires the callback.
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
                if (renderCallback != null) {
                    // The callback always receives null; it only signals that saving has finished.
                    renderCallback.onRenderBitmapComplete(null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * One page per entry in fontsList, each labelled with that entry.
     */
    public class FontPagerAdapter extends FragmentPagerAdapter {

        FontPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            FontsAdapterV2.callback callback = new FontsAdapterV2.callback() {
                @Override
                public void onFontClicked(View view, int position) {
                    Log.i(TAG, "onFontClicked: ");
                    try {
                        // This position is the clicked font inside the fragment, not the pager
                        // page handed to getItem.
                        selectedFontIndex = position;
                        Log.i(TAG, "onFontClicked: selectedFontIndex: " + selectedFontIndex);

                        if (ixriTra!= null)
                        {
                            // The clicked index is used directly as an ordinal into
                            // Constants.FontType.values(), so the fonts list must follow that
                            // enum's order. An index out of range throws and lands in the catch
                            // below.
                            ixriTra.editor().updateFont(MonthEditActivity.this, Font.toJson(Constants.FontType.values()[selectedFontIndex].getFont()));
                        }
                        if (monthEditAdapter!=null) {
                            monthEditAdapter.notifyDataSetChanged();
                        }
                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(MonthEditActivity.this, "update font");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };

            // selectedFontIndex is -1 until the user picks a font.
            Fragment fragment = new FragmentFonts(selectedFontIndex,callback);
            Log.i(TAG, "getItem: fontsList.get("+position +").getName(): " + fontsList.get(position));
            ((FragmentFonts) fragment).setLabel(fontsList.get(position));
            return (fragment);
        }
        @Override
        public int getCount() {
            return fontsList.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so each new FragmentFonts is built with the current selectedFontIndex rather than
            // kept with a stale one.
            return POSITION_NONE;
        }
    }
    /**
     * Downloads the preview images and masks named by each Preview into app storage, then reports
     * onCompleted or onError.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener;
        private String previewBG;
        private List<Preview> previews = new ArrayList<>();
        private boolean isError = false;
        private String previewBGPortrait;
        private String previewBGLandscape;

        private String previewMugMaskLeft;
        private String previewMugMaskRight;
        private String previewMugMaskCenter;

        private String previewPhotoBlockMaskPortrait;
        private String previewPhotoBlockMaskLandscape;

        public DownloadImageTask(List<Preview> previews, EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener) {
            // A null or empty list is flagged here, so onPostExecute reports onError without
            // anything being downloaded.
            if (previews != null && previews.size() > 0) {
                if (this.previews != null && this.previews.size() > 0) {
                    this.previews.clear();
                }
                this.previews.addAll(previews);
            } else {
                Log.i(TAG, "DownloadImageTask: previews is null!");
                isError = true;
            }

            this.downloadImageCallBackListener = downloadImageCallBackListener;
        }

        private void download(String previewBG) {
                if (previewBG != null) {
                    try {
                        Log.i(TAG, "DownloadImageTask:download: preview file = " + previewBG);

                        // The asset name is both the path under getFilesDir() and the suffix of
                        // the download URL. For example, "x.png" is fetched from getBaseURL() +
                        // "x.png" and cached as filesDir/x.png. A file that already exists is
                        // never fetched again.
                        File fileExists = new File(getFilesDir(), previewBG);
                        if (fileExists.exists()) {
                            Log.i(TAG, "DownloadImageTask:download: file already exists!");
                        } else {
                            String previewURL = ProductUtils.getBaseURL() + previewBG;
                            Log.i(TAG, "DownloadImageTask:download: preview URL = " + previewURL);
                            URL url = new URL(previewURL);

                            InputStream inputStream = FirebasePerfUrlConnection.openStream(url);

                            // decode Stream
                            Bitmap bmp = BitmapFactory.decodeStream(inputStream);

                            final File file = new File(getFilesDir(), previewBG);

                            // write to a file
                            final FileOutputStream fos = new FileOutputStream(file);
                            // The format is chosen by the name's ending, so a file whose name does
                            // not end in "png" is written as JPEG. The quality of 90 affects only
                            // JPEG, because PNG is lossless.
                            if (previewBG.endsWith("png")) {
                                bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            } else {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            }
                            if (bmp != null && !bmp.isRecycled()) {
                                bmp.recycle();
                            }
                            fos.close();
                            inputStream.close();
                            Log.i(TAG, "DownloadImageTask:download: preview file.path = " +file.getAbsolutePath());
                            Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + file.exists());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // One failed file marks the whole task as failed, but the remaining names
                        // in the array are still tried.
                        isError = true;
                    }
                }
        }


        /**
         * Returns true if any non-null name has no local file. If an exception occurs, it returns
         * whatever was found before the failure.
         */
        private boolean needToDownload(String[] previewList) {
            boolean needToDownload = false;
            try {
                for (String previewBG: previewList) {
                    if (previewBG!=null){
                        File fileExists = new File(getFilesDir(), previewBG);
                        if (!fileExists.exists()){
                            needToDownload = true;
                        }
                    }
                }
            } catch (Throwable ex)
            {ex.printStackTrace();}
            return needToDownload;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground+");
            try {
                if (previews != null && previews.size() > 0) {
                    for (Preview preview : previews) {
                        if (preview != null) {
                            if (preview.getSource() != null) {
                                previewBG = preview.getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBG: " + previewBG);
                            }

                            if (preview.getPortrait() != null) {
                                previewBGPortrait = preview.getPortrait().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGPortrait: " + previewBGPortrait);
                            }

                            if (preview.getLandscape() != null) {
                                previewBGLandscape = preview.getLandscape().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGLandscape: " + previewBGLandscape);
                            }

                            Log.i(TAG, "DownloadImageTask:doInBackground: preview.getAssets() : " + preview.getAssets());
                            if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                                for (PreviewAsset previewAsset : preview.getAssets()) {
                                    Log.i(TAG, "DownloadImageTask:doInBackground: previewAsset.getType(): " + previewAsset.getType());

                                    // Types are matched without regard to case, and unknown types
                                    // are ignored. If several assets share a type, the last one
                                    // wins.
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

                        // These fields are not reset for each preview, so a preview that lacks a
                        // source or asset keeps the previous preview's name. Files already on disk
                        // are skipped later by the existence checks.
                        String[] previewArray = new String[]{previewBG, previewBGPortrait, previewBGLandscape, previewMugMaskLeft, previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait,previewPhotoBlockMaskLandscape
                        };

                        boolean needToDownload = needToDownload(previewArray);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload );
                        if (needToDownload) {
                            // The progress dialog is shown only when at least one file is missing.
                            // publishProgress routes the call to the UI thread.
                            publishProgress();
                            for (String previewBG: previewArray){
                               download(previewBG);
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    isError = true;
                }


            } catch (Throwable e) {
                Log.i(TAG, "DownloadImageTask:DownloadImageTask: error " + e.getMessage());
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
            // Called even when the dialog was never shown because nothing needed downloading.
            hideProgressDialog();

            if (downloadImageCallBackListener != null) {
                if (isError) {
                    downloadImageCallBackListener.onError();
                } else {
                    downloadImageCallBackListener.onCompleted();
                }
            }
        }
    }
}
