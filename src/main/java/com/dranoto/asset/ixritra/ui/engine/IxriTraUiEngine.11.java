package com.dranoto.asset.ixritra.ui.engine;

import ai.ixritra.product.lib.internal.InternalGpsClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.widget.AppCompatEditText;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.utils.GpsLogger;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IxriTraUiEngine {
    static private final String TAG;

    public static int PAGE_COLOR_NONE;

    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    /**
     * Returns the first RGB background found on a BOOK or IMAGE page, checking pageIndex and, for
     * a spread, pageIndex + 1 in query order. With no photo book, no matching page or any
     * exception, it returns PAGE_COLOR_NONE.
     */
    public int getColorPageBackground(Context context, int pageIndex, boolean isSpread) {
        int backgroundColorRgb = PAGE_COLOR_NONE;

        try {
            if (getIxriTra() != null) {
                int[] pagesIndex = new int[1];
                pagesIndex[0] = pageIndex;
                // A spread replaces the single index, e.g. pageIndex 4 queries pages 4 and 5.
                if (isSpread) {
                    pagesIndex = new int[2];
                    pagesIndex[0] = pageIndex;
                    pagesIndex[1] = pageIndex + 1;
                }

                List<CollectionMediaDescriptorDatabase.Page> pageList =
                        CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pagesIndex);
                if (pageList != null) {
                    Log.i(TAG, "getColorPageBackground: pageList.size: "+pageList.size() + ", pageIndex: " + pageIndex);

                    for (int i = 0; i < pageList.size(); i++) {
                        CollectionMediaDescriptorDatabase.Page page = pageList.get(i);
                        // The per-page try lets one failing page fall through to the next page
                        // instead of ending the search.
                        try {
                            if (page.getPageBackground() != null &&
                                    (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {

                                CollectionMediaDescriptorDatabase.ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "getColorPageBackground: pageBackground: "+ pageBackground);
                                if (pageBackground != null && pageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb){
                                    CollectionMediaDescriptorDatabase.ColorOption.Rgb pageBackroundRgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) pageBackground;
                                    Log.i(TAG, "getColorPageBackground: pageBackroundRgb.getColor(): "+pageBackroundRgb.getColor());
                                    return pageBackroundRgb.getColor();
                                }
                            }else{
                                // This branch is also reached when a background exists but the
                                // page type is neither BOOK nor IMAGE.
                                Log.i(TAG, "getColorPageBackground: page.getPageBackground() is null!");
                            }
                        }catch (Throwable tr){
                            tr.printStackTrace();
                        }
                    }
                }else {
                    Log.i(TAG, "getColorPageBackground: pageList is null! , pageIndex: " + pageIndex);
                }
            }
        }catch (Throwable tr){
            tr.printStackTrace();
        }

        return backgroundColorRgb;
    }

    // background
    public void setPageBackground(Context c, int pageIndex, PageViewBuilder pageViewBuilder, boolean isSpread, FunkyColorUtils.Callback callback) {
        try {
            Log.i(TAG, "setPageBackground: +");

            if (pageViewBuilder != null) {
                Log.i(TAG, "setPageBackground: + pageIndex: " + pageIndex + ", pageViewBuilder: " + pageViewBuilder.getStartPage() + ", isSpread: " + isSpread);

                if (IxriTraUiEngine.getInstance().isAutoPageBackground(c, pageIndex, isSpread)) {
                    Log.i(TAG, "setPageBackground: AUTO bg");

                    // The start page is recorded before the asynchronous request, so onReady can
                    // compare it with startPageCallback. After fast swiping, a late color for a
                    // page no longer shown is dropped instead of painted.
                    pageViewBuilder.setStartPage(pageIndex);
                    pageViewBuilder.setBackground(null);
                    // The synchronous return value is applied at once; onReady may replace it
                    // later.
                    pageViewBuilder.setBackgroundColor(IxriTraUiEngine.getInstance().getAutoPageBackground(c, pageIndex, isSpread,
                            new FunkyColorUtils.Callback() {
                                @Override
                                public void onReady(int startPageCallback, int color) {
                                    if (pageViewBuilder.getStartPage() == startPageCallback) {
                                        // 현재 보고있는 페이지의 정보가 아닌경우를 위해 처리 (페이지넘김 다수 빠른 속도로 넘기는 경우 처리없으면 맞지 않은값)
                                        pageViewBuilder.setBackground(null);
                                        pageViewBuilder.setBackgroundColor(color);
                                        Log.d(TAG, "setPageBackground: AUTO bg onReady: 1: startPage: " + pageViewBuilder.getStartPage() + " " + startPageCallback + ", color: " + color);
                                    }else{
                                        Log.d(TAG, "setPageBackground: AUTO bg onReady: SKIP 1: startPage: " + pageViewBuilder.getStartPage() + " " + startPageCallback);
                                    }

                                    // The caller's callback is forwarded even when the builder
                                    // skipped the color. Callers must check startPageCallback
                                    // themselves.
                                    if (callback != null) {
                                        callback.onReady(startPageCallback, color);
                                    }
                                }
                            }));
                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(c, pageIndex, isSpread)) {
                    // A color background sets both the drawable and the color value on the builder
                    // from the stored RGB. Each getColorPageBackground call runs its own page
                    // query.
                    pageViewBuilder.setBackground(new ColorDrawable(IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread)));
                    pageViewBuilder.setBackgroundColor(IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread));

                    Log.i(TAG, "setPageBackground: COLOR bg color: " + IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread));
                } else {

                    // A graphic background is left as it is on the builder.
                    Log.i(TAG, "setPageBackground: Graphic bg! nothing to do!");
                }
            }
            Log.i(TAG, "setPageBackground: -");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    // background
    public int getBackgroundColor(Context c, int pageIndex, boolean isSpread) {

        Log.i(TAG, "getBackgroundColor: + pageIndex: " + pageIndex + ", isSpread: " + isSpread);

        // -1 is also the ARGB value of opaque white (0xFFFFFFFF), so callers cannot tell "no auto
        // or color background" apart from a white page.
        int pageBGColor = -1;
        try {
            if (getIxriTra() != null) {
                // The mode is decided from pageIndex alone (isSpread false), but the color itself
                // is computed with isSpread. On a spread, only the left page's type picks between
                // average and stored color.
                if (IxriTraUiEngine.getInstance().isAutoPageBackground(c, pageIndex, false)) {
                    pageBGColor = FunkyColorUtils.calculateAverageColor(c, ixriTra.getIxriTraId(), pageIndex, isSpread);
                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(c, pageIndex, false)) {
                    pageBGColor = IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread);
                }
            }
        }catch (Throwable tr){
            tr.printStackTrace();
        }
        Log.i(TAG, "getBackgroundColor: pageBGColor: " + pageBGColor);

        return pageBGColor;
    }

    private Map<String, Typeface> bookFontsMap = new HashMap<>();
    /**
     * This returns the live map; the setter replaces it wholesale rather than merging.
     */
    public Map<String, Typeface> getBookFontsMap() {
        return bookFontsMap;
    }
    public void setBookFontsMap(Map<String, Typeface> bookFontsMap) {
        this.bookFontsMap = bookFontsMap;
    }

    /**
     * Text wider than 90% of the measured width is cut to the first prefix whose bounds exceed
     * that limit. The input length is then capped to that prefix's length. Example: width 500
     * gives offset 50 and a limit of 450 px.
     */
    public void checkTextLengthAndCrop(Context c, AppCompatEditText editText) {
        try {
            String newText = editText.getText().toString();
            Paint textPaint = new Paint();
            textPaint.setTextSize(editText.getTextSize());
            textPaint.setTypeface(editText.getTypeface());

            Log.i(TAG, "checkTextLengthAndCrop: density: "+c.getResources().getDisplayMetrics().density +", widthPixels: "+c.getResources().getDisplayMetrics().widthPixels + ", editText.getMeasuredWidth(): "+editText.getMeasuredWidth() + ", editText.getTextSize(): "+editText.getTextSize());
            // Before layout the measured width is 0, so nothing is measured or cropped.
            if (editText.getMeasuredWidth() > 0) {
                Rect textFeatureNameBounds = new Rect();
                int offset = (int) (editText.getMeasuredWidth() * 0.1f);
                textPaint.getTextBounds(newText, 0, newText.length(), textFeatureNameBounds);
                Log.i(TAG, "checkTextLengthAndCrop: textFeatureNameBounds.width(): " + textFeatureNameBounds.width() + ", (editText.getMeasuredWidth() - " + offset + "): " + (editText.getMeasuredWidth() - offset));
                if (textFeatureNameBounds.width() > (editText.getMeasuredWidth() - offset)) {
                    for (int cropEndIndex = 0; cropEndIndex < newText.length(); cropEndIndex++) {
                        try {
                            String cropText = newText.substring(0, cropEndIndex);
                            textPaint.getTextBounds(cropText, 0, cropText.length(), textFeatureNameBounds);
                            if (textFeatureNameBounds.width() > (editText.getMeasuredWidth() - offset)) {
                                Log.i(TAG, "checkTextLengthAndCrop: newText.length(): " + cropText.length());
                                // The length filter stays on the EditText afterwards, so later
                                // input past this length is refused even if it would fit.
                                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(cropText.length())});
                                editText.setText(cropText);
                                editText.setSelection(cropText.length());
                                break;
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }


    /**
     * Returns the first caption whose text is empty after trimming; captions with null text are
     * passed over. Returns null for a null or empty list, when none is empty, or when an element
     * throws.
     */
    public AppCompatEditText checkEmptyCaption(List<AppCompatEditText> captionList) {
        Log.i(TAG, "checkEmptyCaption: +");
        if (captionList != null ) {
            try {
                if(captionList.size() > 0) {

                    Log.i(TAG, "checkEmptyCaption: captionList.size: "+captionList.size());
                    for (int captionIndex = 0; captionIndex < captionList.size(); captionIndex++) {
                        if (captionList.get(captionIndex).getText() != null && captionList.get(captionIndex).getText().toString().trim().length() <= 0) {
                            Log.i(TAG, "checkEmptyCaption: return captionIndex: " + captionIndex);
                            return captionList.get(captionIndex);
                        }
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        Log.i(TAG, "checkEmptyCaption: return null!");
        return null;
    }

    private int pageTextColor = Color.BLACK;
    public int getPageTextColor() {
        return pageTextColor;
    }
    public void setPageTextColor(int pageTextColor) {
        this.pageTextColor = pageTextColor;
    }
    /**
     * Skips only when exactly three backups exist for productId. Any other count, including more
     * than three, copies every latest book again under its id plus "_backup".
     */
    public void backupFirstMadeBooks(Context c, final String productId) {

        try {
            List<CollectionMediaDescriptorDatabase.IxriTra> backupBook = collection.getBackupBooks(productId);

            Log.i(TAG, "backupFirstMadeBooks: backupBooks.size: " + backupBook.size());
            if (backupBook.size() == 3) {
                Log.i(TAG, "backupFirstMadeBooks: already has backupBooks!");
                return;
            }

            Log.i(TAG, "backupFirstMadeBooks: >> backup start");
            List<CollectionMediaDescriptorDatabase.IxriTra> beforePhotoBooks = collection.getLatestIxriTraListByRequestTime();
            for (int i = 0; i < beforePhotoBooks.size(); i++) {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = beforePhotoBooks.get(i);
                CollectionMediaDescriptorDatabase.IxriTra.Editor editor = ixriTra.editor();
                CollectionMediaDescriptorDatabase.IxriTra copy = editor.copy(c, ixriTra.getIxriTraId(), ixriTra.getIxriTraId() + "_backup");
                if (copy != null) {
                    CollectionMediaDescriptorDatabase.IxriTra newIxriTra = copy;
                    newIxriTra.setProductId(productId);
                    // The copy gets a request time one second before its source, e.g. 5000 becomes
                    // 4000, so it never shares the source's timestamp.
                    newIxriTra.setRequestTime(ixriTra.getRequestTime() - 1000);
                    try {
                        // The id is trimmed after its last "/" only for logging; the try keeps a
                        // logging failure from stopping the update.
                        Log.i(TAG, "backupFirstMadeBooks: 3 newIxriTra >> update id = " + newIxriTra.getIxriTraId().substring(newIxriTra.getIxriTraId().lastIndexOf("/") + 1));
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }

                    CollectionMediaDescriptorDatabase.PhotoBooks.update(c, newIxriTra);
                } else {
                    Log.i(TAG, "backupFirstMadeBooks: 3 newIxriTra is null");
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Restores only when exactly three backups exist for productId. Each backup is copied under
     * its id plus "_" plus one shared timestamp, so the whole set ends up with the same request
     * time. If any copy throws, this returns false, and copies already written stay in the
     * database.
     */
    public boolean restoreFirstMadeBooks(Context c, CollectionMediaDescriptorDatabase.CollectionWithIxriTra mCollection, final String productId) {

        try {
            List<CollectionMediaDescriptorDatabase.IxriTra> backupBook = mCollection.getBackupBooks(productId);
            Log.i(TAG, "restoreFirstMadeBooks: backupBooks.size: " + backupBook.size());
            if (backupBook.size() == 3) {
                try {
                    long restoreRequestTime = System.currentTimeMillis();
                    List<CollectionMediaDescriptorDatabase.IxriTra> latestBooks = backupBook;
                    for (int i = 0; i < latestBooks.size(); i++) {
                        try {
                            CollectionMediaDescriptorDatabase.IxriTra ixriTra = latestBooks.get(i);
                            CollectionMediaDescriptorDatabase.IxriTra.Editor editor = ixriTra.editor();
                            CollectionMediaDescriptorDatabase.IxriTra copy = editor.copy(c, ixriTra.getIxriTraId(), ixriTra.getIxriTraId() + "_" + restoreRequestTime);
                            if (copy != null) {
                                CollectionMediaDescriptorDatabase.IxriTra newIxriTra = copy;
                                try {
                                    // The id is trimmed after its last "/" only for logging; the
                                    // try keeps a logging failure from stopping the update.
                                    Log.i(TAG, "restoreFirstMadeBooks: newIxriTra id = " + newIxriTra.getIxriTraId().substring(newIxriTra.getIxriTraId().lastIndexOf("/") + 1));
                                } catch (Throwable tr) {
                                    tr.printStackTrace();
                                }

                                newIxriTra.setRequestTime(restoreRequestTime);
                                CollectionMediaDescriptorDatabase.PhotoBooks.update(c, newIxriTra);
                            } else {
                                Log.i(TAG, "restoreFirstMadeBooks: newIxriTra is null");
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                            Log.i(TAG, "restoreFirstMadeBooks: return FALSE! 1");
                            return false;
                        }
                    }

                    // This moves the current request time on the engine's own collection, not on
                    // mCollection, so mCollection is used only to find the backups.
                    getCollectionWithIxriTra().getCollection().editor().updateCurrentRequestTime(c, restoreRequestTime);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    Log.i(TAG, "restoreFirstMadeBooks: return FALSE! 2");
                    return false;
                }

                // The collection is re-read by the engine's collection id, and the fresh object is
                // installed before the request-time pass and again after it.
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra newCollection = CollectionMediaDescriptorDatabase.Collections.query(c, getInstance().getCollectionWithIxriTra().getCollectionId(), true);
                getInstance().setCurrentCollection(c, newCollection, false);


                // This loop only logs the backups' request times; it changes nothing.
                for (CollectionMediaDescriptorDatabase.IxriTra ixriTra :
                        newCollection.getBackupBooks(productId)) {
                    Log.i(TAG, "restoreFirstMadeBooks: onPostExecute: ixriTra.getRequestTime: " + ixriTra.getRequestTime());
                }

                // Every latest book whose request time differs from the collection's current one
                // overwrites it, so the last differing book in list order decides the final value.
                for (CollectionMediaDescriptorDatabase.IxriTra ixriTra :
                        newCollection.getLatestIxriTraListByRequestTime()) {
                    try {
                        Log.i(TAG, "restoreFirstMadeBooks: onPostExecute: getIxriTraId: " + ixriTra.getIxriTraId() +
                                ", getCurrentRequestTime: " + ixriTra.getRequestTime() +
                                ", mCollection.getCurrentRequestTime(): " + newCollection.getCollection().getCurrentRequestTime());

                        if (ixriTra.getRequestTime() != newCollection.getCollection().getCurrentRequestTime()) {
                            newCollection.getCollection().editor().updateCurrentRequestTime(c, ixriTra.getRequestTime());
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }

                getInstance().setCurrentCollection(c, newCollection, false);
                Log.i(TAG, "restoreFirstMadeBooks: return TRUE!");
                return true;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        Log.i(TAG, "restoreFirstMadeBooks: return FALSE! 3 ");
        return false;
    }

    public void setGpsLogger(GpsLogger mGpsLogger) {
        Log.i(TAG, "setGpsLogger: ");
        // The logger is set on the shared InternalGpsClient.INSTANCE, so it applies to every user
        // of that instance.
        InternalGpsClient.INSTANCE.setGpsLogger(mGpsLogger);
    }



    /**
     * The one-element array is handed to start by reference, so a later cancel() is visible to the
     * running start call. Each runnable has its own array, so cancel affects only its own run.
     */
    public class ExRunnable implements Runnable {
        private Context c;
        private boolean[] canceled = new boolean[]{false};

        public ExRunnable(Context c) {
            Log.i(TAG, "ExRunnable: new - canceled[0]: " + canceled[0]);
            this.c = c;
        }

        public void run() {
            Log.i(TAG, "ExRunnable: run: start - canceled[0]:" + canceled[0]);
            IxriTraUiEngine.this.start(c, canceled);
        }

        public void cancel() {
            Log.i(TAG, "ExRunnable: cancel - canceled[0] => true");
            canceled[0] = true;
        }
    }


    public interface BookOptionClickAdapter {
        void onClickBookInfoIcon();
    }

    public interface OnPageListCallback {
        void onPageList(List<CollectionMediaDescriptorDatabase.Page> pageList);
    }

    public interface OnMediaPathListCallback {
        void onMediaPathList(List<String> mediaPathList);
    }

    public interface OnMediaListCallback {
        void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList);
    }

    public interface OnCollectionUpdateCallback {
        void onCollectionUpdated(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection);
    }

    public interface DownloadTemplateAdapter {
        void onStartedDownload(String templatePath);
        void onProgressDownload(String templatePath, int progress);
        void onFinishedDownload(String templateName);
        void onErrorDownload(String templatePath, int errorCode);
    }

    public interface CheckExistCoverAdapter {
        void onFinishedDownload(String templateName);
        void onErrorDownload(String templatePath, int errorCode);
    }

    public interface CaptionClickAdapter {
        void onClickCaption();
    }

    public interface EditPageClickAdapter {
        void onClickAddButton();

        void onAddedPhoto(int size);

        void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page);
        void onUnSelectePhoto();
    }

    public interface PageClickAdapter {
        void onClickPage(int pageIndex);
        void onClickColoringPages();
        void onClickPerfectClear();
        void onClickEditCover();
        void onLongClickPhoto();
    }

    public interface ArrangeClickAdapter {
        void onSwapAction(long from, long to, ImageView from_iv, ImageView to_iv);
    }

    public interface CoverPhotoEditAdapter {
        void onAnalysisComplete();
        void onAnalysisUpdate(int progress);

        void onClickPhoto();

        void onClickDipWarning();
    }

    public interface OnPageBitmapCreateCallback {
        void onBitmapCreated(Bitmap bitmap);
    }

    public interface OnPageRectCreateCallback {
        void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList);
    }


    public interface UserDataAnalyticsAdapter {
        void logEvent(String event);
        void logEvent(String event, String key, String value);
        void logEventSelectContent(String itemCategory, String itemId);
    }

    public interface ListClickAdapter {
        void onClickDelete(View v, int index);

        void onClickUngroup(int index, String groupId);

        void onCheckedChanged(int curIndex, String groupId);

        void onCloseSlide(int index);

        void onTouchDownRearrangeHandle(int index);
        void onTouchUpRearrangeHandle(int index);
    }

    public interface OnActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface Adapter {
        String[] getPathList(Intent data);

        void startPickerBySingle(Activity activity, int requestCode, int width, int height, String path);
    }


    public enum DownloadTemplateErrorCode {
        UNKNOWN, NO_INTERNET, NOT_EXIST
    }



}
