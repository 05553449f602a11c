package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoverControlBuilder {
    private static final String TAG = CoverControlBuilder.class.getSimpleName();

    private List<EditText> textViewList;

    private List<TextView> textViewSpine;

    private List<ImageView> imageViewList;


    // You can change whether to enable edit cover or not
    private boolean isEnableEdit = true;

    // You can change whether to fill the background color when the cover is empty
    private boolean isFillBgColor = true;

    //You can change whether to display the button of adding back cover when you only have front cover.
    private boolean isEnableAddBackCoverButton = false;

    // Do you need shuffle cover after click 'alterLayout'?
    private boolean isShuffle = false;

    // Enable select cover photo?
    private boolean isEnableSelectCoverPhoto = false;

    private float elevation = 0;

    /***
     * You can set shadow size by dpi
     * 你可以按DPI设置阴影的大小
     */
    private float photoElevation = 0;

    /**
     * -1 selects the default cover layout.
     */
    private int coverIndex = -1;

    private boolean showHintText;

    private int currentFocusedIndex = 0;

    private CoverLayoutEngine.CoverLayout coverLayout;

    private PageViewBuilder pageViewBuilder;

    private View.OnClickListener onDipWarningClickListener;

    private List<View> coverPhotoSelectionList = new ArrayList<>();

    private boolean isRTL = false;

    public void setEnableEdit(boolean enableEdit) {
        isEnableEdit = enableEdit;
    }

    public void setFillBgColor(boolean fillBgColor) {
        isFillBgColor = fillBgColor;
    }

    public boolean isEnableAddBackCoverButton() {
        return isEnableAddBackCoverButton;
    }

    public CoverControlBuilder setEnableAddBackCoverButton(boolean enableAddBackCoverButton) {
        Log.i(TAG, "setEnableAddBackCoverButton: " +
                "enableAddBackCoverButton: " + enableAddBackCoverButton);
        this.isEnableAddBackCoverButton = enableAddBackCoverButton;
        return this;
    }

    public void setShuffle(boolean shuffle) {
        isShuffle = shuffle;
    }

    public void setEnableSelectCoverPhoto(boolean enableSelectCoverPhoto) {
        Log.i(TAG, "setEnableSelectCoverPhoto: " + enableSelectCoverPhoto);
        this.isEnableSelectCoverPhoto = enableSelectCoverPhoto;
    }

    /**
     * Stored in dp, like photoElevation.
     */
    public void setShadow(float elevationDp) {
        elevation = elevationDp;
    }

    /***
     * You can get the shadow size in dp
     * 你可以获取按 dp 设置的阴影大小
     */
    public float getPhotoElevation() {
        return photoElevation;
    }

    /***
     * You can set shadow size by dpi
     * 你可以按DPI设置阴影的大小
     * @param elevationDp 阴影大小的 DPI = Shadow size
     */
    public void setPhotoElevation(float elevationDp) {
        photoElevation = elevationDp;
    }

    /**
     * Alter layout: switch to the next cover layout, wrapping back to the default one
     *
     * @param context
     * @param animation
     */
    public void alterLayout(Context context, boolean animation) {
        // coverIndex cycles through -1 to size - 1, with -1 standing for the default layout. With
        // 3 layouts, successive calls give 0, 1, 2 and then the default again. Indexes follow the
        // iteration order of the map's values.
        if (++coverIndex >= CoverLayoutEngine.getCoverList().values().size()) {
            coverIndex = -1;
        }
        if (coverIndex != -1) {
            coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[coverIndex];
        } else {
            coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        }
        layout(context, animation,
                IxriTraUiEngine.getInstance().getIxriTra());
    }

    public String getText(int element) {
        String elementText = null;
        // Returns null for an index past the end. A negative index throws.
        if (element < textViewList.size()) {
            elementText = textViewList.get(element).getText().toString();
        }
        return elementText;
    }

    /**
     * Add text watcher
     *
     * @param textWatcher
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        // The same watcher is added to every caption, and calling again adds it a second time. The
        // caption list must already be built.
        for (EditText editText : textViewList) {
            editText.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Get text view list
     */
    public List<EditText> getTextViewList() {
        return textViewList;
    }

    /**
     * Get text views of the spine
     */
    public List<TextView> getTextViewSpine() {
        return textViewSpine;
    }

    /**
     * Set cover layout drawable list
     *
     * @param coverLayoutDrawableList
     */
    public void setCoverLayoutDrawableList(Map<String, Integer> coverLayoutDrawableList) {
        CoverLayoutEngine.setCoverDrawableList(coverLayoutDrawableList);
    }

    /**
     * Check if the cover is in the downloaded cover list
     */
    public static boolean isCoverInDownloadsList(String coverName) {
        // Only the download-type list is checked.
        return CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(coverName) != null;
    }

    /**
     * Get cover layout by name
     *
     * @param name
     */
    public static CoverLayoutEngine.CoverLayout getCoverLayout(Context context, String name) {
        return CoverLayoutEngine.getCoverLayout(context, name);
    }

    /**
     * Get cover type by name
     *
     * @param name
     */
    public static CoverLayoutEngine.COVER_TYPE getCoverType(Context context, String name) {
        // The cover list is loaded first so the lookup runs against it.
        CoverLayoutEngine.loadCoverList(context);
        return CoverLayoutEngine.getCoverType(name);
    }

    private AdapterView.OnItemClickListener onItemClickListener;

    public CoverControlBuilder setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public CoverControlBuilder setShowHintText(boolean showHintText) {
        this.showHintText = showHintText;
        return this;
    }

    /**
     * UnSelect All Selected CoverPhoto
     */
    public void unSelectAllCoverPhotos() {
        try {
            Log.i(TAG, "unSelectAllCoverPhotos: coverPhotoSelectionList.size(): " + coverPhotoSelectionList.size());
            // With an empty list nothing happens, and the selected index is not reset.
            if (coverPhotoSelectionList != null &&
                    coverPhotoSelectionList.size() > 0) {
                for (int i = 0; i < coverPhotoSelectionList.size(); i++) {
                    coverPhotoSelectionList.get(i).setVisibility(View.GONE);
                }

                // -1 means no cover photo is selected.
                IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(-1);
                if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null) {
                    Log.i(TAG, "unSelectAllCoverPhotos: onClickPhoto");
                    IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().
                            onClickPhoto();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void clearFocusForAllCations(Context context) {

        Log.i(TAG, "clearFocusForAllCations: ");
        if (textViewList != null && textViewList.size() > 0) {
            try {
                InputMethodManager inputMode = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                Log.i(TAG, "clearFocusForAllCations: >> hide keyboard");
                if (inputMode.isActive()) {
                    // The first caption's window token identifies the window whose keyboard is
                    // hidden.
                    inputMode.hideSoftInputFromWindow(textViewList.get(0).getWindowToken(), 0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // Clear the focus of every caption after a short delay
                textViewList.get(0).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (View view : textViewList) {
                            Log.i(TAG, "clearFocusForAllCations: >> clarFocus()");
                            if (view != null &&
                                    view.isFocused()) {
                                view.clearFocus();
                                view.setFocusable(false);
                                view.setFocusableInTouchMode(false);
                            }
                        }
                    }
                }, 300);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public int getCurrentFocusedIndex() {
        Log.i(TAG, "getCurrentFocusedIndex: " + currentFocusedIndex);
        return currentFocusedIndex;
    }

    public void setCurrentFocusedIndex(int currentFocusedIndex) {
        Log.i(TAG, "setCurrentFocusedIndex: " + currentFocusedIndex);
        // Index 0 enables the first image and caption editing. Any other index enables the second
        // image, or the only one if just one exists, and disables caption editing.
        if (currentFocusedIndex == 0) {
            if (imageViewList != null && imageViewList.size() > 0) {
                if (imageViewList.get(0) != null) {
                    imageViewList.get(0).setEnabled(true);
                }
                if (imageViewList.size() > 1 &&
                        imageViewList.get(1) != null) {
                    imageViewList.get(1).setEnabled(false);
                }
            }
            if (textViewList != null && textViewList.size() > 0) {
                // pageViewBuilder must be set once captions exist, or this throws.
                pageViewBuilder.setDisableEditText(false);
            }
        } else {
            if (imageViewList != null && imageViewList.size() > 0) {
                if (imageViewList.size() > 1) {
                    if (imageViewList.get(0) != null) {
                        imageViewList.get(0).setEnabled(false);
                    }
                    if (imageViewList.get(1) != null) {
                        imageViewList.get(1).setEnabled(true);
                    }
                } else {
                    imageViewList.get(0).setEnabled(true);
                }
            }

            if (textViewList != null && textViewList.size() > 0) {
                pageViewBuilder.setDisableEditText(true);
            }
        }
        // Stored after the views are updated, whatever the value.
        this.currentFocusedIndex = currentFocusedIndex;
    }

    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }

    /**
     * Update Title & Subtitle
     *
     * @param context
     */
    public void updateTitle(Context context) {
        try {
            // Runs only when a title caption exists. Failures in logging and in the updates are
            // printed and swallowed separately.
            if (getText(0) != null &&
                    getText(0) != null) {
                try {
                    Log.i(TAG, "updateTitle: " +
                            "title: " + getText(0) + ", subtitle: " + getText(1));
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    IxriTraUiEngine.getInstance().updateTitle(context, IxriTraUiEngine.getInstance().getIxriTra(),
                            String.valueOf(getText(0)));
                    IxriTraUiEngine.getInstance().updateSubTitle(context, IxriTraUiEngine.getInstance().getIxriTra(),
                            String.valueOf(getText(1)));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Select Front Cover If Cover Is Enable To Select cover Photo
     */
    public void selectFrontCover() {
        // All markers are hidden first, so at most the front marker is visible afterwards.
        for (int i = 0; i < coverPhotoSelectionList.size(); i++) {
            coverPhotoSelectionList.get(i).setVisibility(View.GONE);
        }

        if (isEnableSelectCoverPhoto) {
            if (coverPhotoSelectionList != null &&
                    coverPhotoSelectionList.size() > 0) {
                Log.i(TAG, "selectFrontCover: finalI: " + 0);
                // The selection index is set to 0 even when the marker stays hidden below.
                IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(0);

                if (IxriTraUiEngine.getInstance().getResourceStore() != null &&
                        IxriTraUiEngine.getInstance().getResourceStore().isHidePhotoSelection()) {
                    coverPhotoSelectionList.get(0).setVisibility(View.GONE);
                } else {
                    coverPhotoSelectionList.get(0).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * make a cover source rect matching the layout rect -> auto crop
     * build-in auto edit
     *
     * @param context
     */
    public static CollectionMediaDescriptorDatabase.Page.Rect updateCoverRect(Context context) {
        try {
            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(context, IxriTraUiEngine.getInstance().getIxriTra(), 0);

                // Recomputes only when no source rect is stored or it is still the full frame 0,0
                // to 1,1. Any other stored crop is returned unchanged from the else branch.
                if (page.getSourceRect() == null ||
                        (page.getSourceRect() != null &&
                                page.getSourceRect().left == 0.0f && page.getSourceRect().top == 0.0f &&
                                page.getSourceRect().right == 1.0f && page.getSourceRect().bottom == 1.0f)) {
                    // Get template rect 获取模板的 rect
                    CoverLayoutEngine.CoverLayout coverLayout = getCoverLayout(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                    // The first Image element of the cover template supplies the layout rect, and
                    // only when the page has none yet.
                    if (coverLayout != null &&
                            page.getLayoutRect() == null) {
                        for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                            if (element instanceof CoverLayoutEngine.Image) {
                                RectF rectF = ((CoverLayoutEngine.Image) element).getRect();
                                page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                        .setLeft(rectF.left)
                                        .setTop(rectF.top)
                                        .setRight(rectF.right)
                                        .setBottom(rectF.bottom));

                                break;
                            }
                        }
                    }

                    Log.i(TAG, "updateCoverRect: page.getLayoutRect(): " + page.getLayoutRect());
                    CollectionMediaDescriptorDatabase.Page.Rect pageLayoutRect = page.getLayoutRect();
                    if (pageLayoutRect == null) {
                        // Fallback when neither the page nor the template gives a layout rect: the
                        // right half of the spread, full height.
                        pageLayoutRect = new CollectionMediaDescriptorDatabase.Page.Rect()
                                .setLeft(0.5)
                                .setTop(0.0)
                                .setRight(1.0)
                                .setBottom(1.0);
                        page.setLayoutRect(pageLayoutRect);
                    }

                    //----------------------------
                    pageLayoutRect.left *= (double) (
                            IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2F);
                    pageLayoutRect.right *= (double) (
                            IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2F);

                    //-1- Get the image real size
                    RectF mediaAspectRectF = MediaUtils.decodeImageFileForSize(context, page.getFilePath());
                    float mediaWidth = mediaAspectRectF.width();
                    float mediaHeight = mediaAspectRectF.height();

                    //-2- Get the rect target size value from `pageLayoutRect`
                    //    从 `pageLayoutRect` 获取 rect 目标的宽高
                    double layoutRectRatio = (pageLayoutRect.right - pageLayoutRect.left) / (pageLayoutRect.bottom - pageLayoutRect.top);
                    double newSourceLeft, newSourceRight, newSourceTop, newSourceBottom;

                    //-3- Calculate the crop area
                    //    计算裁剪区域
                    double newSourceWidth, newSourceHeight, sourceRectRatio;

                    // Portrait keeps the full photo width and crops top and bottom to the layout's
                    // height/width ratio, centred. Example: photo 1000x1500 with a layout 0.75
                    // wide by 1 high gives height 1333.3, top 0.056, bottom 0.944, left 0, right
                    // 1.
                    if (mediaHeight > mediaWidth) {//Portrait 图片
                        Log.i(TAG, "updateCoverRect: portrait >>> ");
                        layoutRectRatio = (pageLayoutRect.bottom - pageLayoutRect.top) / (pageLayoutRect.right - pageLayoutRect.left);
                        newSourceWidth = mediaWidth * 1F;
                        newSourceHeight = newSourceWidth * layoutRectRatio;
                        sourceRectRatio = newSourceHeight / newSourceWidth;

                        //--Left & Right--
                        // The full media width is used, so left and right are not cropped
                        newSourceLeft = (mediaWidth / 2F + (mediaWidth * 0F) / 4F - newSourceWidth / 2D) / mediaWidth;
                        newSourceRight = (mediaWidth / 2F + (mediaWidth * 0F) / 4F + newSourceWidth / 2D) / mediaWidth;

                        //--Top & Bottom--
                        newSourceTop = ((mediaHeight / 2F - (mediaHeight * 0F) / 2F) - newSourceHeight / 2D) / mediaHeight;
                        newSourceBottom = ((mediaHeight / 2F - (mediaHeight * 0F) / 2F) + newSourceHeight / 2D) / mediaHeight;
                    } else {//Landscape 图片
                        Log.i(TAG, "updateCoverRect: landscape >>> ");
                        newSourceHeight = mediaHeight * 1F;
                        newSourceWidth = newSourceHeight * layoutRectRatio;
                        sourceRectRatio = newSourceWidth / newSourceHeight;

                        //--Top & Bottom--
                        // The full media height is used, so top and bottom are not cropped
                        newSourceTop = ((mediaHeight / 2F + (mediaHeight * 0F) / 2F) - newSourceHeight / 2D) / mediaHeight;
                        newSourceBottom = ((mediaHeight / 2F - (mediaHeight * 0F) / 2F) + newSourceHeight / 2D) / mediaHeight;

                        //--Left & Right--
                        newSourceLeft = (mediaWidth / 2F + (mediaWidth * 0F) / 4F - newSourceWidth / 2D) / mediaWidth;
                        newSourceRight = (mediaWidth / 2F + (mediaWidth * 0F) / 4F + newSourceWidth / 2D) / mediaWidth;
                    }

                    //-----------------------------
                    Log.i(TAG, "updateCoverRect: " +
                            ", mediaWidth: " + mediaWidth + ", mediaHeight: " + mediaHeight +
                            "\n, newSourceWidth: " + newSourceWidth + ", newSourceHeight: " + newSourceHeight +
                            "\n, layoutRatio: " + layoutRectRatio + ", sourceRatio: " + sourceRectRatio +
                            "\n, newSourceLeft: " + newSourceLeft + ", newSourceTop: " + newSourceTop +
                            "\n, newSourceRight: " + newSourceRight + ", newSourceBottom: " + newSourceBottom);

                    // Nothing is stored when the computed width is zero, such as a photo that
                    // decodes to zero size. The full-frame default is then returned.
                    if (newSourceWidth != 0) {
                        page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                .setLeft(newSourceLeft)
                                .setTop(newSourceTop)
                                .setRight(newSourceRight)
                                .setBottom(newSourceBottom));

                        // The prefer rect is set to the same crop as the source rect.
                        page.setPreferRect(page.getSourceRect());

                        //----------------------------
                        try {
                            pageLayoutRect.left /= (double) (
                                    IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2F);
                            pageLayoutRect.right /= (double) (
                                    IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2F);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        Log.i(TAG, "updateCoverRect: >> insertOrUpdate: " +
                                "getPreferRect: " + page.getPreferRect() +
                                ", page.getSourceRect(): " + page.getSourceRect() +
                                ", page.getLayoutRect(): " + page.getLayoutRect());
                        // Persisted before returning, so the next call finds a rect other than the
                        // full frame and returns it without recomputing.
                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
                        return page.getSourceRect();
                    }
                } else {//Has value
                    if (page.getSourceRect() != null) {
                        return page.getSourceRect();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Full-frame default when there is no photo book, nothing was computed, or any step threw.
        return new CollectionMediaDescriptorDatabase.Page.Rect()
                .setLeft(0.0f)
                .setTop(0.0f)
                .setRight(1.0f)
                .setBottom(1.0f);
    }

    /**
     * Static, so one crop rect is shared by all instances.
     */
    public static RectF cropRectF = null;

    public static RectF getCropRectF() {
        return cropRectF;
    }

    public static void setCropRectF(RectF cropRectF) {
        CoverControlBuilder.cropRectF = cropRectF;
    }

    public float coverExtraTopMargin = 0F;
    public float textTopMargin = 0F;

    public float getCoverExtraTopMargin() {
        return coverExtraTopMargin;
    }

    public void setCoverExtraTopMargin(float coverExtraTopMargin) {
        this.coverExtraTopMargin = coverExtraTopMargin;
    }

    public float getTextTopMargin() {
        return textTopMargin;
    }

    public void setTextTopMargin(float textTopMargin) {
        this.textTopMargin = textTopMargin;
    }


    /**
     * These values are static, so every builder shares the last cover information written.
     */
    public static float updatedCoverMarginLeft = 0F;
    public static float updatedCoverMarginTop = 0F;
    public static float updatedCoverMarginRight = 0F;
    public static float updatedCoverMarginBottom = 0F;
    public static float updatedCoverSpine = 0F;
    public static int updatedCoverCanvasWidth = 0;
    public static int updatedCoverCanvasHeight = 0;
    public static int updatedCoverWidth = 0;
    public static boolean isUpdatedCoverInformation = false;
    public static float coverSpreadRatio = 0F;

    public static float frontStartTarget = 0F;

    public static int updatedTitleSize = 0;
    public static int updatedTitleLength = 0;
    public static int updatedSubtitleSize = 0;
    public static int updatedSubtitleLength = 0;

    /**
     * Stores the updated cover margins, spine and canvas size, and derives the cover spread ratio
     * (front width + spine + back width) / newWidth.
     */
    public static void updatedCoverInformation(float left, float top, float right, float bottom, float currentCoverSpine, int canvasWidthPixel, int canvasHeightPixel, int ratioWidth, int newWidth) {
        updatedCoverMarginLeft = left;
        updatedCoverMarginTop = top;
        updatedCoverMarginRight = right;
        updatedCoverMarginBottom = bottom;
        updatedCoverSpine = currentCoverSpine;
        updatedCoverCanvasWidth = canvasWidthPixel;
        updatedCoverCanvasHeight = canvasHeightPixel;
        updatedCoverWidth = ratioWidth;
        isUpdatedCoverInformation = true;
        // Width and spine add up to a float, so dividing by the int newWidth is floating point:
        // 400 + 20 + 400 over 820 gives 1.0. A newWidth of 0 yields infinity or NaN rather than an
        // exception.
        coverSpreadRatio = (updatedCoverWidth + updatedCoverSpine + updatedCoverWidth) / newWidth;
    }

    public static boolean isIsUpdatedCoverInformation() {
        return isUpdatedCoverInformation;
    }

    public static float getCoverSpreadRatio() {
        return coverSpreadRatio;
    }

    public static void setFrontStartTarget(float frontStartTarget) {
        CoverControlBuilder.frontStartTarget = frontStartTarget;
    }

    public static void updateTitleSubtitleInputLimit(int titleSize, int titleLength, int subtitleSize, int subtitleLength) {
        updatedTitleSize = titleSize;
        updatedTitleLength = titleLength;
        updatedSubtitleSize = subtitleSize;
        updatedSubtitleLength = subtitleLength;
    }

    //------------------------------------------------------------------------
    public static String getSelectedProductDirection(Context context) {
        String productDirection = null;
        // The preferences file is named after the app package. The value is null when the key was
        // never written.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        productDirection = sp.getString("selected.product.direction", null);
        return productDirection;
    }

    private static boolean isRTL(Context context) {
        String productDirection = getSelectedProductDirection(context);
        // Only "rtl", in any letter case, counts. A missing value means left to right.
        return productDirection != null && productDirection.equalsIgnoreCase("rtl");
    }
}
