/*
 * Turns the page records of one collection page or spread into views through PageViewBuilder, and
 * keeps the controls on those views in step with a set of modes. addImages rebuilds everything:
 * text fields for captions, page numbers and locations, and image views for photos, maps and
 * assets. For each photo slot it also creates a remove frame, a remove button and a swap button,
 * and records them in parallel lists indexed by a page-id map. Delete, multi-select and tap-tap
 * swap then act on those lists. The add, update, remove and layout calls go through the
 * IxriTraUiEngine singleton, and recreateView rebuilds the views on the main thread afterwards.
 * Because every list is filled by addImages, the mode setters only take effect after it has run.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.CallbackWrapper;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Filter;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v3.text.TextRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Builds and controls one page or spread (side 1 left, 2 right, 3 spread). It lays out elements
 * through PageViewBuilder, wires selection, remove and swap actions, and routes photo add and
 * replace through IxriTraUiEngine.
 */
public class PageControllerBuilder {

    private static final String TAG = "com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder";
    /**
     * Passed to the engine as the collection to rebuild in recreateView and updateAlternative.
     */
    private String collectionId;
    /**
     * Page index of the left (or only) side. A photo whose page index equals it goes to the left
     * list, and any other photo goes to the right. The add buttons use this value and this value
     * plus one.
     */
    private int startPage;
    private PageViewBuilder pageViewBuilder;
    private Callback callback;
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Off by default. When this or enableTapPhoto is set, addActions replaces the item-click
     * listener on each photo with the selection and swap listener, so it must be set before
     * addImages runs.
     */
    private boolean enableClickImageAction = false;

    /**
     * On by default. A long press then shows the remove frame and remove button of the photo
     * pressed.
     */
    private boolean enableLongClickImageAction = true;

    /**
     * Last list given to addImages. It is also kept in the builder's tag map under "PAGE_LIST", so
     * the next rebuild can compare against it.
     */
    private List<Page> pageList;


    /**
     * Stores the builder and page position, then sizes the builder's layout inside its parent by
     * dimension ratio. Only a ConstraintLayout parent is adjusted; any other parent leaves the
     * size as it is.
     */
    public PageControllerBuilder(String collectionId, float pageWidthHeightRatio, int startPage, PageViewBuilder pageViewBuilder) {

        this.collectionId = collectionId;
        this.startPage = startPage;

        this.pageViewBuilder = pageViewBuilder;

        // adjust the parent's ratio to the page ratio

        ViewParent constraintLayoutParent = pageViewBuilder.getConstraintLayout().getParent();
        if (constraintLayoutParent instanceof ConstraintLayout) {
            ConstraintLayout constraintLayout = (ConstraintLayout)constraintLayoutParent;
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            // A single side takes the page ratio as given, for example 0.75 gives "0.75:1". A
            // spread is two pages wide, so the same page gives "1.5:1". Any other side value sets
            // no ratio, and the cloned set is applied unchanged.
            switch (pageViewBuilder.getPageSide())
            {
                case 1: // left
                case 2: // right
                    constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(), pageWidthHeightRatio + ":1");
                    break;
                case 3: // spread
                    constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(), (pageWidthHeightRatio * 2.0f) + ":1");
                    break;
            }
            constraintSet.applyTo(constraintLayout);
        }
    }

    /**
     * Set and cleared by setDeletePhotoMode. recreateView reads it to show the remove controls
     * again on the rebuilt views, and drops it when the page has become empty.
     */
    private boolean isDeleteMode = false;

    private boolean isHideAddPhotoButton = false;

    private boolean isAllowSelectOnlyOnePhoto = false;
    /**
     * Filled by addActions, one entry per photo in pageList order. The position of a photo's frame
     * in this list is the index stored for that photo in mapPageIdAndSelectPhotoIndex.
     */
    private List<View> removeFrameList = new ArrayList<>();
    private List<View> removeButtonList = new ArrayList<>();
    /**
     * Only gets the swap buttons the builder actually created, so its positions need not match
     * those of removeFrameList.
     */
    private List<View> swapButtonList = new ArrayList<>();
    /**
     * Caption fields in the order the CAPTION pages appear. It drives the IME next/done chain and
     * the keyboard focus methods.
     */
    private List<AppCompatEditText> captionList = new ArrayList<AppCompatEditText>();
    private List<ImageView> imageAssetList = new ArrayList<ImageView>();
    private List<ImageView> imageListLeft = new ArrayList<ImageView>();
    private List<ImageView> imageListRight = new ArrayList<ImageView>();
    /**
     * Scratch list that getImageList refills for sides other than 1 and 2.
     */
    private List<ImageView> imageListLeftAndRight = new ArrayList<ImageView>();

    private boolean isMultiSelectMode = false;
    private boolean isTapTapSwapMode = false;

    /**
     * Selected photos in multi-select mode. addImages does not clear this list or
     * selectedPhotoIndexList, so a selection survives a rebuild, and recreateView can redraw it.
     */
    private List<Page> selectedPageList = new ArrayList<>();
    /**
     * Maps the int value of a page id to the position of that photo's remove frame. It is cleared
     * and rebuilt on each addImages.
     */
    private HashMap<Integer, Integer> mapPageIdAndSelectPhotoIndex = new HashMap<>();
    private List<Integer> selectedPhotoIndexList = new ArrayList<>();

    /**
     * Read while captions are built. When it is false, caption fields are disabled, and they get
     * no hint or text watcher unless the page carries its own hint text.
     */
    private boolean isEnableEdit = true;

    /**
     * Rebuilds the whole page from pageList. It clears the builder and the per-view lists, draws
     * the background and the foreground image lists, then adds one view per page according to its
     * type, and finally adds the add-photo buttons and hides unused builder parts. allowText makes
     * captions editable.
     */
    public void addImages(List<Page> pageList, boolean allowText) {

        Log.i(TAG, "addImages: ");

        if (pageList != null) {
            Log.i(TAG, "addImages: pageList.size(): " + pageList.size());
        }

        pageViewBuilder.removeAllView();

        pageViewBuilder.addBackground();

        // Failures in the background or foreground image lists are printed and skipped, so the
        // page elements below are still built.
        try {

            pageViewBuilder.addBackgroundImageList();

        } catch (Throwable t) {

            t.printStackTrace();
        }

        try {

            pageViewBuilder.addForegroundImageList();

        } catch (Throwable t) {

            t.printStackTrace();
        }

        // The previous list is read from the tag before it is replaced at the step below, so the
        // transition check can compare old and new.
        this.pageList = (List<Page>) pageViewBuilder.tag.get("PAGE_LIST");
        this.removeFrameList.clear();
        this.removeButtonList.clear();
        this.swapButtonList.clear();

        this.captionList.clear();
        this.imageAssetList.clear();
        this.imageListLeft.clear();
        this.imageListRight.clear();

        // Only the id-to-index map is cleared here. The selection lists are kept so recreateView
        // can show the same selection on the new views.
        mapPageIdAndSelectPhotoIndex.clear();

        pageViewBuilder.setEventText(false);

        Log.i(TAG, "addImages: this.pageList: " + this.pageList + ", pageList: " + pageList);

        // When the same first page index is drawn again, the default transition is started on the
        // layout, so the view changes made below animate instead of jumping. A new page, or an
        // empty or null list on either side, is redrawn without it.
        if (this.pageList != null && !this.pageList.isEmpty() && pageList != null && !pageList.isEmpty() && this.pageList.get(0).getPageIndex().longValue() == pageList.get(0).getPageIndex().longValue()) {
            TransitionManager.go(new Scene(pageViewBuilder.getConstraintLayout()));
        }


        this.pageList = pageList;

        pageViewBuilder.tag.put("PAGE_LIST", this.pageList);

        // Collects only pages handled by the default (photo slot) branch. The engine uses it to
        // decide whether each side is empty and which add button to show.
        List<Page> allPageList = new ArrayList<>();

        if (pageList != null) {

            for (Page page : pageList) {

                // Pages with a negative index are skipped for books. Non-book layouts keep them.
                if (page.getPageIndex() < 0 && !isNonBook()) {
                    continue;
                }

                Page.Rect layoutRect = page.getLayoutRect();
                Page.Rect sourceRect = page.getSourceRect();
                Page.Rect preferRect = page.getPreferRect();

                // A page without a layout rect gets no view. When a layout rect is present, the
                // page is expected to have a source rect as well. A prefer rect, when set,
                // replaces the source rect as the crop.
                if (layoutRect != null) {

                    RectF rectLayout = new RectF((float) layoutRect.getLeft(), (float) layoutRect.getTop(), (float) layoutRect.getRight(), (float) layoutRect.getBottom());

                    RectF rect = new RectF((float) (sourceRect.getLeft()), (float) (sourceRect.getTop()), (float) (sourceRect.getRight()), (float) (sourceRect.getBottom()));

                    if (preferRect != null) {
                        rect = new RectF((float) (preferRect.getLeft()), (float) (preferRect.getTop()), (float) (preferRect.getRight()), (float) (preferRect.getBottom()));
                    }

                    // The rotation is stored as text. A value that does not parse, such as an
                    // empty string, is printed and leaves the rotation at 0.
                    float fRotate = 0.0f;
                    if (page.getRotate() != null) {
                        try {
                            fRotate = Float.valueOf(page.getRotate());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }
                    // The flip is stored as "x|y". For example "true|false" sets flipX only and
                    // "false|true" sets flipY only. A value without a bar is read as the X flag
                    // alone, so "true" means a horizontal flip. The bar is escaped because split
                    // takes a regular expression.
                    boolean flipX = false;
                    boolean flipY = false;
                    if (page.getFlip() != null) {
                        String[] flipXY = page.getFlip().split("\\|");
                        if (flipXY.length >= 2) {
                            flipX = flipXY[0].equals("true") ? true : false;
                            flipY = flipXY[1].equals("true") ? true : false;
                        } else {
                            flipX = page.getFlip().equals("true");
                        }
                    }

                    // A missing type counts as BOOK, which has no case of its own and so falls to
                    // the photo-slot default.
                    PageType type = page.getPageType() == null ? PageType.BOOK : page.getPageType();
                    Log.d(TAG, "addImages: " + type);
                    switch (type) {
                        // The location text is added with the same second flag that captions take
                        // as allowText, here false. It is drawn as black on white with a small
                        // shadow and raised above the photos.
                        case FEATURE_LOCATION_TEXT:

                            AppCompatEditText editText = pageViewBuilder.addText(rectLayout, false, 0.025f, true);
                            final AppCompatEditText locationText = editText;

                            // A cached address description is used directly. Otherwise the
                            // description is looked up from the address list, and the result is
                            // posted back to the UI thread. There it fills the field, is cached in
                            // the page extra and is written through the page editor, so later
                            // rebuilds take the cached branch. The context must be an Activity for
                            // runOnUiThread.
                            if (page.getPageElementExtra() != null) {

                                String description = page.getPageElementExtra().getAddressDescription();
                                if (description != null) {
                                    editText.setText(description);
                                } else {

                                    AlbumStoryUtils.getLocationDescription(editText.getContext(), page.getPageElementExtra().getAddressList(), new AlbumStoryUtils.LocationDescriptionListener() {
                                        @Override
                                        public void onComplete(String locationDescription) {
                                            ((Activity) locationText.getContext()).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    locationText.setText(locationDescription);
                                                    page.getPageElementExtra().setAddressDescription(locationDescription);
                                                    page.editor().updatePageElementExtra(locationText.getContext(), page.getPageElementExtra());
                                                }
                                            });
                                        }
                                    });
                                }
                            }

                            editText.setTextColor(Color.BLACK);
                            editText.setBackgroundColor(Color.WHITE);
                            editText.setShadowLayer(0.1f, 0.1f, 0.1f, Color.BLACK);
                            editText.setElevation(10.0f);
                            editText.scrollTo(0, 0);

                            break;

                        case PAGE_NUMBER:

                            // The page number is drawn only when the engine holds a book, that
                            // book has page numbers turned on, and the page is enabled. Its text
                            // and alignment both come from the formula result TextRenderer builds
                            // for this page.
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().showPageNumber() && page.isEnable()) {

                                editText = pageViewBuilder.addText(rectLayout, false, 0.9f, false);
                                editText.setTextColor(Color.BLACK);
                                editText.scrollTo(0, 0);

                                try {

                                    // The font stored under "pages_font" is used when present. A
                                    // lookup failure is printed and the default font stays.
                                    Typeface typeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("pages_font");

                                    if (typeFace != null) {
                                        Log.i(TAG, "addImages: PAGE_NUMBER >> setTypeface");
                                        editText.setTypeface(typeFace);
                                    }
                                } catch (Throwable t) {

                                    t.printStackTrace();
                                }

                                TextRenderer.FormulaTextResult formulaTextResult = TextRenderer.getInstance().getFormulaTextResult(IxriTraUiEngine.getInstance().getIxriTra(), page);
                                editText.setText(formulaTextResult.getResult());
                                editText.setTextAlignment(formulaTextResult.getViewTextAlignment());
                            }

                            break;

                        case CAPTION:

                            // Disabled caption pages get no field at all, so they are also missing
                            // from captionList.
                            if (page.isEnable()) {

                                // A page index above this threshold switches the builder into
                                // event text, and also forces the default font further down.
                                if (page.getPageIndex() > 20230000) {

                                    pageViewBuilder.setEventText(true);
                                }

                                editText = pageViewBuilder.addText(rectLayout, allowText, isNonBook() ? 0.7f : 0.9f, false);
                                editText.setEllipsize(TextUtils.TruncateAt.END);

                                try {

                                    // Font order: a book uses "pages_font". A non-book tries the
                                    // font the user chose through the engine, then the font stored
                                    // under the page's asset id, then "pages_font". Whatever is
                                    // found is dropped again for pages above the event threshold.
                                    Typeface typeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("pages_font");

                                    if (isNonBook()) {

                                        typeFace = IxriTraUiEngine.getInstance().getTypeFace(editText.getContext(), page);

                                        Log.i(TAG, "addImages: NONBOOK, CAPTION, user selected typeface: " + typeFace);

                                        if (typeFace == null) {

                                            if (page.getPageElementExtra() != null) {
                                                String assetId = page.getPageElementExtra().getAssetId();
                                                typeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get(assetId);
                                                Log.i(TAG, "addImages: NONBOOK, CAPTION, from assetId: " + assetId + ", typeface: " + typeFace);
                                            }

                                            if (typeFace == null) {

                                                typeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("pages_font");

                                                Log.i(TAG, "addImages: NONBOOK, CAPTION, get pages_font, typeface: " + typeFace);
                                            }
                                        }
                                    }

                                    Log.i(TAG, "addImages: CAPTION page.getPageIndex(): " + page.getPageIndex());

                                    if (page.getPageIndex() > 20230000) {

                                        typeFace = null;
                                    }

                                    if (typeFace != null) {
                                        Log.i(TAG, "addImages: CAPTION >> setTypeface");
                                        editText.setTypeface(typeFace);
                                    }

                                } catch (Throwable t) {

                                    t.printStackTrace();
                                }


                                // The IME chain below is rebuilt each time a caption is added, so
                                // it always covers every caption so far. A caption that was last
                                // and had the done handler gets the next handler once another
                                // caption follows.
                                if (editText != null) {
                                    this.captionList.add(editText);
                                }

                                try {

                                    // With two or more captions, each one except the last moves
                                    // focus to the next on the IME next action and puts the cursor
                                    // at the end of its text. The last one clears its own focus
                                    // 300 ms after done. With three captions, 0 leads to 1, 1
                                    // leads to 2, and 2 finishes.
                                    if (this.captionList != null && this.captionList.size() > 1) {

                                        for (int i = 0; i < this.captionList.size() - 1; i++) {

                                            final int finalI = i;

                                            this.captionList.get(i).setImeOptions(EditorInfo.IME_ACTION_NEXT);

                                            this.captionList.get(i).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                                    // The action id is masked so only the action bits
                                                    // are compared, without any flags. The handler
                                                    // returns false, so the editor's own handling still
                                                    // runs after the focus move.
                                                    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {

                                                        try {
                                                            captionList.get(finalI + 1).setFocusable(true);
                                                            captionList.get(finalI + 1).setFocusableInTouchMode(true);
                                                            captionList.get(finalI + 1).requestFocus();

                                                            captionList.get(finalI + 1).setSelection(captionList.get(finalI + 1).getText().length());
                                                        } catch (Throwable t) {

                                                            t.printStackTrace();
                                                        }
                                                        return false;
                                                    }

                                                    return false;

                                                }
                                            });

                                        }

                                        this.captionList.get(this.captionList.size() - 1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                            @Override
                                            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                                                if (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) && textView != null) {

                                                    // Focus is cleared after a 300 ms delay instead of
                                                    // at once, from inside the editor action.
                                                    textView.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            textView.clearFocus();
                                                        }
                                                    }, 300);

                                                }

                                                return false;
                                            }
                                        });

                                        // After each rewire the cursor of the first caption is
                                        // moved to the end of its text.
                                        this.captionList.get(0).setSelection(this.captionList.get(0).getText().length());

                                    } else if (this.captionList != null && this.captionList.size() > 0) {

                                        this.captionList.get(0).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                            @Override
                                            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                                                if (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) && textView != null) {

                                                    textView.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            textView.clearFocus();
                                                        }
                                                    }, 300);

                                                }

                                                return false;
                                            }
                                        });
                                    }

                                    if (this.captionList != null) {
                                        Log.i(TAG, "addImages: captionList.size(): " + this.captionList.size());
                                    }

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                                // The text is set before the TextWatcher is added below, so
                                // filling in the stored text does not write it back to the page or
                                // mark the edit as saved.
                                editText.setText(page.getText());

                                // A non-book uses the page's own text colour; a book uses the
                                // engine's page text colour. The hint colour below follows the
                                // same rule.
                                try {

                                    if (isNonBook()) {
                                        editText.setTextColor(page.getTextColor());
                                    } else {

                                        editText.setTextColor(IxriTraUiEngine.getInstance().getPageTextColor());
                                    }

                                } catch (Throwable t) {

                                    t.printStackTrace();
                                }

                                editText.setBackgroundColor(Color.TRANSPARENT);
                                editText.scrollTo(0, 0);
                                editText.setIncludeFontPadding(false);

                                // With editing off, the field can neither be clicked nor focused,
                                // by touch or otherwise.
                                if (!isEnableEdit) {

                                    editText.setEnabled(false);
                                    editText.setClickable(false);
                                    editText.setFocusable(false);
                                    editText.setFocusableInTouchMode(false);
                                }

                                // A hint is shown when the field can be edited, or when the page
                                // carries its own hint text, which then replaces the default
                                // string.
                                if ((allowText && isEnableEdit) || (page.getPageElementExtra() != null && page.getPageElementExtra().getHintText() != null)) {

                                    editText.setHint(editText.getContext().getResources().getString(R.string.txt_enter_text_here));

                                    try {

                                        if (isNonBook()) {
                                            editText.setHintTextColor(page.getTextColor());
                                        } else {

                                            editText.setHintTextColor(IxriTraUiEngine.getInstance().getPageTextColor());
                                        }

                                    } catch (Throwable t) {

                                        t.printStackTrace();
                                    }

                                    try {

                                        if (page.getPageElementExtra() != null && page.getPageElementExtra().getHintText() != null) {
                                            editText.setHint(page.getPageElementExtra().getHintText());

                                            Log.i(TAG, "addImages: HINT page.getPageElementExtra().getHintText(): " + page.getPageElementExtra().getHintText());
                                        }

                                    } catch (Throwable t) {

                                        t.printStackTrace();
                                    }

                                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                    }else{
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                    }

                                    final AppCompatEditText editTextCaption = editText;
                                    // Every change runs the engine's length check on the field
                                    // first. Once the text has changed, the full text is written
                                    // to the page and the edit status is marked saved, so each
                                    // keystroke is stored.
                                    editText.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                            IxriTraUiEngine.getInstance().checkTextLengthAndCrop(editTextCaption.getContext(), editTextCaption);
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                            page.editor().updatePageElementText(editTextCaption.getContext(), editTextCaption.getText().toString());

                                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(editTextCaption.getContext(), "afterTextChanged");
                                        }
                                    });
                                }
                            }

                            break;


                        // Map slots get an image without a file path, the same selection and
                        // remove actions as photos, and a 512-size map built from the address
                        // list. The page extra must be present here.
                        case FEATURE_MAP:

                            ImageView imageView = pageViewBuilder.addImage(rectLayout, rect, fRotate, flipX, flipY, false, null);

                            addActions(imageView, pageList, page);

                            ImageViewUtils.setMapImage(imageView, page.getPageElementExtra().getAddressList(), 512);

                            break;

                        // Asset images are decoded straight from the file. A Y flip is also
                        // applied as a negative scale on the view. They are recorded only in
                        // imageAssetList and get no selection, remove or swap actions.
                        case IMAGE:

                            try {

                                imageView = pageViewBuilder.addImage(rectLayout, rect, fRotate, flipX, flipY, false, page.getFilePath());
                                Log.i(TAG, "addImages: IMAGE page.getFilePath(): " + page.getFilePath() + ", fRotate: " + fRotate + ", flipX: " + flipX + ", flipY: " + flipY);

                                imageView.setImageBitmap(BitmapFactory.decodeFile(page.getFilePath()));
                                if(flipY){
                                    try {
                                        imageView.setScaleY(-1);
                                    }catch (Throwable t){
                                        t.printStackTrace();
                                    }
                                }

                                imageAssetList.add(imageView);

                            } catch (Throwable t) {

                                t.printStackTrace();
                            }

                            break;

                        // Photo slots: these count toward emptiness, are checked for resolution,
                        // get the full set of actions and are sorted into the left or right list.
                        // The resolution check runs here, and again in addActions for the warning
                        // icon, unless disableDpiCheck is set.
                        default:

                            allPageList.add(page);

                            imageView = pageViewBuilder.addImage(rectLayout, rect, fRotate, flipX, flipY, false, page.getFilePath());

                            if (!disableDpiCheck) {

                                IxriTraUiEngine.getInstance().dpiCheck(imageView.getContext(), page);
                            }

                            addActions(imageView, pageList, page);

                            try {

                                // When any masks have been registered, the photo is loaded with a
                                // callback and then cut by its mask. DALRIDEX and PRINTO layouts
                                // load it with the page's own filter. Other layouts ask the engine
                                // for the filter and pass only whether it is AUTO.
                                if (getMapPageMask() != null && getMapPageMask().size() > 0) {

                                    ImageViewUtils.setImage(imageView, page.getFilePath(), 512, page.getFilter(), true, new ImageViewUtils.BitmapCallback() {
                                        @Override
                                        public void onSetBitmap(final ImageView imageView, String path) {

                                            // The masking runs in a post on the view, after the
                                            // loaded bitmap has been set. That bitmap is copied
                                            // into a mutable ARGB_8888 bitmap, so the loaded one
                                            // is left untouched.
                                            imageView.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                                                        Bitmap bitmap = bitmapDrawable.getBitmap();

                                                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                                                        if (imageView == null || bitmap == null) {
                                                            Log.i(TAG, "addImages: imageView2 or bitmap is null!");

                                                            return;
                                                        }

                                                        Log.i(TAG, "addImages: page.getId(): " + page.getId() + ", path: " + page.getFilePath() + ", imageView2: " + imageView.getMeasuredWidth() + " x " + imageView.getMeasuredHeight() + ", bitmap size: " + bitmap.getWidth() + " x " + bitmap.getHeight());

                                                        // The builder's view tag holds the file path and the
                                                        // source bounds as fractions of the bitmap. Without
                                                        // it there is nothing to place the mask against, and
                                                        // the photo stays unmasked.
                                                        PageViewBuilder.ViewParamTag viewParamTag = (PageViewBuilder.ViewParamTag) imageView.getTag(R.id.view_param_tag);

                                                        if (viewParamTag == null || viewParamTag.getFilePath() == null) {
                                                            Log.i(TAG, "addImages: viewParamTag is null!");
                                                            return;
                                                        }

                                                        // Masks are looked up by page id as a string. A
                                                        // photo with no entry keeps its loaded bitmap.
                                                        String maskPath = getMapPageMask().get("" + page.getId());

                                                        Log.i(TAG, "addImages: page.getId(): " + page.getId() + ", maskPath: " + maskPath + ", page.getRotate(): " + page.getRotate());

                                                        if (maskPath == null) {

                                                            Log.i(TAG, "addImages: maskPath is null!");
                                                            return;
                                                        }

                                                        // A new bitmap of the same size gets the photo drawn
                                                        // first, so the mask below acts on its pixels.
                                                        Bitmap bitmapWithMasks = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

                                                        Canvas canvas = new Canvas(bitmapWithMasks);

                                                        canvas.drawBitmap(bitmap, 0, 0, null);

                                                        Bitmap bitmapMask = BitmapFactory.decodeFile(maskPath);

                                                        // The mask is scaled to the source-bound region in
                                                        // pixels. For example, bounds of 0.5 by 0.25 on a
                                                        // 1024 by 768 bitmap give a 512 by 192 mask.
                                                        bitmapMask = Bitmap.createScaledBitmap(bitmapMask, (int) (viewParamTag.getSourceBounds().width() * (float) bitmap.getWidth()), (int) (viewParamTag.getSourceBounds().height() * (float) bitmap.getHeight()), false);

                                                        Matrix matrix = new Matrix();

                                                        // A page rotation of 270 turns the mask by 90, and
                                                        // 90 turns it by 270. Any other value, such as 0 or
                                                        // 180, turns it by the same amount. The rotation
                                                        // must parse as a number here; if it does not, the
                                                        // exception is printed and the photo stays unmasked.
                                                        if (Float.valueOf(page.getRotate()) == 270.0) {

                                                            matrix.postRotate(90);

                                                        } else if (Float.valueOf(page.getRotate()) == 90.0) {

                                                            matrix.postRotate(270);

                                                        } else {

                                                            matrix.postRotate(Float.valueOf(page.getRotate()));
                                                        }

                                                        bitmapMask = Bitmap.createBitmap(bitmapMask, 0, 0, bitmapMask.getWidth(), bitmapMask.getHeight(), matrix, true);

                                                        if (bitmapMask != null) {

                                                            Log.i(TAG, "addImages: bitmapMask size: " + bitmapMask.getWidth() + " x " + bitmapMask.getHeight());

                                                            int factor = 1;

                                                            // The mask target is the source bounds in pixels,
                                                            // grown by one pixel on each side. For example, left
                                                            // 0.25 of 1024 is 256, so the rect starts at 255.
                                                            RectF rectF = new RectF((viewParamTag.getSourceBounds().left * bitmap.getWidth()) - factor, (viewParamTag.getSourceBounds().top * bitmap.getHeight()) - factor, (viewParamTag.getSourceBounds().right * bitmap.getWidth()) + factor, (viewParamTag.getSourceBounds().bottom * bitmap.getHeight()) + factor);

                                                            canvas.save();
                                                            Log.i(TAG, "addImages: rectF: " + rectF);

                                                            Paint paint = new Paint();
                                                            // DST_IN keeps the photo only where the mask has
                                                            // alpha, scaled by that alpha, inside rectF. Pixels
                                                            // outside rectF are not touched.
                                                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                                            canvas.drawBitmap(bitmapMask, null, rectF, paint);
                                                            canvas.restore();

                                                        } else {

                                                            Log.i(TAG, "addImages: bitmapMask is null!");
                                                        }

                                                        Log.i(TAG, "addImages: bitmapWithMasks: " + bitmapWithMasks);
                                                        if (bitmapWithMasks != null) {

                                                            imageView.setImageBitmap(bitmapWithMasks);
                                                        }
                                                    } catch (Throwable t) {

                                                        t.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else if(IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO){

                                    ImageViewUtils.setImage(imageView, page.getFilePath(), 512, page.getFilter(), true);

                                } else {

                                    Filter filter = IxriTraUiEngine.getInstance().getFilter(imageView.getContext(), page);

                                    ImageViewUtils.setImage(imageView, page.getFilePath(), 512, filter == Filter.AUTO);

                                }

                            } catch (Throwable t) {

                                t.printStackTrace();
                            }

                            // Any photo whose page index is not startPage is counted as right,
                            // including pages with negative indexes kept for non-books.
                            if (page.getPageIndex() == startPage) { // Left

                                imageListLeft.add(imageView);

                            } else { // right

                                imageListRight.add(imageView);
                            }

                            break;
                    }
                }
            }

            // Emptiness and the add buttons are only worked out when the engine holds a book with
            // parameters. pageEmpty is then stored for isPageEmpty and recreateView. The builder
            // may return up to two buttons: the first adds to startPage and the second to
            // startPage plus one.
            try {

                if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters() !=null ) {

                    pageEmpty = IxriTraUiEngine.getInstance().isPageEmpty(startPage, allPageList);

                    if (!isHideAddPhotoButton()) {

                        View[] addButtons = pageViewBuilder.addAddButton(pageEmpty);

                        if (addButtons.length > 0) {

                            addAddButton(addButtons[0], startPage);
                        }

                        if (addButtons.length > 1) {

                            addAddButton(addButtons[1], startPage + 1);
                        }
                    }
                }

            } catch (Throwable t) {

                t.printStackTrace();
            }
        }

        // Runs even when pageList is null, after all views have been added.
        pageViewBuilder.hideUnused();
    }

    /**
     * Bound to the main looper so recreateView can rebuild the views on the UI thread, whatever
     * thread the engine calls back on.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public void setBackgroundColor(int color) {

        pageViewBuilder.setBackgroundColor(color);
    }

    /**
     * Tells the engine's edit-page adapter about the tap first, then starts the add flow for the
     * given page. A failing adapter call is printed and does not stop the add flow.
     */
    public void addAddButton(View addButton, int startPage) {

        if (addButton != null) {

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        if (IxriTraUiEngine.getInstance().getEditPageClickAdapter() != null) {
                            IxriTraUiEngine.getInstance().getEditPageClickAdapter().onClickAddButton();
                        }

                    } catch (Throwable t) {

                        t.printStackTrace();
                    }

                    performClickAdd(view.getContext(), startPage);
                }
            });
        }

    }

    /**
     * Registers a one-shot result handler on the engine, then asks the engine to open the photo
     * picker. The handler is removed after any result, even one with another request code, so it
     * must be registered again before each pick.
     */
    public void performClickAdd(final Context context, final int startPage) {

        IxriTraUiEngine.getInstance().setOnActivityResultCallback(new IxriTraUiEngine.OnActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                Log.i(TAG, "onActivityResult: requestCode: " + requestCode);

                if (requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS) {

                    try {

                        // The adapter's path list is used unless the result carries a non-empty
                        // "photos" list, which then replaces it. data is not checked for null
                        // here; a failure is printed by the outer catch.
                        String[] pathList = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);

                        ArrayList<String> pathListTemp = data.getStringArrayListExtra("photos");
                        if (pathListTemp != null && pathListTemp.size() > 0) {

                            pathList = new String[pathListTemp.size()];
                            for (int i = 0; i < pathListTemp.size(); i++) {
                                pathList[i] = pathListTemp.get(i);
                            }
                        }

                        if (pathList != null && pathList.length > 0) {

                            final int pathListSize = pathList.length;

                            // The counter is shared with performClickUpdate and reset before each
                            // batch. The engine runs the runnable per added photo, and only when
                            // the count equals the number of paths, for example the third run of
                            // three, are the adapter and analytics told. DALRIDEX and PRINTO
                            // layouts report the added page, other layouts report that the photo
                            // was unselected.
                            numOfUpdateMediaResponse = 0;

                            IxriTraUiEngine.getInstance().onAddPhoto(context, pathList, startPage, new Runnable() {
                                @Override
                                public void run() {

                                    numOfUpdateMediaResponse++;

                                    Log.d(TAG, "performClickUpdate: numOfUpdateMediaResponse: " + numOfUpdateMediaResponse + ", pathListSize: " + pathListSize);

                                    if (pathListSize == numOfUpdateMediaResponse) {

                                        try {

                                            if (IxriTraUiEngine.getInstance().getEditPageClickAdapter() != null) {

                                                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

                                                    IxriTraUiEngine.getInstance().getEditPageClickAdapter().onAddedPhoto(startPage);

                                                } else {

                                                    IxriTraUiEngine.getInstance().getEditPageClickAdapter().onUnSelectePhoto();
                                                }
                                            }

                                        } catch (Throwable t) {

                                            t.printStackTrace();
                                        }

                                        try {

                                            if (IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter() != null) {

                                                IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_add_photo");
                                            }

                                        } catch (Throwable t) {

                                            t.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                    } catch (Throwable t) {

                        t.printStackTrace();
                    }
                }

                IxriTraUiEngine.getInstance().setOnActivityResultCallback(null);
            }
        });

        IxriTraUiEngine.getInstance().addPhoto(context, startPage);
    }

    private int numOfUpdateMediaResponse = 0;

    /**
     * Like performClickAdd, but it opens the engine's update picker with pageIndex and max, and
     * checks for null data. Here the "photos" list replaces the adapter's paths even when it is
     * empty.
     */
    public void performClickUpdate(final Context context, final int startPage, int pageIndex, int max) {

        IxriTraUiEngine.getInstance().setOnActivityResultCallback(new IxriTraUiEngine.OnActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                Log.i(TAG, "performClickUpdate: onActivityResult: requestCode: " + requestCode + ", data: " + data);

                if (requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS) {

                    try {

                        if (data != null) {

                            String[] pathList = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);

                            ArrayList<String> pathListTemp = data.getStringArrayListExtra("photos");
                            if (pathListTemp != null) {

                                pathList = new String[pathListTemp.size()];
                                for (int i = 0; i < pathListTemp.size(); i++) {
                                    pathList[i] = pathListTemp.get(i);
                                }

                                try {

                                    int[] pages = new int[1];
                                    pages[0] = startPage;

                                    // Only startPage is queried. Each of its photos whose file
                                    // path is missing from the returned list is removed first, so
                                    // the page ends up holding exactly the picked set. An empty
                                    // "photos" list removes every photo on the page and adds none.
                                    List<Page> pageQuery = CollectionMediaDescriptorDatabase.Pages.queryAll(context, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pages);
                                    for (Page page : pageQuery) {

                                        if (page != null && page.getFilePath() != null) {

                                            if (!pathListTemp.contains(page.getFilePath())) {
                                                Log.i(TAG, "performClickUpdate: onActivityResult: >> REMOVE page: " + page.getFilePath());
                                                IxriTraUiEngine.getInstance().onRemoveMediaConfirmed(context, page);
                                            }
                                        }
                                    }

                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            if (pathList != null && pathList.length > 0) {

                                final int pathListSize = pathList.length;

                                numOfUpdateMediaResponse = 0;

                                IxriTraUiEngine.getInstance().onAddPhoto(context, pathList, startPage, new Runnable() {
                                    @Override
                                    public void run() {

                                        numOfUpdateMediaResponse++;

                                        Log.d(TAG, "performClickUpdate: numOfUpdateMediaResponse: " + numOfUpdateMediaResponse + ", pathListSize: " + pathListSize);

                                        if (pathListSize == numOfUpdateMediaResponse) {

                                            try {

                                                if (IxriTraUiEngine.getInstance().getEditPageClickAdapter() != null) {

                                                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

                                                        IxriTraUiEngine.getInstance().getEditPageClickAdapter().onAddedPhoto(startPage);

                                                    } else {

                                                        IxriTraUiEngine.getInstance().getEditPageClickAdapter().onUnSelectePhoto();
                                                    }
                                                }

                                            } catch (Throwable t) {

                                                t.printStackTrace();
                                            }

                                            try {

                                                if (IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter() != null) {

                                                    IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_add_photo");
                                                }

                                            } catch (Throwable t) {

                                                t.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }

                        } else {
                            Log.i(TAG, "performClickUpdate: onActivityResult: data is null!");
                        }

                    } catch (Throwable t) {

                        t.printStackTrace();
                    }
                }

                IxriTraUiEngine.getInstance().setOnActivityResultCallback(null);
            }
        });

        IxriTraUiEngine.getInstance().updatePhoto(context, startPage, pageIndex, max);
    }

    /**
     * Wires one photo view. It sets the item click, creates its remove frame, remove button and
     * optional swap button, records their index, then adds the click, long-press and
     * low-resolution handlers. The item-click listener set first is replaced later when tap
     * actions are enabled.
     */
    private void addActions(final ImageView imageView, final List<Page> pageList, final Page page) {

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onItemClickListener != null) {
                    // The position reported is the page's index in the full page list, not its
                    // photo index, and the id comes from the page record.
                    onItemClickListener.onItemClick(null, imageView, pageList.indexOf(page), page.getId());
                }
            }
        });

        final View viewRemoveFrame = pageViewBuilder.addRemoveFrame(imageView);
        final View viewRemoveButton = pageViewBuilder.addRemoveButton(imageView);
        final View viewSwapButton = pageViewBuilder.addSwapButton(imageView);

        // The index is taken before the frame is added, so it equals the frame's position. For
        // example, the third photo gets 2. Pages whose ids share an int value overwrite each
        // other's entry.
        mapPageIdAndSelectPhotoIndex.put(page.getId().intValue(), removeFrameList.size());

        removeFrameList.add(viewRemoveFrame);
        removeButtonList.add(viewRemoveButton);
        if (viewSwapButton != null) {

            try {

                swapButtonList.add(viewSwapButton);

            } catch (Throwable t) {

                t.printStackTrace();
            }
        }

        // Tapping the frame of a selected photo: in multi-select it drops that page, matched by
        // id, and its index from the selection. Outside delete mode it also hides the frame and
        // button and tells the adapter the photo was unselected.
        viewRemoveFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isMultiSelectMode) {

                    for (int i = 0; i < selectedPageList.size(); i++) {

                        if (page != null && selectedPageList.get(i).getId().intValue() == page.getId().intValue()) {

                            selectedPageList.remove(i);
                        }
                    }

                    if (selectedPhotoIndexList.contains(mapPageIdAndSelectPhotoIndex.get(page.getId().intValue()))) {
                        // The map returns an Integer, so the Object form of remove is chosen, and
                        // the index is removed by value, not by position.
                        selectedPhotoIndexList.remove(mapPageIdAndSelectPhotoIndex.get(page.getId().intValue()));
                    }

                    Log.i(TAG, "onClick: REMOVE index: " + mapPageIdAndSelectPhotoIndex.get(page.getId().intValue()) + ", selectedPageList.size: " + selectedPageList.size() + ", selectedPhotoIndexList.size: " + selectedPhotoIndexList.size());
                }

                if (!isDeleteMode) {

                    viewRemoveButton.setVisibility(View.GONE);
                    viewRemoveFrame.setVisibility(View.GONE);

                    if(IxriTraUiEngine.getInstance().getEditPageClickAdapter() != null) {

                        IxriTraUiEngine.getInstance().getEditPageClickAdapter().onUnSelectePhoto();
                    }
                }
            }
        });

        // Hides this photo's controls, removes the page through removePage (which rebuilds the
        // view), then logs the event name that fits the layout type.
        viewRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewRemoveFrame.setVisibility(View.GONE);
                viewRemoveButton.setVisibility(View.GONE);

                removePage(v.getContext(), page);

                try {

                    if (IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter() != null) {

                        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

                            IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_delete_photo_in_book_edit");

                        } else {

                            IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_delete_photo");
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });

        if (viewSwapButton != null) {
            try {

                // Tapping a shown swap button cancels a pending swap by hiding it and clearing the
                // engine's stored page id and image list.
                viewSwapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (viewSwapButton.getVisibility() == View.VISIBLE) {

                            viewSwapButton.setVisibility(View.GONE);

                            IxriTraUiEngine.getInstance().setSelectedPageIdForSwap(-1);
                            IxriTraUiEngine.getInstance().getSwapImageList().clear();
                        }
                    }
                });

            } catch (Throwable t) {

                t.printStackTrace();
            }
        }


        if (enableClickImageAction || enableTapPhoto) {

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tap-tap swap keeps its state in the engine singleton, so two taps may come
                    // from different controllers. The first tap shows the swap button and stores
                    // this page id and image. A tap on a second image sends both ids and both
                    // images to the arrange adapter, then clears the state. This controller's swap
                    // buttons are hidden after 300 ms.
                    if (isTapTapSwapMode()) {

                        if (viewSwapButton.getVisibility() == View.GONE) { // not show

                            viewSwapButton.setVisibility(View.VISIBLE);

                            if (IxriTraUiEngine.getInstance().getSelectedPageIdForSwap() == -1) {

                                IxriTraUiEngine.getInstance().setSelectedPageIdForSwap(page.getId());
                                IxriTraUiEngine.getInstance().getSwapImageList().add(imageView);

                            } else {

                                viewSwapButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeAllSwapButton();
                                    }
                                }, 300);


                                if (IxriTraUiEngine.getInstance().getArrangeClickAdapter() != null) {
                                    IxriTraUiEngine.getInstance().getArrangeClickAdapter().onSwapAction(IxriTraUiEngine.getInstance().getSelectedPageIdForSwap(), page.getId(), IxriTraUiEngine.getInstance().getSwapImageList().get(0), imageView);
                                }

                                IxriTraUiEngine.getInstance().setSelectedPageIdForSwap(-1);
                                IxriTraUiEngine.getInstance().getSwapImageList().clear();
                            }

                        } else { // already show

                            viewSwapButton.setVisibility(View.GONE);

                            // Tapping an image whose swap button is already shown hides it. The
                            // engine state is cleared only when this page is the one stored, so
                            // another page's pending choice is kept.
                            if (IxriTraUiEngine.getInstance().getSelectedPageIdForSwap() == page.getId()) {

                                IxriTraUiEngine.getInstance().setSelectedPageIdForSwap(-1);
                                IxriTraUiEngine.getInstance().getSwapImageList().clear();
                            }
                        }

                    } else {

                        // With tap-photo on, taps only report the page to the adapter. Otherwise
                        // multi-select adds the page and its index once each, while single-select
                        // hides every frame first. Either way this photo's frame is then shown.
                        if (!enableTapPhoto) {

                            if (isMultiSelectMode) {

                                boolean isAdd = true;
                                for (int i = 0; i < selectedPageList.size(); i++) {

                                    if (page != null && selectedPageList.get(i).getId().intValue() == page.getId().intValue()) {

                                        isAdd = false;
                                    }
                                }

                                if (isAdd) {

                                    selectedPageList.add(page);
                                }

                                if (!selectedPhotoIndexList.contains(mapPageIdAndSelectPhotoIndex.get(page.getId().intValue()))) {
                                    selectedPhotoIndexList.add(mapPageIdAndSelectPhotoIndex.get(page.getId().intValue()));
                                }

                                Log.i(TAG, "onClick: ADD index: " + mapPageIdAndSelectPhotoIndex.get(page.getId().intValue()) + ", selectedPageList.size: " + selectedPageList.size() + ", selectedPhotoIndexList.size: " + selectedPhotoIndexList.size());

                            } else {

                                if (removeFrameList != null && removeFrameList.size() > 0) {

                                    for (View view : removeFrameList) {
                                        view.setVisibility(View.GONE);
                                    }
                                }
                            }

                            viewRemoveFrame.setVisibility(View.VISIBLE);
                        }

                        if(IxriTraUiEngine.getInstance().getEditPageClickAdapter() != null) {

                            IxriTraUiEngine.getInstance().getEditPageClickAdapter().onSelectePhoto(page);
                        }
                    }
                }
            });
        }

        // Returning true consumes the long press, so the click handler does not also run. DALRIDEX
        // and PRINTO layouts switch the frame to the book-edit selection background before the
        // frame and remove button are shown.
        if (enableLongClickImageAction) {

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (IxriTraUiEngine.getInstance().getPageClickAdapter() != null) {

                        IxriTraUiEngine.getInstance().getPageClickAdapter().onLongClickPhoto();
                    }

                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

                        viewRemoveFrame.setBackground(imageView.getContext().getResources().getDrawable(R.drawable.book_edit_selection_bg));

                    }


                    viewRemoveFrame.setVisibility(View.VISIBLE);
                    viewRemoveButton.setVisibility(View.VISIBLE);

                    return true;
                }
            });
        }


        // A visible photo that fails the resolution check gets a warning icon at its top-start
        // corner. Its padding is 2% of the measured layout height, for example 20 for 1000 px, and
        // 0 if the layout has not been measured yet. Taps on it go to onDipWarningClickListener.
        if (!disableDpiCheck) {

            if (imageView.getVisibility() == View.VISIBLE && !IxriTraUiEngine.getInstance().dpiCheck(imageView.getContext(), page)) {

                View warningView = PageViewBuilder.addActionButton(pageViewBuilder.getConstraintLayout(), imageView, R.drawable.ic_low_resolution_warning_red, true, ConstraintSet.START, ConstraintSet.TOP);
                warningView.setVisibility(View.VISIBLE);

                int padding = 5;
                try {

                    padding = (int) (pageViewBuilder.getConstraintLayout().getMeasuredHeight() * 0.02f);

                    Log.i(TAG, "addActions: pageViewBuilder.getConstraintLayout().size: w: " + pageViewBuilder.getConstraintLayout().getMeasuredWidth() + ", h: " + pageViewBuilder.getConstraintLayout().getMeasuredHeight() + ", iconPadding: " + padding);

                } catch (Throwable t) {

                    t.printStackTrace();
                }

                warningView.setPadding(padding, padding, padding, padding);

                warningView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (onDipWarningClickListener != null) {

                            onDipWarningClickListener.onClick(view);
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes the page through the engine and rebuilds this view without regenerating either side.
     */
    public void removePage(Context context, Page page) {

        IxriTraUiEngine.getInstance().onRemoveMediaConfirmed(context, page);

        recreateView(context, new boolean[]{false, false}, new Object[]{});

    }

    /**
     * Asks the engine for a fresh page-rect list, then posts the rebuild to the main thread. There
     * it runs addImages, restores delete and multi-select overlays on the new views and tells the
     * callback. The wrapper callback is called right after posting, so it can run before the views
     * are rebuilt.
     */
    public void recreateView(final Context context, boolean[] generateImage, Object... callback) {

        IxriTraUiEngine.getInstance().createPageRectList(context, collectionId, startPage, generateImage, new IxriTraUiEngine.OnPageRectCreateCallback() {
            @Override
            public void onRectCreated(final List<Page> pageList) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        addImages(pageList, true);

                        // An empty page cannot stay in delete mode, so the flag is dropped before
                        // the overlays are restored.
                        if (isPageEmpty()) {
                            isDeleteMode = false;
                        }

                        Log.i(TAG, "recreateView: isPageEmpty(): " + isPageEmpty() + ", isDeleteMode: " + isDeleteMode);

                        if (isDeleteMode) {
                            setDeletePhotoMode(View.VISIBLE);
                        }

                        if (isMultiSelectMode) {
                            setMultiSelectMode(View.VISIBLE);
                        }

                        if (PageControllerBuilder.this.callback != null) {
                            PageControllerBuilder.this.callback.onRecreateView(context, new boolean[]{false, false});
                        }
                    }
                };

                handler.post(runnable);

                CallbackWrapper.Builder.build(callback).onRectCreated(pageList);
            }
        });

    }

    /**
     * Leaves delete mode, then asks for an alternative layout for the sides this view shows:
     * {true, false} for the left, {false, true} for the right, both for a spread. Any other side
     * does nothing.
     */
    public void updateAlternative(final Context context) {

        PageControllerBuilder.this.setDeletePhotoMode(View.GONE);

        switch (pageViewBuilder.getPageSide()) {

            case 1:

                Log.i(TAG, "updateAlternative: toggle layout for left page");
                updateAlternative(context, new boolean[]{true, false});
                break;

            case 2:

                Log.i(TAG, "updateAlternative: toggle layout for right page");
                updateAlternative(context, new boolean[]{false, true});
                break;

            case 3:
                Log.i(TAG, "updateAlternative: toggle layout for spread case");
                updateAlternative(context, new boolean[]{true, true});
                break;
        }
    }

    /**
     * The engine builds the alternative layout for the given sides first, and the rebuild that
     * follows only reads it, so it passes no sides to generate.
     */
    public void updateAlternative(final Context context, boolean[] generateImage, Object... callback) {

        IxriTraUiEngine.getInstance().updateAlternative(context, collectionId, startPage, generateImage);

        recreateView(context, new boolean[]{false, false}, callback);
    }

    /**
     * Receives each finished rebuild from recreateView. PageEditorBuilder also reports through it
     * when it was opened by showPageEditor.
     */
    public interface Callback {

        void onRecreateView(Context context, boolean[] generateImage);

        void onSelectedPhotos();
    }

    public List<Page> getPageList() {

        return pageList;
    }

    public PageControllerBuilder setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {

        this.onItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * With a page-click adapter, side 1 opens startPage and any other side opens startPage plus
     * one. For a book that starts with a single page, only indexes from 0 to the page count minus
     * two are passed on, so with 24 pages, 23 is ignored. Without an adapter a PageEditorBuilder
     * opens on this page, and its rebuild requests come back to recreateView.
     */
    public void showPageEditor(final Context context, int side) {

        if (IxriTraUiEngine.getInstance().getPageClickAdapter() != null) {

            int selectedPage = side == 1 ? startPage : (startPage + 1);

            if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().isStartWithSinglePage()) {

                if (selectedPage >= 0 && selectedPage < (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1)) {

                    IxriTraUiEngine.getInstance().getPageClickAdapter().onClickPage(selectedPage);
                }

            } else {

                IxriTraUiEngine.getInstance().getPageClickAdapter().onClickPage(selectedPage);
            }

        } else {

            PageEditorBuilder pageEditorBuilder = new PageEditorBuilder();

            pageEditorBuilder.setCallback(new Callback() {
                @Override
                public void onRecreateView(Context context, boolean[] generateImage) {

                    recreateView(context, generateImage);
                }

                @Override
                public void onSelectedPhotos() {

                }
            });

            pageEditorBuilder.create(context, getPageList(), startPage, side);

            pageEditorBuilder.show(context);
        }
    }

    public PageControllerBuilder setCallback(Callback callback) {

        this.callback = callback;
        return this;
    }

    public PageControllerBuilder setEnableClickImageAction(boolean enable) {

        this.enableClickImageAction = enable;

        return this;
    }

    public PageControllerBuilder setEnableLongClickImageAction(boolean enable) {

        this.enableLongClickImageAction = enable;

        return this;
    }

    /**
     * GONE hides every remove frame and button and leaves delete mode; any other value shows them
     * all and enters it. The flag changes only when there are frames, so a page without photos
     * never enters delete mode.
     */
    public void setDeletePhotoMode(int visibility) {

        Log.i(TAG, "setDeletePhotoMode: visible: " + visibility);

        if (visibility == View.GONE) {

            try {

                if (removeFrameList != null && removeFrameList.size() > 0) {

                    isDeleteMode = false;

                    for (View view : removeFrameList) {
                        view.setVisibility(View.GONE);
                    }
                }

                if (removeButtonList != null && removeButtonList.size() > 0) {
                    for (View view : removeButtonList) {
                        view.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {

            try {

                if (removeFrameList != null && removeFrameList.size() > 0) {

                    isDeleteMode = true;

                    for (View view : removeFrameList) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                if (removeButtonList != null && removeButtonList.size() > 0) {
                    for (View view : removeButtonList) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Only changes overlays; the mode flag is set by the boolean overload. GONE clears the
     * selection and hides every frame. Any other value shows the frame of each selected photo
     * again, looked up through the id-to-index map. Pages without a map entry, such as captions,
     * give null and are skipped.
     */
    public void setMultiSelectMode(int visibility) {

        Log.i(TAG, "setMultiSelectMode: visible: " + visibility);

        if (visibility == View.GONE) {

            try {

                if (removeFrameList != null && removeFrameList.size() > 0) {

                    selectedPageList.clear();
                    selectedPhotoIndexList.clear();

                    for (View view : removeFrameList) {
                        view.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {

            try {

                if (removeFrameList != null && removeFrameList.size() > 0) {

                    Log.i(TAG, "setMultiSelectMode: selectedPageList.size: " + selectedPageList.size());

                    if (selectedPageList != null && selectedPageList.size() > 0) {

                        for (int i = 0; i < pageList.size(); i++) {

                            if (selectedPhotoIndexList.contains(mapPageIdAndSelectPhotoIndex.get(pageList.get(i).getId().intValue()))) {

                                removeFrameList.get(mapPageIdAndSelectPhotoIndex.get(pageList.get(i).getId().intValue())).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Emptiness of the two sides from the engine: index 0 is the left, 1 the right. It stays null
     * until addImages has run with book parameters.
     */
    private boolean[] pageEmpty;

    /**
     * Side 1 reads the left flag and side 2 the right flag. A spread is empty only when both are
     * set. A null array, an unknown side or a caught error all give false.
     */
    public boolean isPageEmpty() {

        Log.i(TAG, "isPageEmpty: ");

        if (pageEmpty != null) {
            Log.i(TAG, "isPageEmpty: startPage: " + startPage + ", pageEmpty[0]: " + pageEmpty[0] + ", pageEmpty[1]: " + pageEmpty[1] + ", pageViewBuilder.getPageSide(): " + pageViewBuilder.getPageSide());
        }

        switch (pageViewBuilder.getPageSide()) {

            case 1:

                try {

                    if (pageEmpty != null && pageEmpty[0]) {

                        return true;
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

                break;

            case 2:

                try {

                    if (pageEmpty != null && pageEmpty[1]) {

                        return true;
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

                break;

            case 3:
                try {

                    if (pageEmpty != null && pageEmpty[0] && pageEmpty[1]) {

                        return true;
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

                break;
        }

        return false;
    }

    /**
     * The caption chosen by showKeyboardWithFocus. It is kept between calls and not reset.
     */
    View targetCaptionView;

    /**
     * Focuses a caption and opens the keyboard. Left pages take the first caption, or the last
     * when right-to-left; right pages the reverse. A spread picks the first caption only when
     * layflat, and otherwise keeps whatever an earlier call chose. A layflat book with exactly two
     * captions instead chains first to second and keeps the cursor at the end; other cases select
     * all the target's text.
     */
    public void showKeyboardWithFocus(AppCompatActivity appCompatActivity, boolean isLayflatBook, boolean isRTL) {

        try {
            Log.i(TAG, "showKeyboardWithFocus: captionList: " + captionList + ", isLayflatBook: " + isLayflatBook + ", isRTL: " + isRTL);

            if (captionList != null && captionList.size() > 0) {
                if (pageViewBuilder != null) {

                    Log.i(TAG, "showKeyboardWithFocus: pageViewBuilder.getPageSide(): " + pageViewBuilder.getPageSide());

                    switch (pageViewBuilder.getPageSide()) {

                        case 1:

                            if (isRTL) {
                                targetCaptionView = captionList.get(captionList.size() - 1);
                            } else {
                                targetCaptionView = captionList.get(0);
                            }
                            break;

                        case 2:

                            if (isRTL) {
                                targetCaptionView = captionList.get(0);
                            } else {
                                targetCaptionView = captionList.get(captionList.size() - 1);
                            }
                            break;

                        case 3:

                            if (isLayflatBook) {
                                targetCaptionView = captionList.get(0);
                            }
                            break;
                    }

                    if (isLayflatBook && captionList.size() == 2) {

                        if (captionList.get(0) != null) {

                            Log.i(TAG, "showKeyboardWithFocus: >> requestFocus: captionList.size(): " + captionList.size());

                            captionList.get(0).setFocusable(true);
                            captionList.get(0).setFocusableInTouchMode(true);
                            captionList.get(0).requestFocus();

                            captionList.get(0).setSelection(captionList.get(0).getText().length());

                            captionList.get(0).setImeOptions(EditorInfo.IME_ACTION_NEXT);

                            captionList.get(0).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                    // Returning true consumes the next action once focus has moved
                                    // to the second caption.
                                    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT && captionList.get(1) != null) {

                                        captionList.get(1).setFocusable(true);
                                        captionList.get(1).setFocusableInTouchMode(true);
                                        captionList.get(1).requestFocus();

                                        captionList.get(1).setSelection(captionList.get(1).getText().length());

                                        return true;
                                    }

                                    return false;

                                }
                            });

                            captionList.get(1).setImeOptions(EditorInfo.IME_ACTION_DONE);

                            captionList.get(1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                                    if (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) && textView != null) {

                                        textView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                textView.clearFocus();
                                            }
                                        }, 300);
                                    }

                                    return false;
                                }
                            });

                            // Requests the keyboard for the focused caption and also sets the
                            // window to keep it visible.
                            InputMethodManager imm = (InputMethodManager) appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(captionList.get(0), InputMethodManager.SHOW_IMPLICIT);
                            appCompatActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }

                    } else {

                        if (targetCaptionView != null) {

                            Log.i(TAG, "showKeyboardWithFocus: >> requestFocus: captionList.size(): " + captionList.size());

                            targetCaptionView.setFocusable(true);
                            targetCaptionView.setFocusableInTouchMode(true);
                            targetCaptionView.requestFocus();

                            ((AppCompatEditText) targetCaptionView).setSelection(0, ((AppCompatEditText) targetCaptionView).getText().length());

                            ((AppCompatEditText) targetCaptionView).setImeOptions(EditorInfo.IME_ACTION_DONE);

                            ((AppCompatEditText) targetCaptionView).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                                    if (((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) && textView != null) {

                                        textView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                textView.clearFocus();
                                            }
                                        }, 300);
                                    }

                                    return false;
                                }
                            });

                            InputMethodManager imm = (InputMethodManager) appCompatActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(targetCaptionView, InputMethodManager.SHOW_IMPLICIT);
                            appCompatActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Hides the keyboard through the first caption's window token. After 300 ms it clears focus on
     * every caption and makes each one non-focusable. showKeyboardWithFocus makes its chosen
     * caption focusable again.
     */
    public void clearFocusForAllCations(Context context) {

        Log.i(TAG, "clearFocusForAllCations: ");

        if (captionList != null && captionList.size() > 0) {

            try {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                Log.i(TAG, "clearFocusForAllCations: >> hide keyboard");
                imm.hideSoftInputFromWindow(captionList.get(0).getWindowToken(), 0);

            } catch (Exception e) {

                e.printStackTrace();
            }

            try {

                captionList.get(0).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        for (View view : captionList) {

                            Log.i(TAG, "clearFocusForAllCations: >> clarFocus()");

                            if (view != null) {
                                view.clearFocus();
                                view.setFocusable(false);
                                view.setFocusableInTouchMode(false);
                            }
                        }
                    }
                }, 300);

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    public boolean isHideAddPhotoButton() {
        return isHideAddPhotoButton;
    }

    public PageControllerBuilder setHideAddPhotoButton(boolean hideAddPhotoButton) {
        isHideAddPhotoButton = hideAddPhotoButton;
        return this;
    }

    /**
     * Only sets the flag read by the photo click and remove-frame handlers and by recreateView.
     * The overlays follow through setMultiSelectMode(int).
     */
    public void setMultiSelectMode(boolean multiSelectMode) {
        Log.i(TAG, "setMultiSelectMode: multiSelectMode: " + multiSelectMode);
        isMultiSelectMode = multiSelectMode;
    }

    public boolean isTapTapSwapMode() {
        return isTapTapSwapMode;
    }

    /**
     * When set, photo taps run the two-tap swap instead of selection. It must be set before the
     * taps, not before addImages.
     */
    public void setTapTapSwapMode(boolean tapTapSwapMode) {
        Log.i(TAG, "setTapTapSwapMode: tapTapSwapMode: " + tapTapSwapMode);
        isTapTapSwapMode = tapTapSwapMode;
    }

    /**
     * Removes every selected page through the engine, clears the selection, rebuilds with the
     * wrapper callback, then tells the adapter nothing is selected. With no selection, nothing is
     * called, not even the wrapper.
     */
    public void removeSelectedPhotos(Context context, Object... callbackWrapper) {

        Log.i(TAG, "removeSelectedPhotos: ");

        if (selectedPageList != null && selectedPageList.size() > 0) {

            for (Page page : selectedPageList) {
                IxriTraUiEngine.getInstance().onRemoveMediaConfirmed(context, page);
            }

            selectedPageList.clear();
            selectedPhotoIndexList.clear();
            recreateView(context, new boolean[]{false, false}, callbackWrapper);

            if(IxriTraUiEngine.getInstance().getEditPageClickAdapter() != null) {

                IxriTraUiEngine.getInstance().getEditPageClickAdapter().onUnSelectePhoto();
            }
        }

    }

    /**
     * Returns the live selection list, which later taps and rebuilds keep changing.
     */
    public List<Page> getSelectedPageList() {

        try {
            if (selectedPageList != null) {

                Log.i(TAG, "getSelectedPageList: selectedPageList.size: " + selectedPageList.size());

            } else {

                Log.i(TAG, "getSelectedPageList: selectedPageList is null");
            }

        } catch (Throwable t) {

            t.printStackTrace();
        }

        return selectedPageList;
    }

    private View.OnClickListener onDipWarningClickListener;

    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }

    /**
     * Side 1 returns the left list and side 2 the right list. Any other value returns the left
     * photos followed by the right ones. That combined list is one shared field, refilled on each
     * call.
     */
    public List<ImageView> getImageList(int pageSide) {

        Log.i(TAG, "getImageList: startPage: " + startPage + ", pageSide: " + pageSide + ", imageListLeft.size(): " + imageListLeft.size() + ", imageListRight.size(): " + imageListRight.size());

        if (pageSide == 1) {

            return imageListLeft;

        } else if (pageSide == 2) {

            return imageListRight;
        }

        imageListLeftAndRight.clear();

        imageListLeftAndRight.addAll(imageListLeft);
        imageListLeftAndRight.addAll(imageListRight);

        return imageListLeftAndRight;
    }

    /**
     * Only asset images from IMAGE pages; they are not in the left or right lists.
     */
    public List<ImageView> getImageAssetList() {

        return imageAssetList;
    }

    public List<AppCompatEditText> getCaptionList() {

        return captionList;
    }

    public boolean isDisableDpiCheck() {
        return disableDpiCheck;
    }

    /**
     * Read by addImages and addActions, so it only affects views built after it is set.
     */
    public boolean disableDpiCheck = false;

    public void setDisableDpiCheck(boolean disableDpiCheck) {
        this.disableDpiCheck = disableDpiCheck;
    }

    /**
     * Hides each of this controller's visible swap buttons and resets the engine's pending swap.
     * The reset happens only when this controller has any swap buttons.
     */
    public void removeAllSwapButton() {

        try {

            if (swapButtonList != null && swapButtonList.size() > 0) {

                for (View view : swapButtonList) {

                    try {

                        if (view.getVisibility() == View.VISIBLE) {

                            view.setVisibility(View.GONE);
                        }

                    } catch (Throwable t) {

                        t.printStackTrace();
                    }
                }

                IxriTraUiEngine.getInstance().setSelectedPageIdForSwap(-1);
                IxriTraUiEngine.getInstance().getSwapImageList().clear();
            }

        } catch (Throwable t) {

            t.printStackTrace();
        }
    }

    /**
     * Returns the live map, so callers register masks by putting into it before addImages.
     */
    public HashMap<String, String> getMapPageMask() {

        return mapPageMask;
    }

    /**
     * Mask file path for each page id, as a string. A non-empty map sends every photo slot through
     * the masking load.
     */
    private HashMap<String, String> mapPageMask = new HashMap<>();

    public boolean isNonBook() {
        return isNonBook;
    }

    public void setNonBook(boolean nonBook) {
        isNonBook = nonBook;
    }

    /**
     * Set for non-book layouts. It keeps negative page indexes, shrinks captions and takes caption
     * font and colour from the page instead of the book.
     */
    private boolean isNonBook = false;

    public boolean isEnableTapPhoto() {
        return enableTapPhoto;
    }

    public void setEnableTapPhoto(boolean enableTapPhoto) {
        this.enableTapPhoto = enableTapPhoto;
    }

    /**
     * When set, photo taps are wired even without enableClickImageAction, but only report the
     * page; the remove frames stay hidden.
     */
    private boolean enableTapPhoto = false;

    public boolean isEnableEdit() {
        return isEnableEdit;
    }

    public void setEnableEdit(boolean enableEdit) {
        isEnableEdit = enableEdit;
    }
}
