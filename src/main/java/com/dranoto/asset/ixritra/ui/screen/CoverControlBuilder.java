package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import android.graphics.Color;
import android.graphics.Typeface;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.common.media.utils.MediaUtils;
import java.io.File;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextPaint;
import com.dranoto.athena.AutoCorrect;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ixritra.JsonEngine;
import java.util.Iterator;
import java.io.InputStream;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import androidx.appcompat.widget.AppCompatEditText;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v3.ma.MediaAnalyzer;
import java.util.Arrays;
import java.util.Locale;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;

/**
 * Builds the views and controls of a photo book cover.
 */
public class CoverControlBuilder {
    /**
     * Canonical class name used as the log tag.
     */
    private static final String TAG = CoverControlBuilder.class.getCanonicalName();

    /**
     * Target page whose constraint layout receives every view; it stays null with the no-argument
     * constructor, and layout, drawIcon, setValues and setBookCoverPhoto use it without a null
     * check.
     */
    private PageViewBuilder pageViewBuilder;
    /**
     * Set by loadCoverLayoutSetting, which always chooses SQUARE.
     */
    private CoverLayoutEngine.BOOK_TYPE bookType;
    /**
     * Layout type last read from the engine in loadCoverLayoutSetting; the rendering code asks the
     * engine again rather than reading this copy.
     */
    private CoverLayoutSetting.LayoutType layoutType;
    /**
     * Cover layout currently shown or drawn; every layout, drawIcon and save method overwrites it
     * before use.
     */
    private CoverLayoutEngine.CoverLayout coverLayout;
    /**
     * Photo views in element order, replaced with a new list on each layout; setValues pairs the
     * i-th photo path with the i-th view, and setCurrentFocusedIndex treats index 0 as front and 1
     * as back.
     */
    private List<ImageView> imageViewList;
    /**
     * Editable captions in element order; setValues, getText and updateTitle treat index 0 as the
     * title and index 1 as the subtitle.
     */
    private List<EditText> textViewList;
    /**
     * Read-only spine captions; filled only when isDrawFrontAndBack is set, and setValues mirrors
     * the title into the first one.
     */
    private List<TextView> textViewSpine;
    /**
     * Selection frames, one per photo view and in the same order, so an index into this list names
     * the same photo as in imageViewList; it is cleared rather than replaced on each layout.
     */
    private List<View> coverPhotoSelectionList = new ArrayList<>();
    /**
     * When set, the low-resolution warning button calls this instead of the engine's cover photo
     * edit adapter.
     */
    private View.OnClickListener onDipWarningClickListener;
    /**
     * Null turns off every photo click handler and also the add-back-cover and low-resolution
     * buttons that addImage would add.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * When true, the title and subtitle captions get hint text in the caption colour.
     */
    private boolean showHintText;
    /**
     * Controls whether setValues and setBookCoverPhoto make a tap on the page open
     * CoverEditorBuilder.
     */
    private boolean isEnableEdit = true;
    /**
     * Controls whether layout paints the page background at all.
     */
    private boolean isFillBgColor = true;
    /**
     * When set, layout also draws SPINE and BACK graphics and spine text, mirrors rects in RTL and
     * skips the left-edge clamp on photos.
     */
    private boolean isDrawFrontAndBack = false;
    /**
     * Read by addImage when it decides whether to add the add-back-cover button and whether a back
     * photo tap is reported.
     */
    private boolean isEnableAddBackCoverButton = false;
    /**
     * With a hidden default cover and no requested name, a random cover is picked instead of the
     * first listed one.
     */
    private boolean isShuffle = false;
    /**
     * Enables the selection frames around photos and the selection handling in the photo click
     * listener.
     */
    private boolean isEnableSelectCoverPhoto = false;
    /**
     * Elevation handed to PageViewBuilder.resizeLayout for the whole page on the next layout.
     */
    private float elevation = 0.0F;
    /**
     * Applied to each photo view when positive; in the save methods a positive value also makes
     * the photo be painted a second time on top of the other elements.
     */
    private float photoElevation = 0.0F;
    /**
     * 0 means the front photo is active, any other value the back; layout re-applies it when
     * drawing front and back.
     */
    private int currentFocusedIndex = 0;

    /**
     * The constant bleedMargin.
     */
    public static final float bleedMargin = 0.00000f;
    /**
     * The Cover margin left.
     */
    float coverMarginLeft = 180f;
    /**
     * The Cover margin top.
     */
    float coverMarginTop = 180f;
    /**
     * The Cover margin right.
     */
    float coverMarginRight = 180f;
    /**
     * The Cover margin bottom.
     */
    float coverMarginBottom = 180f;
    /**
     * The Cover spine.
     */
    float coverSpine = 96f;
    /**
     * The Cover canvas width.
     */
    int coverCanvasWidth = 5399;
    /**
     * The Cover canvas height.
     */
    int coverCanvasHeight = 2819;
    /**
     * The Cover width.
     */
    int coverWidth = 206;
    /**
     * The Cover index.
     */
    private int coverIndex = -1;
    /**
     * The Cover title size.
     */
    int coverTitleSize = 50;
    /**
     * The Cover title length.
     */
    int coverTitleLength = 250;
    /**
     * The Cover sub title size.
     */
    int coverSubTitleSize = 40;
    /**
     * The Cover sub title length.
     */
    int coverSubTitleLength = 540;

    /**
     * The Background color.
     */
    int backgroundColor = 0xFF000000;

    /**
     * The Is updated cover information.
     */
    public static boolean isUpdatedCoverInformation = false;
    /**
     * The Updated cover margin left.
     */
    public static float updatedCoverMarginLeft;
    /**
     * The Updated cover margin top.
     */
    public static float updatedCoverMarginTop;
    /**
     * The Updated cover margin right.
     */
    public static float updatedCoverMarginRight;
    /**
     * The Updated cover margin bottom.
     */
    public static float updatedCoverMarginBottom;
    /**
     * The Updated cover spine.
     */
    public static float updatedCoverSpine;
    /**
     * The Updated cover canvas width.
     */
    public static int updatedCoverCanvasWidth;
    /**
     * The Updated cover canvas height.
     */
    public static int updatedCoverCanvasHeight;
    /**
     * The Updated cover width.
     */
    public static int updatedCoverWidth;

    /**
     * The Updated title size.
     */
    public static int updatedTitleSize;
    /**
     * The Updated title length.
     */
    public static int updatedTitleLength;
    /**
     * The Updated subtitle size.
     */
    public static int updatedSubtitleSize;
    /**
     * The Updated subtitle length.
     */
    public static int updatedSubtitleLength;

    /**
     * The Cover spread ratio. A public, mutable static, so a change here affects every later render.
     */
    public static float coverSpreadRatio = 0.992f;
    /**
     * The Crop rect f.
     */
    public static RectF cropRectF;
    /**
     * The Front start target.
     */
    public static float frontStartTarget = 0;

    /**
     * Passed as the isRtlLayout argument by setBookCoverPhoto; direction checks elsewhere go
     * through the static isRTL(Context), which reads the stored product direction.
     */
    private boolean isRTL = false;
    /**
     * The Cover extra top margin.
     */
    public float coverExtraTopMargin = 0f;
    /**
     * The Text top margin.
     */
    public float textTopMargin = 0f;

    /**
     * Instantiates a new Cover control builder.
     */
    public CoverControlBuilder() {
        // Without a page builder, this instance suits the Canvas methods, which reach
        // pageViewBuilder only through null-checked code.
        this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
    }

    /**
     * Instantiates a new Cover control builder.
     *
     * @param pageRatio       the page aspect ratio
     * @param pageViewBuilder the page view builder
     */
    public CoverControlBuilder(float pageRatio, PageViewBuilder pageViewBuilder) {
        // The page is kept before the parent lookup because the ratio is applied to the page's
        // constraint layout through its parent.
        this.pageViewBuilder = pageViewBuilder;
        this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        // A dimension ratio takes effect only inside a ConstraintLayout parent; with any other
        // parent the constructor sets no ratio.
        ViewParent viewParent = pageViewBuilder.getConstraintLayout().getParent();
        if (viewParent instanceof ConstraintLayout) {
            ConstraintLayout constraintLayout = (ConstraintLayout) viewParent;
            // Cloning the parent's constraints keeps every other constraint intact while only the
            // page's ratio changes.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);

            // Left and right pages both use pageRatio as width:height, for example pageRatio 0.75
            // gives "0.75:1".
            switch (pageViewBuilder.getPageSide()) {
                case PageViewBuilder.PAGE_SIDE_LEFT:
                    constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(), pageRatio + ":1");
                    break;
                case PageViewBuilder.PAGE_SIDE_RIGHT:
                    constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(), pageRatio + ":1");
                    break;
                // Side 3 is the full spread: a downloaded cover uses the derived coverSpreadRatio,
                // otherwise twice the page ratio, so pageRatio 1.0 gives "2.0:1".
                case 3:
                    if (isUpdatedCoverInformation) {
                        Log.i(TAG, "CoverControlBuilder: coverSpreadRatio: " + coverSpreadRatio);
                        constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(),
                                coverSpreadRatio + ":1");
                    } else {
                        constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(),
                                (pageRatio * 2) + ":1");
                    }
                    break;
                default:
                    break;
            }

            // Writes the edited constraints back to the parent so the new ratio takes effect.
            constraintSet.applyTo(constraintLayout);
        }
    }

    /**
     * Gets cover layout.
     *
     * @return the cover layout
     */
    public CoverLayoutEngine.CoverLayout getCoverLayout() {
        return coverLayout;
    }

    /**
     * Layout.
     *
     * @param context   the context
     * @param edit      the edit
     * @param ixriTra the photo book
     */
    public void layout(Context context, boolean edit, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        // Re-renders the layout this builder already holds, after refreshing the engine's settings
        // and cover list.
        loadCoverLayoutSetting(context);
        CoverLayoutEngine.loadCoverList(context);
        layout(context, edit, this.coverLayout, ixriTra);
    }

    /**
     * Layout.
     *
     * @param context     the context
     * @param edit        the edit
     * @param indexCover  the index cover
     * @param ixriTra   the photo book
     */
    public void layout(Context context, boolean edit, int indexCover, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.d(TAG, "layout: " + indexCover);

        loadCoverLayoutSetting(context);
        CoverLayoutEngine.loadCoverList(context);
        // Any negative index selects the built-in default cover.
        if (indexCover < 0) {
            this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        } else {
            // Picks by position in the iteration order of the engine's cover list; the index must
            // be below the list size or toArray indexing throws.
            this.coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[indexCover];
        }
        // The three-argument overload reloads settings once more and renders the coverLayout
        // stored just above.
        layout(context, edit, ixriTra);
    }

    /**
     * Layout.
     *
     * @param context   the context
     * @param edit      the edit
     * @param name      the name
     * @param layout_   the layout
     * @param ixriTra the photo book
     */
    public void layout(Context context, boolean edit, String name, CoverLayoutEngine.CoverLayout layout_, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.d(TAG, "layout: " + name + " " + layout_);

        // With a layout object given, this overload only registers it with the engine's download
        // list and draws nothing.
        if (layout_ != null) {
            // DALRIDEX and PRINTO update the existing download entry; other layout types add the
            // layout as a new entry.
            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, layout_);
            } else {
                CoverLayoutEngine.addLayoutToDownloadsList(layout_);
            }
        } else {
            // With no layout object, the name is looked up among downloaded covers; an unknown
            // name leaves the page as it is.
            coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(name);
            if (coverLayout != null) {
                layout(context, edit, coverLayout, ixriTra);
            }
        }
    }

    /**
     * Layout.
     *
     * @param context            the context
     * @param edit               the edit
     * @param isDrawFrontAndBack whether to draw front and back cover
     * @param name               the cover name
     * @param ixriTra          the photo book
     */
    public void layout(Context context, boolean edit, boolean isDrawFrontAndBack, String name, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        loadCoverLayoutSetting(context);
        CoverLayoutEngine.loadCoverList(context);
        // Looks the name up through the engine; a null or unknown name yields null and enters the
        // fallback below.
        coverLayout = getCoverLayout(context, name);

        Log.d(TAG, "layout: NAME: " + name + " coverLayout: " + coverLayout);
        Log.d(TAG, "layout: edit: " + edit + " ixriTra: " + ixriTra);

        if (coverLayout == null) {
            // No cover matched the name. When the default cover is hidden, a listed cover is
            // picked instead; otherwise, or while none is listed yet (the product's covers still
            // downloading), the built-in default is used.
            if (IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover() && !CoverLayoutEngine.getCoverList().isEmpty()) {
                //default template not exist
                if (isShuffle && name == null) {
                    // The random pick draws from getAllCovers, not from the list whose emptiness
                    // was just checked.
                    getRandomCoverInList();

                } else {
                    // Takes the first cover in iteration order of the list.
                    this.coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0];
                    try {
                        // first cover still needs downloading: take the first one that does not
                        if (isUpdatedCoverInformation && coverLayout != null && coverLayout.isNeedToDownload() && isCoverInDownloadsList(coverLayout.getName())) {
                            Map<String, CoverLayoutEngine.CoverLayout> list = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
                            for (int i = 0; i < list.size(); i++) {
                                CoverLayoutEngine.CoverLayout temp = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i];
                                if (temp != null && !temp.isNeedToDownload()) {
                                    coverLayout = temp;
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // Reports the chosen cover's name to the engine as the book's cover template.
                IxriTraUiEngine.getInstance().updateCoverTemplate(context, coverLayout.getName());
            } else {
                // Used when the default cover is not hidden or no cover is listed yet.
                coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
            }
        }

        // Stored before rendering because the private layout reads it for spine text, back
        // graphics, RTL mirroring and clamping.
        this.isDrawFrontAndBack = isDrawFrontAndBack;
        layout(context, edit, ixriTra);

    }

    /**
     * Replaces coverLayout with a uniformly random entry of getAllCovers, chosen by key order.
     */
    private void getRandomCoverInList() {
        Map<String, CoverLayoutEngine.CoverLayout> result = CoverLayoutEngine.getAllCovers();

        int min = 0;
        int range = result.size();
        Random random = new Random();
        // nextInt(range) gives 0 to range-1; with three covers the index is 0, 1 or 2.
        // Random.nextInt rejects a bound of zero, so the map must not be empty.
        int index = random.nextInt(range - min) + min;

        coverLayout = result.get(result.keySet().toArray()[index]);

        Log.d(TAG, "getRandomCoverInList cover: " + coverLayout.getName());
    }


    /**
     * Returns the size entry of the given book type for this layout type, or null when no layout
     * type is known.
     */
    private CoverLayoutSetting.Book getBook(CoverLayoutSetting.LayoutType layoutType, CoverLayoutEngine.BOOK_TYPE type) {
        if (layoutType != null) {
            CoverLayoutSetting.Book book = layoutType.getBookSizes().getBook(type);
            return book;
        }
        return null;
    }

    /**
     * Tells whether the engine needs the new setting: true when it has none yet or when any of
     * canvas width, canvas height, left margin, top margin or cover width differ. Right and bottom
     * margins are not compared, so a change only in those leaves the engine's setting in place.
     */
    private boolean updateEngineLayoutSetting(CoverLayoutEngine.LayoutSetting layoutSetting) {
        boolean result = false;
        CoverLayoutEngine.LayoutSetting engineLayoutSetting = CoverLayoutEngine.getLayoutSetting();
        if (engineLayoutSetting == null) {
            result = true;
        } else {
            if ((engineLayoutSetting.getCanvasWidth() != layoutSetting.getCanvasWidth()) ||
                    (engineLayoutSetting.getCanvasHeight() != layoutSetting.getCanvasHeight()) ||
                    (engineLayoutSetting.getMarginLeft() != layoutSetting.getMarginLeft()) ||
                    (engineLayoutSetting.getMarginTop() != layoutSetting.getMarginTop()) ||
                    (engineLayoutSetting.getCoverWidth() != layoutSetting.getCoverWidth())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Load cover layout setting.
     *
     * @param context the context
     */
    public void loadCoverLayoutSetting(Context context) {
        // The layout type always comes from the engine singleton, so every builder follows the
        // same global product setting.
        CoverLayoutSetting.LayoutType layoutType = IxriTraUiEngine.getInstance().getLayoutType();
        // Fixed to SQUARE, so the null check on bookType below always passes and the portrait
        // default is not chosen here.
        CoverLayoutEngine.BOOK_TYPE bookType = CoverLayoutEngine.BOOK_TYPE.SQUARE;
        CoverLayoutEngine.LayoutSetting layoutSetting;

        if (layoutType != null && bookType != null) {
            CoverLayoutSetting.Book book = getBook(layoutType, bookType);
            // Without a Book entry the geometry fields keep their current values: the field
            // defaults or the values of a previous call.
            if (book != null) {
                coverMarginLeft = book.getMarginLeft();
                coverMarginTop = book.getMarginTop();
                coverMarginRight = book.getMarginRight();
                coverMarginBottom = book.getMarginBottom();
                coverSpine = book.getSpine();
                coverWidth = book.getCoverWidth();
                coverCanvasWidth = book.getCanvasWidth();
                coverCanvasHeight = book.getCanvasHeight();
                Log.v("CheckMargin0", coverMarginLeft + ":" + coverMarginRight);
            }
            // Title and subtitle limits and the background colour come from the layout type even
            // when no Book entry exists.
            coverTitleSize = layoutType.getTitleSize();
            coverTitleLength = layoutType.getTitleLength();
            coverSubTitleSize = layoutType.getSubtitleSize();
            coverSubTitleLength = layoutType.getSubtitleLength();
            backgroundColor = layoutType.getBackgroundColor();
            // DBOOK replaces the layout type's colour with the engine's background colour.
            if (layoutType == CoverLayoutSetting.LayoutType.DBOOK) {
                backgroundColor = IxriTraUiEngine.getInstance().getBackgroundColor(context, 0, null);
            }
            this.layoutType = layoutType;
            this.bookType = bookType;
            // A right page always gets the engine's default setting, whatever the layout type.
            if (pageViewBuilder != null && pageViewBuilder.getPageSide() == PageViewBuilder.PAGE_SIDE_RIGHT) {
                layoutSetting = getDefaultLayoutSetting(bookType);
                Log.i(TAG, "loadCoverLayoutSetting: 1");
            } else if (layoutType == CoverLayoutSetting.LayoutType.DALRIDEX || layoutType == CoverLayoutSetting.LayoutType.PRINTO) {
                layoutSetting = new CoverLayoutEngine.LayoutSetting(coverMarginLeft, coverMarginTop, coverMarginRight,
                        coverMarginBottom, coverCanvasWidth, coverCanvasHeight, coverWidth);
                Log.i(TAG, "loadCoverLayoutSetting: 2");
            } else {
                layoutSetting = getDefaultLayoutSetting(bookType);
                Log.i(TAG, "loadCoverLayoutSetting: 3");
            }

            // Only pushes a changed setting; the book type is set before the setting itself.
            if (updateEngineLayoutSetting(layoutSetting)) {
                Log.d(TAG, "loadCoverLayoutSetting UPDATE:");
                CoverLayoutEngine.setBookType(bookType);
                CoverLayoutEngine.setLayoutSetting(layoutSetting);
            }
        }
    }

    /**
     * PORTRAIT maps to the portrait default; any other value, including null, maps to the square
     * default.
     */
    private CoverLayoutEngine.LayoutSetting getDefaultLayoutSetting(CoverLayoutEngine.BOOK_TYPE bookType) {
        CoverLayoutEngine.LayoutSetting layoutSetting;
        if (bookType == CoverLayoutEngine.BOOK_TYPE.PORTRAIT) {
            layoutSetting = CoverLayoutEngine.LAYOUT_SETTING_DEFAULT_PORTRAIT;
        } else {
            layoutSetting = CoverLayoutEngine.LAYOUT_SETTING_DEFAULT_SQUARE;
        }
        return layoutSetting;
    }

    /**
     * Gets cover icon.
     *
     * @param context the context
     * @param name    the name
     * @return the cover icon
     */
    public static Bitmap getCoverIcon(Context context, String name) {
        // COLOR covers have no icon, so the method returns null before looking up the layout.
        CoverLayoutEngine.COVER_TYPE coverType = getCoverType(context, name);
        if (coverType != null && coverType.equals(CoverLayoutEngine.COVER_TYPE.COLOR)) {
            Log.d(TAG, "getCoverIcon cover is COLOR " + name);
            return null;
        }
        CoverLayoutEngine.CoverLayout layout = getCoverLayout(context, name);
        Log.d(TAG, "getCoverIcon name: " + name + " layout: " + layout);
        if (layout != null) {
            List<CoverLayoutEngine.Element> types = layout.getElementList();
            // The first ICON graphic in element order supplies the icon; layouts without one yield
            // null.
            for (CoverLayoutEngine.Element e : types) {
                if (e instanceof CoverLayoutEngine.Graphics) {
                    CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) e;
                    if (graphics.getGraphicType() == CoverLayoutEngine.Element.Type.ICON) {
                        // Graphics sources are cast to AssetsSource, which holds the cached
                        // bitmap.
                        CoverLayoutEngine.AssetsSource source = (CoverLayoutEngine.AssetsSource) graphics.getSource();
                        Log.d(TAG, "getCoverIcon bitmap: " + source.bitmap);
                        if (source.bitmap != null) {
                            return source.bitmap;
                        } else {
                            // The bitmap is filled in lazily on the first request; whatever
                            // source.bitmap holds afterwards is returned, which may still be null.
                            source.drawAsset(context, null);
                            Log.d(TAG, "getCoverIcon create bitmap: " + source.bitmap);
                            return source.bitmap;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Draw icon.
     *
     * @param context    the context
     * @param indexCover the index cover
     */
    public void drawIcon(Context context, int indexCover) {
        // Every failure is printed and swallowed, so a bad index or layout leaves the page empty
        // or partly built.
        try {
            loadCoverLayoutSetting(context);
            CoverLayoutEngine.loadCoverList(context);
            if (indexCover < 0) {
                this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
            } else {
                // Same index rule as the layout overload: position in the engine list's iteration
                // order, negative for the default.
                this.coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[indexCover];
            }
            // The page is cleared and only ICON graphics are added back, each at the engine's
            // computed ICON rect.
            pageViewBuilder.removeAllViews();
            coverPhotoSelectionList.clear();
            ImageView view;

            List<CoverLayoutEngine.Element> types = coverLayout.getElementList();

            for (CoverLayoutEngine.Element e : types) {
                if (e instanceof CoverLayoutEngine.Graphics) {
                    CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) e;
                    if (graphics.getGraphicType() == CoverLayoutEngine.Element.Type.ICON) {
                        Log.d(TAG, "drawIcon:");
                        RectF rect = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.ICON);
                        view = pageViewBuilder.addImage(rect, null, 0, false, false, true, null);
                        // Binds the graphic's asset source to the new view so the asset is shown
                        // there.
                        graphics.getSource().set(view);
                    }
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Draw icon.
     *
     * @param context the context
     * @param type    the cover type
     * @param name    the cover name
     */
    public void drawIcon(Context context, CoverLayoutEngine.COVER_TYPE type, String name) {
        try {
            loadCoverLayoutSetting(context);
            CoverLayoutEngine.loadCoverList(context);
            // Looks the name up only in the list of the given cover type; a miss leaves the page
            // untouched.
            coverLayout = CoverLayoutEngine.getCoverList(type).get(name);
            if (coverLayout != null) {
                // Same icon-only rebuild as the index-based drawIcon.
                pageViewBuilder.removeAllViews();
                coverPhotoSelectionList.clear();
                ImageView view;
                List<CoverLayoutEngine.Element> types = coverLayout.getElementList();

                for (CoverLayoutEngine.Element e : types) {
                    if (e instanceof CoverLayoutEngine.Graphics) {
                        CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) e;
                        if (graphics.getGraphicType() == CoverLayoutEngine.Element.Type.ICON) {
                            Log.d(TAG, "drawIcon:");
                            RectF rect = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.ICON);
                            view = pageViewBuilder.addImage(rect, null, 0, false, false, true, null);
                            graphics.getSource().set(view);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }



    /**
     * Clears and rebuilds the whole cover. With a null layout only the background and selection
     * frames are handled, and the selection loop then finds no image views. A null ixriTra keeps
     * the orientation at "S".
     */
    private void layout(Context context, boolean edit, CoverLayoutEngine.CoverLayout layout,
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.d(TAG, "layout: edit: " + edit);

        // reset default variables
        pageViewBuilder.removeAllViews();
        coverPhotoSelectionList.clear();
        // New list objects are created, so lists obtained through getTextViewList before a
        // relayout keep the old views.
        imageViewList = new ArrayList<>();
        textViewList = new ArrayList<>();
        textViewSpine = new ArrayList<>();

        if (layout != null) {
            try {
                // For a downloaded cover the static updated geometry replaces this instance's
                // values, so scaleLayout and every rect computed below use the downloaded numbers.
                if (isUpdatedCoverInformation) {
                    this.coverMarginLeft = updatedCoverMarginLeft;
                    this.coverMarginTop = updatedCoverMarginTop;
                    this.coverMarginRight = updatedCoverMarginRight;
                    this.coverMarginBottom = updatedCoverMarginBottom;
                    this.coverSpine = updatedCoverSpine;
                    this.coverWidth = updatedCoverWidth;
                    this.coverCanvasWidth = updatedCoverCanvasWidth;
                    this.coverCanvasHeight = updatedCoverCanvasHeight;

                    Log.v("CheckMargin1", this.coverMarginLeft + ":" + this.coverMarginRight);
                    Log.i(TAG, "loadCoverLayoutSetting: downloaded cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
                } else {
                    Log.i(TAG, "loadCoverLayoutSetting: preinstalled cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // Runs after the geometry swap because it reads the margins and canvas sizes just set.
        scaleLayout();

        if (isFillBgColor) {
            // The built-in default, or any layout named "Default", gets black; every other layout
            // gets the colour from loadCoverLayoutSetting.
            if (layout != null &&
                    (layout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT || layout.getName().equals("Default"))) {
                pageViewBuilder.setBackgroundColor(Color.BLACK);
                Log.d(TAG, "layout: set black color");
            } else {
                pageViewBuilder.setBackgroundColor(backgroundColor);
                Log.d(TAG, "layout: set backgroundColor = " + backgroundColor);
            }
        }

        // Engine setting used below for the right-page fallback rects.
        CoverLayoutEngine.LayoutSetting layoutSetting = CoverLayoutEngine.getLayoutSetting();
        // orientation of the cover photo: S = square, L = landscape, P = portrait
        String type = "S";
        if (ixriTra != null) {
            try {
                // Decodes only the size of the front photo; e.g. 4000x3000 gives "L", 3000x4000
                // gives "P", equal sides keep "S". A decoding failure also keeps "S".
                if (ixriTra.getBookCoverPhoto(context, 0) != null) {
                    RectF rect = MediaUtils.decodeImageFileForSize(context, ixriTra.getBookCoverPhoto(context, 0));
                    if (rect.width() != rect.height()) {
                        type = rect.width() > rect.height() ? "L" : "P";
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if (layout != null) {
            Log.d(TAG, "Layout setting: " + layoutSetting.toString());

            // Half the spine as a fraction of the canvas width; with the field defaults 96 / 2 /
            // 5399 is about 0.0089.
            float innerSpineLine = coverSpine / 2 / (coverCanvasWidth * 1f);
            Log.v("CheckOffset0", String.valueOf(innerSpineLine));

            for (CoverLayoutEngine.Element element : layout.getElementList()) {
                Log.d(TAG, "layout: " + element);

                // filter if differ from orientation about ixritra
                if (element.getFilter() != null && !element.getFilter().equals(type)) {
                    Log.d(TAG, "layout: >>>>>>>>> ");
                    continue;
                }

                if (element instanceof CoverLayoutEngine.Image) {
                    CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;
                    RectF dst = image.getRect();
                    // On a right page a WRAPPED photo reaches across the spine: a downloaded cover
                    // moves its left edge back by innerSpineLine, otherwise the left edge becomes
                    // the start of the front cover.
                    if (pageViewBuilder.getPageSide() == PageViewBuilder.PAGE_SIDE_RIGHT) {
                        if (image.getImageType() == CoverLayoutEngine.Element.Type.WRAPPED) {
                            if (isUpdatedCoverInformation) {
                                dst = new RectF(dst.left - innerSpineLine, dst.top, dst.right, dst.bottom);
                            } else {
                                // Start of the front cover as a fraction: with canvas width 1000,
                                // left margin 100 and cover width 400, (1000 - 100 - 400) / 1000
                                // is 0.5.
                                float mf_right = (layoutSetting.getCanvasWidth() - layoutSetting.getMarginLeft() - layoutSetting.getCoverWidth()) / layoutSetting.getCanvasWidth();
                                dst = new RectF(mf_right, dst.top, dst.right, dst.bottom);
                            }
                        }
                    }

                    try {
                        // Applies only to a preinstalled geometry on a right page, to FRONT photos
                        // of DALRIDEX or PRINTO covers found in the download list.
                        if (!isUpdatedCoverInformation && pageViewBuilder.getPageSide() == PageViewBuilder.PAGE_SIDE_RIGHT) {
                            if (image.getImageType() == CoverLayoutEngine.Element.Type.FRONT) {
                                if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) || (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)) {
                                    if (isCoverInDownloadsList(layout.getName())) {
                                        Log.i(TAG, "layout: >> new dst");

                                        // Each edge moves by a fixed fraction of its own value:
                                        // left 0.5 becomes 0.475, right 1.0 becomes 1.01, and a
                                        // top of 0 stays 0.
                                        dst = new RectF(dst.left - dst.left * 0.05f, dst.top - dst.top * 0.23f, dst.right + dst.right * 0.01f, dst.bottom + dst.bottom * 0.01f);
                                    }
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    try {
                        Log.i(TAG, "layout: IMAGE dst: " + dst.left + ", " + dst.top + ", " + dst.right + ", " + dst.bottom);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    RectF destRect = new RectF();
                    // With RTL and both sides drawn, a photo starting right of the centre is
                    // mirrored across it: left 0.6 and right 0.9 become 0.1 and 0.4, keeping the
                    // width.
                    if (isRTL(context) && isDrawFrontAndBack) {
                        if (dst.left > 0.5f) {
                            float width = (dst.right - dst.left);
                            destRect.left = 1.0f - dst.right;
                            destRect.right = destRect.left + width;
                        } else {
                            destRect.left = dst.left;
                            destRect.right = dst.right;
                        }
                    } else {
                        // Front-and-back drawing and photos right of the centre keep their rect;
                        // others are clamped into the page, e.g. left -0.2 becomes 0.00001.
                        if (isDrawFrontAndBack || dst.left > 0.5f) {
                            destRect.left = dst.left;
                            destRect.right = dst.right;
                        } else {
                            destRect.left = Math.max(0.00001f, dst.left);
                            destRect.right = Math.min(1.0f, dst.right);
                        }
                    }

                    destRect.top = dst.top;
                    destRect.bottom = dst.bottom;
                    // addImage also stores this rect as the cover page's layout rect in the
                    // database.
                    addImage(context, image, destRect, ixriTra, edit);
                }

                if (element instanceof CoverLayoutEngine.Color) {
                    CoverLayoutEngine.Color colorElement = (CoverLayoutEngine.Color) element;
                    // Only colours targeting COVER become views: an image view filled with the
                    // element's colour.
                    if (colorElement.getTarget() == CoverLayoutEngine.Color.Type.COVER) {

                        pageViewBuilder.addImage(colorElement.getRect(), null, 0, false, false, true, null).setBackgroundColor(colorElement.getColor());

                    }
                }

                if (element instanceof CoverLayoutEngine.Text) {
                    CoverLayoutEngine.Text text = (CoverLayoutEngine.Text) element;

                    // Spine text exists only when both sides are drawn, and it is made read-only
                    // so it cannot take focus or edits.
                    if (text.getTextType() == CoverLayoutEngine.Text.Type.SPINE) {// for spine
                        if (isDrawFrontAndBack) {
                            Log.d(TAG, "layout text: " + text.getTextType());

                            Log.v("CheckTitleRect3", "spine:" + text.getRect());

                            TextView textView = pageViewBuilder.addText(text.getRect(), false, text.getFontSize(), false);
                            textView.clearFocus();

                            textView.setEnabled(false);
                            textView.setClickable(false);
                            textView.setFocusable(false);
                            textView.setFocusableInTouchMode(false);

                            // Collected so setValues and the title watcher can copy the title onto
                            // the spine.
                            textViewSpine.add(textView);

                            // The element's own typeface is applied first; a typeface from the
                            // engine replaces it, and only without one do the book fonts apply.
                            if (text.getTypeface(context) != null) {
                                try {
                                    Log.i(TAG, "layout: >> setTypeface 1");

                                    textView.setTypeface(text.getTypeface(context));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            Log.v("CheckCoverControl", String.valueOf(edit));

                            textView.setTextColor(text.getColor());
                            textView.setRotation(text.getRotation());
                            textView.setIncludeFontPadding(false);
                            textView.setTextAlignment(text.getTextAlignment());

                            Typeface typeface = null;
                            try {
                                // DALRIDEX and PRINTO take the typeface chosen for this book;
                                // other layout types take the engine's default typeface.
                                if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) ||
                                        (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)) {
                                    typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra);
                                } else {
                                    typeface = IxriTraUiEngine.getInstance().getTypeFace(context, null);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            Log.i(TAG, "layout: spine: typeface: " + typeface);

                            if (typeface != null) {
                                Log.i(TAG, "layout: >> setTypeface 2");
                                textView.setTypeface(typeface);
                            } else {
                                try {
                                    // Book font lookup: "spine1" first, then "cover_font"; with
                                    // neither, the typeface set earlier stays.
                                    Typeface spineTypeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("spine1");
                                    Log.i(TAG, "layout: spineTypeFace: " + spineTypeFace);

                                    if (spineTypeFace == null) {// fall back to cover_font
                                        spineTypeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
                                    }
                                    if (spineTypeFace != null) {
                                        textView.setTypeface(spineTypeFace);
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        }
                    } else {// for title of cover
                        Log.d(TAG, "layout text: " + text.getTextType());
                        Log.v("CheckTitleRect", String.valueOf(text.getRect()));
                        TextView textView;
                        // Preinstalled geometry: the caption moves down by half of
                        // coverExtraTopMargin, e.g. top 0.10 with a margin of 0.04 becomes 0.12.
                        if (!isUpdatedCoverInformation) {
                            if (coverExtraTopMargin > 0) {
                                RectF rectF = new RectF();
                                rectF.left = text.getRect().left;
                                rectF.right = text.getRect().right;
                                rectF.top = text.getRect().top + coverExtraTopMargin / 2;
                                rectF.bottom = text.getRect().bottom + coverExtraTopMargin / 2;
                                Log.v("CheckTitleRect", "new:" + rectF);
                                Log.v("CheckTitleRect", "init:" + text.getRect());

                                textView = pageViewBuilder.addText(rectF, true, text.getFontSize(), false, text.getPivot());
                            } else {
                                textView = pageViewBuilder.addText(text.getRect(), true, text.getFontSize(), false, text.getPivot());
                            }
                        } else {
                            RectF destRect2 = new RectF();
                            // Downloaded geometry mirrors the caption like photos: in RTL with
                            // both sides drawn, a box right of the centre moves to the left half
                            // at the same width.
                            if (isRTL(context) && isDrawFrontAndBack) {
                                if (text.getRect().left > 0.5f) {
                                    float width = (text.getRect().right - text.getRect().left);
                                    destRect2.left = 1.0f - text.getRect().right;
                                    destRect2.right = destRect2.left + width;
                                } else {
                                    destRect2.left = text.getRect().left;
                                    destRect2.right = text.getRect().right;
                                }
                            } else {
                                destRect2.left = text.getRect().left;
                                destRect2.right = text.getRect().right;
                            }

                            destRect2.top = text.getRect().top;
                            destRect2.bottom = text.getRect().bottom;

                            Log.v("CheckTitleRect2", "new:" + destRect2);
                            Log.v("CheckTitleRect2", "init:" + text.getRect());

                            textView = pageViewBuilder.addText(destRect2, true, text.getFontSize(), false, text.getPivot());
                        }
                        // show hint text
                        if (showHintText) {
                            // The title hint applies to the TITLE type or the element id "title1"
                            // in any case, and likewise for the subtitle below.
                            if (text.getTextType() == CoverLayoutEngine.Text.Type.TITLE ||
                                    (text.getId() != null && (text.getId().equalsIgnoreCase("title1")))) {
                                // The cast relies on addText returning an EditText when called
                                // with true as its second argument.
                                EditText editText = (EditText) textView;
                                editText.setHint(textView.getContext().getResources().getString(R.string.txt_enter_title_here));
                                editText.setHintTextColor(text.getColor());
                            }
                            if (text.getTextType() == CoverLayoutEngine.Text.Type.SUBTITLE ||
                                    (text.getId() != null && (text.getId().equalsIgnoreCase("subtitle1")))) {
                                EditText editText = (EditText) textView;
                                editText.setHint(textView.getContext().getResources().getString(R.string.txt_enter_subtitle_here));
                                editText.setHintTextColor(text.getColor());
                            }
                        }

                        Log.v("CheckTEnabled", String.valueOf(edit));
                        // The edit flag decides whether captions can take focus and input.
                        textView.setEnabled(edit);
                        textView.setFocusable(edit);
                        textView.setIncludeFontPadding(false);

                        // Appended in element order, so the first caption element becomes the
                        // title entry for setValues and getText.
                        textViewList.add((EditText) textView);

                        if (text.getTypeface(context) != null) {
                            try {
                                Log.i(TAG, "layout: >> setTypeface 1");

                                textView.setTypeface(text.getTypeface(context));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        textView.setTextColor(text.getColor());
                        textView.setRotation(text.getRotation());
                        textView.setTextAlignment(text.getTextAlignment());

                        Typeface typeface = null;
                        try {
                            if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) ||
                                    (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)) {
                                typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra);
                            } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DBOOK) {
                                typeface = null;
                            } else {
                                typeface = IxriTraUiEngine.getInstance().getTypeFace(context, null);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        if (typeface != null) {
                            Log.i(TAG, "layout: >> setTypeface 2");

                            textView.setTypeface(typeface);
                        } else {
                            try {
                                // Only TITLE and SUBTITLE get a book font fallback: "title1" or
                                // "subtitle1", then "cover_font"; other text types keep the
                                // earlier typeface.
                                if (text.getTextType() == CoverLayoutEngine.Text.Type.TITLE) {
                                    Typeface titleTypeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("title1");
                                    Log.i(TAG, "layout: titleTypeFace: " + titleTypeFace);
                                    if (titleTypeFace == null) {// fall back to cover_font
                                        titleTypeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
                                    }
                                    if (titleTypeFace != null) {
                                        textView.setTypeface(titleTypeFace);
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            try {
                                if (text.getTextType() == CoverLayoutEngine.Text.Type.SUBTITLE) {
                                    Typeface subTitleTypeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("subtitle1");
                                    Log.i(TAG, "layout: subtitleTypeFace: " + subTitleTypeFace);

                                    if (subTitleTypeFace == null) {// fall back to cover_font
                                        subTitleTypeFace = IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
                                    }
                                    if (subTitleTypeFace != null) {
                                        textView.setTypeface(subTitleTypeFace);
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }
                }

                if (element instanceof CoverLayoutEngine.Graphics) {
                    CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) element;
                    Log.d(TAG, "layout: graphics.getGraphicType(): " + graphics.getGraphicType());

                    // SPINE and BACK graphics are drawn only with isDrawFrontAndBack; ICON and
                    // PAGE_BG graphics are never added here.
                    if (((graphics.getGraphicType() != CoverLayoutEngine.Element.Type.SPINE &&
                            graphics.getGraphicType() != CoverLayoutEngine.Element.Type.BACK) || isDrawFrontAndBack) &&
                            (graphics.getGraphicType() != CoverLayoutEngine.Element.Type.ICON) &&
                            (graphics.getGraphicType() != CoverLayoutEngine.Element.Type.PAGE_BG)) {
                        // By default the whole asset is shown.
                        RectF srcRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

                        RectF dstRect = graphics.getRect();

                        int pageSide = pageViewBuilder.getPageSide();
                        // A WRAPPED graphic is one asset for the whole spread, so a sub-rect of it
                        // is chosen to match the visible part.
                        if (graphics.getGraphicType() == CoverLayoutEngine.Element.Type.WRAPPED) {
                            if (pageSide == 3) {
                                Log.d(TAG, "layout: draw left and right");

                                // For the spread the source runs from the back cover's left edge
                                // to the right margin; with the field defaults, left 5399 - 180 -
                                // 412 - 96 = 4711 and right 5219.
                                float left = coverCanvasWidth - coverMarginLeft - coverWidth * 2 - coverSpine;
                                float top = coverMarginTop;
                                float right = coverCanvasWidth - coverMarginRight;
                                float bottom = coverCanvasHeight - coverMarginBottom;

                                srcRect = new RectF(left, top, right, bottom);

                                // update, currently is pixel value
                                srcRect.left /= coverCanvasWidth;
                                // Pixels become fractions; with the defaults, left 4711 / 5399 is
                                // about 0.873 and top 180 / 2819 about 0.064.
                                srcRect.top /= coverCanvasHeight;
                                srcRect.right /= coverCanvasWidth;
                                srcRect.bottom /= coverCanvasHeight;

                                Log.v("CheckMargin2", srcRect.left + ":" + srcRect.right);
                            } else if (pageSide == PageViewBuilder.PAGE_SIDE_RIGHT) {
                                Log.d(TAG, "layout: draw right");
                                // Preinstalled DALRIDEX or PRINTO downloads start from the full
                                // page; the default branch below still replaces the left edge, so
                                // the result keeps only top 0, right 1 and bottom 1.
                                if (!isUpdatedCoverInformation) {
                                    if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX)
                                            || (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)) {
                                        if (isCoverInDownloadsList(layout.getName())) {
                                            dstRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
                                        }
                                    }
                                }

                                if (isUpdatedCoverInformation) {
                                    // A downloaded cover may ship its frame as
                                    // files/templates/<cover name>/frame.png.
                                    File fileCoverFrame = new File(new File(new File(context.getFilesDir(), "templates"), layout.getName()), "frame.png");
                                    Log.i(TAG, "layout: fileCoverFrame path: " + fileCoverFrame.getAbsolutePath());
                                    if (fileCoverFrame.exists() && ixriTra != null) {
                                        RectF rectFCoverImageSize = MediaUtils.decodeImageFileForSize(context, fileCoverFrame.getAbsolutePath());
                                        Log.i(TAG, "layout: rectFCoverImageSize.width(): " + rectFCoverImageSize.width() + ", rectFCoverImageSize.height(): " + rectFCoverImageSize.height());

                                        float aspectRatioRectangle = ixriTra.getIxriTraParameters().getCoverAspectRatio();

                                        // Pixels per layout unit: the denominator is right - left,
                                        // so a rect from -0.1 to 1.1 on a 1200-pixel frame gives
                                        // 1000.
                                        float scaleX = rectFCoverImageSize.width() / (1 - dstRect.left + (dstRect.right - 1));
                                        float scaleY = rectFCoverImageSize.height() / (1 - dstRect.top + (dstRect.bottom - 1));
                                        // Overhangs of the rect beyond 0..1 turned into pixels;
                                        // with the rect (-0.1, -0.1, 1.1, 1.1) and 1000 pixels per
                                        // unit, top, right and bottom are 100.
                                        int top = (int) (Math.abs(dstRect.top) * scaleY);
                                        int right = (int) ((dstRect.right - 1.0) * scaleX);
                                        int bottom = (int) ((dstRect.bottom - 1.0) * scaleY);

                                        // The frame is shown on the right half of the spread view.
                                        dstRect = new RectF(0.5f, 0.0f, 1.0f, 1.0f);

                                        // source area of the frame image, in pixels
                                        float left = rectFCoverImageSize.width() - (int) (scaleY * aspectRatioRectangle);
                                        // Continuing the example, the source is (100, 100, 1100,
                                        // 1100), which divided by 1200 becomes about (0.083,
                                        // 0.083, 0.917, 0.917).
                                        srcRect = new RectF(left - right, top, rectFCoverImageSize.width() - right, rectFCoverImageSize.height() - bottom);
                                        srcRect.left /= rectFCoverImageSize.width();
                                        srcRect.top /= rectFCoverImageSize.height();
                                        srcRect.right /= rectFCoverImageSize.width();
                                        srcRect.bottom /= rectFCoverImageSize.height();
                                    } else {
                                        Log.i(TAG, "layout: fileCoverFrame is not exists!");

                                        // default
                                        float destLeft = (layoutSetting.getCanvasWidth() - layoutSetting.getMarginLeft() - layoutSetting.getCoverWidth()) / layoutSetting.getCanvasWidth();
                                        dstRect = new RectF(destLeft, dstRect.top, dstRect.right, dstRect.bottom);

                                        // A right page shows only the front: the source starts one
                                        // cover width before the right margin's inner edge.
                                        float left = coverCanvasWidth - coverMarginLeft - coverWidth;
                                        float top = coverMarginTop;
                                        float right = coverCanvasWidth - coverMarginRight;
                                        float bottom = coverCanvasHeight - coverMarginBottom;

                                        srcRect = new RectF(left, top, right, bottom);

                                        // update, currently is pixel value
                                        srcRect.left /= coverCanvasWidth;
                                        srcRect.top /= coverCanvasHeight;
                                        srcRect.right /= coverCanvasWidth;
                                        srcRect.bottom /= coverCanvasHeight;
                                    }
                                } else {
                                    // default
                                    float destLeft = (layoutSetting.getCanvasWidth() - layoutSetting.getMarginLeft() - layoutSetting.getCoverWidth()) / layoutSetting.getCanvasWidth();
                                    dstRect = new RectF(destLeft, dstRect.top, dstRect.right, dstRect.bottom);

                                    float left = coverCanvasWidth - coverMarginLeft - coverWidth;
                                    float top = coverMarginTop;
                                    float right = coverCanvasWidth - coverMarginRight;
                                    float bottom = coverCanvasHeight - coverMarginBottom;

                                    srcRect = new RectF(left, top, right, bottom);

                                    // update, currently is pixel value
                                    srcRect.left /= coverCanvasWidth;
                                    srcRect.top /= coverCanvasHeight;
                                    srcRect.right /= coverCanvasWidth;
                                    srcRect.bottom /= coverCanvasHeight;
                                }
                            }

                            // Preinstalled covers with an extra top margin extend the source's
                            // bottom by that fraction.
                            if (!isUpdatedCoverInformation && coverExtraTopMargin > 0) {
                                srcRect.bottom += coverExtraTopMargin;
                            }

                            boolean isRTL = isRTL(context);
                            RectF finalDstRect = new RectF();

                            // In RTL a WRAPPED graphic left of the centre is mirrored into the
                            // right half at the same width.
                            if (isRTL && element.getType() == CoverLayoutEngine.Element.Type.WRAPPED) {
                                if (dstRect.left < 0.5f) {
                                    float width = (dstRect.right - dstRect.left);
                                    finalDstRect.left = 1.0f - dstRect.right;
                                    finalDstRect.right = finalDstRect.left + width;
                                } else {
                                    finalDstRect.left = dstRect.left;
                                    finalDstRect.right = dstRect.right;
                                }
                            } else {
                                finalDstRect.left = dstRect.left;
                                finalDstRect.right = dstRect.right;
                            }
                            finalDstRect.top = dstRect.top;
                            finalDstRect.bottom = dstRect.bottom;

                            if (((CoverLayoutEngine.AssetsSource) graphics.getSource()).getType() ==
                                    CoverLayoutEngine.AssetsSource.Type.DRAWABLE) {
                                Log.v("CheckDST", element.getType() + ":dst:" + dstRect);
                                ImageView imageView = pageViewBuilder.addImage2(finalDstRect, srcRect, 0.0f, isRTL, false);
                                // The computed source is stored on the element so the non-WRAPPED
                                // branch of a later layout and saveLayout can reuse it.
                                graphics.setSourceRect(srcRect);
                                graphics.getSource().set(imageView);
                            } else {
                                Log.v("CheckDST2", element.getType() + ":dst:" + dstRect);
                                ImageView imageView = pageViewBuilder.addImage2(finalDstRect, srcRect, 0.0f, isRTL, false);
                                graphics.setSourceRect(srcRect);
                                graphics.getSource().set(imageView);
                            }
                        } else {
                            boolean isRTL = isRTL(context);
                            RectF finalDstRect = new RectF();
                            if (isRTL && element.getType() == CoverLayoutEngine.Element.Type.WRAPPED) {
                                if (dstRect.left < 0.5f) {
                                    float width = (dstRect.right - dstRect.left);
                                    finalDstRect.left = 1.0f - dstRect.right;
                                    finalDstRect.right = finalDstRect.left + width;
                                } else {
                                    finalDstRect.left = dstRect.left;
                                    finalDstRect.right = dstRect.right;
                                }
                            } else {
                                finalDstRect.left = dstRect.left;
                                finalDstRect.right = dstRect.right;
                            }
                            finalDstRect.top = dstRect.top;
                            finalDstRect.bottom = dstRect.bottom;

                            // Other graphics reuse a stored source rect if one exists, otherwise
                            // show the whole asset as a plain image.
                            srcRect = graphics.getSourceRect();
                            if (srcRect != null) {
                                Log.v("CheckDST3", element.getType() + ":dst:" + dstRect);
                                ImageView imageView = pageViewBuilder.addImage2(finalDstRect, srcRect, 0.0f, isRTL, false);
                                graphics.getSource().set(imageView);
                            } else {
                                Log.v("CheckDST4", element.getType() + ":dst:" + dstRect);
                                ImageView imageView = pageViewBuilder.addImage(finalDstRect, null, 0.0f, isRTL, false, true, null);
                                graphics.getSource().set(imageView);
                            }
                        }
                    }
                }
            }
        }

        // cover photo selection frames
        try {
            // One selection frame per photo view; only the frame of the engine's selected index is
            // shown, and the resource store can hide even that one.
            if (isEnableSelectCoverPhoto) {
                if (pageViewBuilder != null && imageViewList != null && imageViewList.size() > 0) {
                    for (int i = 0; i < imageViewList.size(); i++) {
                        coverPhotoSelectionList.add(pageViewBuilder.addRemoveFrame(imageViewList.get(i)));
                        if ((IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() >= 0) &&
                                (IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() == i)) {
                            if ((coverPhotoSelectionList != null && coverPhotoSelectionList.size() > i)) {
                                if (IxriTraUiEngine.getInstance().getResourceStore() != null && IxriTraUiEngine.getInstance().getResourceStore().isHidePhotoSelection()) {
                                    coverPhotoSelectionList.get(i).setVisibility(View.GONE);
                                } else {
                                    coverPhotoSelectionList.get(i).setVisibility(View.VISIBLE);
                                }
                            } else {
                                coverPhotoSelectionList.get(i).setVisibility(View.GONE);
                            }
                        } else {
                            coverPhotoSelectionList.get(i).setVisibility(View.GONE);
                        }

                        if (coverPhotoSelectionList != null && coverPhotoSelectionList.size() > i) {
                            // only for handle touch event
                            coverPhotoSelectionList.get(i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                        }
                    }

                    Log.i(TAG, "layout: isDrawFrontAndBack: " + isDrawFrontAndBack);
                    // Re-applies which side is active to the newly created views.
                    if (isDrawFrontAndBack) {
                        setCurrentFocusedIndex(currentFocusedIndex);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Scales the page so the visible cover, without side margins, fills it. The factor 1 + (a - 1)
     * equals a = canvas width / (canvas width - 2 * left margin); with 5399 and 180 it is 5399 /
     * 5039, about 1.071.
     */
    private void scaleLayout() {
        // Downloaded geometry uses this instance's fields; otherwise the engine's current setting
        // supplies the numbers.
        if(coverLayout != null && isUpdatedCoverInformation) {
            RectF layoutSetting = new RectF(coverMarginLeft, coverMarginTop, coverCanvasWidth , coverCanvasHeight);

            float a = coverCanvasWidth / (coverCanvasWidth - coverMarginLeft * 2);
            pageViewBuilder.resizeLayout(layoutSetting, 1 + (a - 1), this.elevation);

        }else {
            CoverLayoutEngine.LayoutSetting layoutSetting = CoverLayoutEngine.getLayoutSetting();

            RectF rect = new RectF(layoutSetting.getMarginLeft(), layoutSetting.getMarginTop(), layoutSetting.getCanvasWidth(), layoutSetting.getCanvasHeight());

            float a = layoutSetting.getCanvasWidth() / (layoutSetting.getCanvasWidth() - layoutSetting.getMarginLeft() * 2.0F);
            pageViewBuilder.resizeLayout(rect, 1 + (a - 1), this.elevation);
        }
    }


    /**
     * Adds one cover photo view bound to the matching cover page; the rect argument is where the
     * photo goes on the page.
     */
    private void addImage(Context context, CoverLayoutEngine.Image image, RectF srcRectF, CollectionMediaDescriptorDatabase.IxriTra pageImages, boolean hasDipWarning) {
        Log.d(TAG, "layout: image.getImageType() = " + image.getImageType());
        int index;
        // BACK photos use cover page 1; every other photo type uses page 0.
        switch (image.getImageType()) {
            case BACK: {
                index = 1;
                break;
            }
            default: {
                index = 0;
                break;
            }
        }
        // The page is used without a null check, so the engine must return a page for the index.
        CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(context, pageImages, index);
        CollectionMediaDescriptorDatabase.Page.Rect preferRect = page.getPreferRect();
        RectF preferRectF = null;
        // A stored preferred crop becomes the view's initial source rect.
        if (preferRect != null) {
            preferRectF = new RectF((float) preferRect.getLeft(), (float) preferRect.getTop(), (float) preferRect.getRight(), (float) preferRect.getBottom());
        }


        String rotate = page.getRotate();
        float angle = 0;
        try {
            if (rotate != null) {
                // Rotation is stored as text; a value that is not a number is logged and the angle
                // stays 0.
                angle = Float.valueOf(rotate);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String flip = page.getFlip();
        boolean flipHorizontal = false;
        boolean flipVertical = false;
        if (flip != null) {
            // Flip is either "h|v", e.g. "true|false" flips horizontally only, or a single value
            // that sets the horizontal flip.
            String[] flips = flip.split("\\|");
            if (flips.length >= 2) {
                flipHorizontal = flips[0].equals("true");
                flipVertical = flips[1].equals("true");
            } else {
                flipHorizontal = flip.equals("true");
            }
        }

        // The on-screen rect is saved as the page's layout rect and its source rect is reset to
        // the full image before saving, so every layout overwrites the stored source rect.
        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(srcRectF.left).setTop(srcRectF.top).setRight(srcRectF.right).setBottom(srcRectF.bottom));
        page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0d).setTop(0d).setRight(1d).setBottom(1d));
        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        Log.d(TAG, "layout: preferRect = " +  preferRect + " " + preferRectF);
        Log.d(TAG, "layout: pageSide = " + pageViewBuilder.getPageSide());
        Log.d(TAG, "layout: dst = " + srcRectF);
        Log.d(TAG, "layout: image.getImageType() = " + image.getImageType());

        ImageView imageView = pageViewBuilder.addImage(srcRectF, preferRectF, angle, flipHorizontal, flipVertical, true, null);
        Log.i(TAG, "layout: onItemClickListener: " + onItemClickListener);
        if (onItemClickListener != null) {
            // The add-back button is hidden on the front photo and shown on the back only while
            // the back page has no photo.
            if (this.isEnableAddBackCoverButton()) {
                ImageButton addButton = PageViewBuilder.addActionButton(pageViewBuilder.getConstraintLayout(), imageView, R.drawable.ic_add_back_cover_button, false);
                if (index == 0) {
                    addButton.setVisibility(View.GONE);
                } else {
                    if (page != null && page.getFilePath() == null) {
                        addButton.setVisibility(View.VISIBLE);
                    } else {
                        addButton.setVisibility(View.GONE);
                    }
                }
                try {
                    // Mirrors press state onto the button while the photo is touched; returning
                    // false lets the click listener still run.
                    imageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    addButton.setPressed(true);
                                    break;
                                }

                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    addButton.setPressed(false);
                                    break;
                                }
                            }
                            return false;
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
            //DIP
            if (imageView.getVisibility() == View.VISIBLE) {
                try {

                    // The resolution warning appears only for a visible photo whose page has a
                    // file that fails the engine's DPI check.
                    if (page != null && page.getFilePath() != null) {
                        boolean enough = IxriTraUiEngine.getInstance().dpiCheck(imageView.getContext(), page);
                        if (!enough && page.getFilePath() != null) {
                            View dipWarningButton = PageViewBuilder.addActionButton(pageViewBuilder.getConstraintLayout(), imageView, R.drawable.ic_low_resolution_warning_red, true, 6, 3);
                            dipWarningButton.setVisibility(View.VISIBLE);
                            dipWarningButton.setPadding(30, 30, 70, 70);
                            dipWarningButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A listener set through setOnDipWarningClickListener wins
                                    // over the engine adapter.
                                    if (onDipWarningClickListener != null) {
                                        onDipWarningClickListener.onClick(view);
                                    } else if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null) {
                                        Log.i(TAG, "onClick: dip warning ");
                                        IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().onClickDipWarning();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.i(TAG, "addImage: index: " + index + ", page: " + page);
                        if (page != null) {
                            Log.i(TAG, "addImage: page.getFilePath: " + page.getFilePath());
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            final int finalIndex = index;
            final CollectionMediaDescriptorDatabase.Page finalPage = page;
            // A front tap is reported only when the front has a photo; a back tap only while the
            // add-back button is enabled. setValues replaces this listener on views it loads a
            // photo into.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: " + onItemClickListener);
                    if (onItemClickListener != null) {
                        if (finalIndex == 0) {
                            if (finalPage != null && finalPage.getFilePath() != null) {
                                onItemClickListener.onItemClick(null, view, finalIndex, 0 );
                            }
                        } else {
                            if (isEnableAddBackCoverButton()) {
                                onItemClickListener.onItemClick(null, view, finalIndex, 0);
                            }
                        }

                    }
                }
            });

        }

        try {
            // Only a positive photo elevation is applied; zero leaves the view flat.
            if (photoElevation > 0) {
                imageView.setElevation(photoElevation);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Appended in element order, which sets the indices used by setValues and the selection
        // frames.
        imageViewList.add(imageView);
    }



    /**
     * Draws the cover of ixriTra into canvas. A null book draws nothing. width is the x where
     * the front cover starts, used for the graphics' x and the default layout's clip. shadowSize
     * is a border kept free around non-default layouts. Failures are caught, so the canvas may end
     * up only partly drawn.
     */
    public void saveLayout(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int width, int height, int shadowSize) {
        if (ixriTra == null)
            return;

        try {
            Log.d(TAG, "saveLayout: ");
            Log.d(TAG, "saveLayout: left: " + width + " height: " + height);
            Log.d(TAG, "saveLayout: canvas2: " + canvas.getClipBounds());


            // The engine setting is forced to the square default after loading, so element rects
            // are read against that default.
            loadCoverLayoutSetting(context);
            CoverLayoutEngine.setLayoutSetting(getDefaultLayoutSetting(CoverLayoutEngine.BOOK_TYPE.SQUARE));
            CoverLayoutEngine.loadCoverList(context);
            // A template name that is not found falls back to the built-in default a few steps
            // below.
            coverLayout = getCoverLayout(context, ixriTra.getCoverTemplate());

            try {
                Log.d(TAG, "saveLayout: " + ixriTra.getCoverTemplate() + " " + coverLayout);
                Log.d(TAG, "saveLayout: cover: " + ixriTra.getBookCoverPhoto(context, 0));
                Log.d(TAG, "saveLayout: title: " + ixriTra.getTitle() + " " + ixriTra.getSubtitle());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (coverLayout == null) {
                Log.i(TAG, "saveLayout: coverLayout is null!");
                coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
            } else {
                Log.i(TAG, "saveLayout: coverLayout.getName: " + coverLayout.getName());
            }

            try {
                //initialize the cover information
                if (!isUpdatedCoverInformation) {
                    Log.i(TAG, "saveLayout: preinstalled cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
                } else {
                    coverMarginLeft = updatedCoverMarginLeft;
                    coverMarginTop = updatedCoverMarginTop;
                    coverMarginRight = updatedCoverMarginRight;
                    coverMarginBottom = updatedCoverMarginBottom;
                    coverSpine = updatedCoverSpine;
                    coverWidth = updatedCoverWidth;
                    coverCanvasWidth = updatedCoverCanvasWidth;
                    coverCanvasHeight = updatedCoverCanvasHeight;
                    Log.i(TAG, "saveLayout: downloaded cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The first two Text elements in list order receive the title and subtitle; later Text
            // elements draw nothing.
            String[] titles = {ixriTra.getTitle(), ixriTra.getSubtitle()};
            canvas.drawColor(backgroundColor);
            int textNum = 0;
            for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                if (element instanceof CoverLayoutEngine.Image) {
                    CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;

                    RectF rectF = image.getRect();
                    Log.d(TAG, "saveLayout: image rect " + rectF.toString());
                    // adjust the photo rect of downloaded DALRIDEX/PRINTO covers
                    try {
                        // Same fixed edge adjustment as the on-screen layout, for preinstalled
                        // geometry with DALRIDEX or PRINTO downloads.
                        if (!isUpdatedCoverInformation && (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) && isCoverInDownloadsList(coverLayout.getName())) {
                            Log.i(TAG, "saveLayout: >> new rect");
                            float left = rectF.left - rectF.left * 0.05f;
                            float top = rectF.top - rectF.top * 0.23f;
                            float right = rectF.right + rectF.right * 0.01f;
                            float bottom = rectF.bottom + rectF.bottom * 0.01f;
                            rectF = new RectF(left, top, right, bottom);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                        Rect dst;
                        // The default layout maps onto a spread twice the canvas height wide
                        // (twice the canvas width when the cover aspect is not 1), aligned to the
                        // canvas's right edge: on 1000x500 the rect (0.5, 0, 1, 1) becomes (500,
                        // 0, 1000, 500).
                        if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                            int dstCanvasHeight = canvas.getHeight();
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                    (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                            dst.offset(canvas.getWidth() - dstCanvasWidth, 0);
                        } else {
                            // Other layouts keep shadowSize free on each side: a 1040x540 canvas
                            // with shadow 20 maps onto 1000x500 offset by (20, 20), so (0.5, 0, 1,
                            // 1) becomes (520, 20, 1020, 520).
                            int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                    (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                            dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);
                        }
                        Log.d(TAG, "saveLayout: image dst " + dst.toString());
                        CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra, 0);
                        Bitmap bitmap = null;
                        if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                            // Decoded at the larger side of the target rect to limit memory.
                            bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
                        }
                        if (bitmap != null) {
                            try {
                                // DALRIDEX and PRINTO use the cover page's own filter name. An
                                // unmatched name leaves the photo unfiltered. Other layout types
                                // use only the global AUTO filter.
                                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                                    // apply the cover page's colour filter
                                    String filterName = coverPage.getFilter();
                                    Log.d(TAG, "saveLayout: filterName: " + filterName);
                                    if (filterName != null) {
                                        Bitmap bitmap2 = null;
                                        if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                                            Log.d(TAG, "saveLayout: AUTO MvEffects: start");
                                            long start = System.currentTimeMillis();
                                            bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
                                            Log.d(TAG, "saveLayout: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                                            Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: start");
                                            long start = System.currentTimeMillis();
                                            bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
                                            Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                                            Log.d(TAG, "saveLayout: SEPIA MvEffects: start");
                                            long start = System.currentTimeMillis();
                                            bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
                                            Log.d(TAG, "saveLayout: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                        }

                                        // The filter's output is copied as an immutable bitmap,
                                        // and the output itself is recycled unless the copy is the
                                        // same object.
                                        if (bitmap2 != null) {
                                            Bitmap bm = bitmap2.copy(bitmap2.getConfig(), false);
                                            if (!bitmap2.isRecycled() && bitmap2 != bm) {
                                                bitmap2.recycle();
                                            }
                                            bitmap = bm;
                                        }
                                    }
                                } else if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                                    // AutoCorrect runs only when the engine's global filter is
                                    // AUTO.
                                    Bitmap bitmap3 = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
                                    if (bitmap3 != null) {
                                        Bitmap bm = bitmap3.copy(bitmap3.getConfig(), false);
                                        if (!bitmap3.isRecycled() && bitmap3 != bm) {
                                            bitmap3.recycle();
                                        }
                                        bitmap = bm;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // PageX supplies the cover page's crop, rotation and flip; without
                                // a crop the photo is skipped.
                                JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
                                RectF srcRect = pageX.getSourceRect();
                                if (srcRect != null) {
                                    if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                            IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) &&
                                            getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
                                        // Fraction of the wrapped source taken by the spine: spine
                                        // 96 and cover width 206 give 96 / 508, about 0.189, which
                                        // is cut from the crop's left side.
                                        float fWidthRatio = coverSpine / (coverSpine + 2 * coverWidth);
                                        srcRect = new RectF(srcRect.left + srcRect.width() * fWidthRatio,
                                                srcRect.top, srcRect.right, srcRect.bottom);
                                        Log.d(TAG, "saveLayout: sourceRect new " + srcRect);
                                    }
                                    // Fits the crop to the target's aspect ratio, taking the
                                    // user's rotation into account.
                                    RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect,
                                            bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), 1.0f * dst.width() / dst.height());
                                    canvas.save();
                                    // The default layout is clipped to start at x = width, where
                                    // the front cover begins.
                                    if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                                        Rect clipRect = new Rect(width, 0, canvas.getWidth(), canvas.getHeight());
                                        canvas.clipRect(clipRect);
                                    }
                                    Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(),
                                            pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
                                    // The matrix maps the crop to a rect at the origin, so it is
                                    // moved onto the target.
                                    matrix.postTranslate(dst.left, dst.top);
                                    canvas.clipRect(dst);
                                    canvas.drawBitmap(bitmap, matrix, null);
                                    canvas.restore();

                                    // The decoded photo is recycled once drawn; each element
                                    // decodes its own copy.
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (element instanceof CoverLayoutEngine.Color) {
                    CoverLayoutEngine.Color color = (CoverLayoutEngine.Color) element;
                    if (color.getTarget() == CoverLayoutEngine.Color.Type.COVER) {
                        RectF rectF = color.getRect();
                        RectF dst = null;
                        // Colour rects use the same mapping as photos for the default and other
                        // layouts.
                        if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                            int dstCanvasHeight = canvas.getHeight();
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new RectF((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                    (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                            dst.offset(canvas.getWidth() - dstCanvasWidth, 0);
                        } else {
                            int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                            int dstCanvasWidth = dstCanvasHeight * 2;
                            try {
                                if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                    dstCanvasWidth = canvas.getWidth() * 2;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            dst = new RectF(dstCanvasWidth * rectF.left, dstCanvasHeight * rectF.top, dstCanvasWidth * rectF.right, dstCanvasHeight * rectF.bottom);
                            dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);
                        }

                        Log.d(TAG, "saveLayout: color " + dst.toString());
                        Log.d(TAG, "saveLayout: color " + color.getColor());
                        int backgroundColor = color.getColor();
                        Paint paint = new Paint();
                        paint.setColor(backgroundColor);
                        canvas.drawRect(dst, paint);
                    }
                } else if (element instanceof CoverLayoutEngine.Text) {
                    CoverLayoutEngine.Text text = (CoverLayoutEngine.Text) element;
                    RectF rectF = text.getRect();
                    Log.d(TAG, "saveLayout: text " + rectF.toString());
                    // Baseline offset is 80% of the box height, measured against the full canvas
                    // height.
                    float baseline = canvas.getHeight() * rectF.height() * 0.8f;

                    // Text always uses the shadow-inset mapping, even for the default layout.
                    int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                    int dstCanvasWidth = dstCanvasHeight * 2;
                    try {
                        if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                            dstCanvasWidth = canvas.getWidth() * 2;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    RectF dst = new RectF(dstCanvasWidth * rectF.left, dstCanvasHeight * rectF.top, dstCanvasWidth * rectF.right, dstCanvasHeight * rectF.bottom);
                    dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);

                    Log.d(TAG, "saveLayout: text dst " + dst.toString());
                    Paint paint;
                    TextPaint textPaint = new TextPaint();
                    textPaint.setAntiAlias(true);
                    textPaint.setColor(text.getColor());
                    Paint.Align align = Paint.Align.CENTER;
                    float textPosX = dst.left + dst.width() / 2;
                    switch (text.getAlignment()) {
                        case LEFT:
                            align = Paint.Align.LEFT;
                            textPosX = dst.left;
                            break;
                        case CENTER:
                            align = Paint.Align.CENTER;
                            textPosX = dst.left + dst.width() / 2;
                            break;
                        case RIGHT:
                            align = Paint.Align.RIGHT;
                            textPosX = dst.left + dst.width();
                            break;
                    }
                    textPaint.setTextAlign(align);
                    // Font size is a fraction of the box height in pixels: 0.5 on a 60-pixel box
                    // gives 30.
                    textPaint.setTextSize(text.getFontSize() * dst.height());
                    Typeface textTypeface = text.getTypeface(context);
                    if (textTypeface != null) {
                        try {
                            textPaint.setTypeface(text.getTypeface(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // DALRIDEX/PRINTO: use the typeface chosen for the photo book
                    Typeface typeface = null;
                    try {
                        // DALRIDEX and PRINTO override the element's typeface with the book's
                        // typeface when there is one.
                        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                            typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra);
                        if (typeface != null) {
                            Log.i(TAG, "saveLayout: set typeface from ixritra ");
                            textPaint.setTypeface(typeface);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    paint = textPaint;
                    Log.d(TAG, "saveLayout: text color " + text.getColor());
                    Log.d(TAG, "saveLayout: text font size " + text.getFontSize());
                    if(textNum < 2) {
                        Log.d(TAG,"saveLayout: text: " + titles[textNum] + ", isUpdatedCoverInformation: " + isUpdatedCoverInformation + ", textTopMargin: " + textTopMargin);
                        // Downloaded covers put the baseline 3% of the canvas height below the box
                        // top; otherwise the 80% baseline is used plus textTopMargin times the
                        // height, or plus 2% when textTopMargin is 0.
                        if(isUpdatedCoverInformation)
                            canvas.drawText(titles[textNum], textPosX, dst.top + canvas.getHeight() * 0.03f, paint);
                        else if(textTopMargin != 0f){
                            Log.i(TAG, "saveLayout: textTopMargin before: " + (canvas.getHeight() * 0.02f) + ", after: " + (canvas.getHeight() * textTopMargin));
                            canvas.drawText(titles[textNum], textPosX, dst.top + baseline + canvas.getHeight() * textTopMargin, paint);
                        }
                        else
                            canvas.drawText(titles[textNum], textPosX, dst.top + baseline + canvas.getHeight() * 0.02f, paint);
                    }

                    textNum++;
                } else if (element instanceof CoverLayoutEngine.Graphics) {
                    CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) element;
                    // Logos, icons, spine and page background graphics are left out of the saved
                    // image.
                    if(graphics.getGraphicType() == CoverLayoutEngine.Element.Type.LOGO
                            || graphics.getGraphicType() == CoverLayoutEngine.Element.Type.ICON
                            || graphics.getGraphicType() == CoverLayoutEngine.Element.Type.SPINE
                            || graphics.getGraphicType() == CoverLayoutEngine.Element.Type.PAGE_BG){
                        Log.d(TAG, "saveLayout: skip graphic: " + graphics.getGraphicType());
                        continue;
                    }
                    RectF rectF = graphics.getRect();
                    Log.d(TAG, "saveLayout: graphics " + rectF.toString());

                    // Only the left edge is shifted: a rect starting at 0.5 starts at x = width,
                    // while the right edge is scaled without the shift.
                    Rect dst = new Rect(width + (int) ((rectF.left - 0.5f) * canvas.getWidth()), (int) (rectF.top * canvas.getHeight()),
                            (int) (rectF.right * canvas.getWidth()), (int) (rectF.bottom * canvas.getHeight()));
                    Log.d(TAG, "saveLayout: graphics dst " + dst.toString());

                    Bitmap bitmap = null;
                    CoverLayoutEngine.AssetsSource source = (CoverLayoutEngine.AssetsSource) graphics.getSource();
                    Log.d(TAG, "saveLayout: graphics source " + source.getAssetName());
                    switch (source.getType()) {
                        case DRAWABLE:
                            Drawable drawable = context.getResources().getDrawable(source.getDrawableID());
                            int drawableWidth = drawable.getIntrinsicWidth();
                            int drawableHeight = drawable.getIntrinsicHeight();
                            Log.d(TAG, "saveLayout: drawable size " + drawableWidth + " " + drawableHeight);
                            float dstRatio = (float) dst.width() / (float) dst.height();
                            float drawableRatio = (float) drawableWidth / (float) drawableHeight;
                            canvas.save();
                            canvas.clipRect(dst);
                            Log.d(TAG, "saveLayout: canvas2 clipRect: " + canvas.getClipBounds());
                            RectF srcRect = graphics.getSourceRect();
                            if (srcRect != null) {
                                Log.d(TAG, "saveLayout: canvas2 srcRect: " + srcRect);
                                // A stored source rect scales each edge of the target by its
                                // fraction; e.g. left 0.5 on a target starting at 400 gives 200.
                                Rect tmpRect = new Rect((int) (srcRect.left * dst.left), (int) (srcRect.top * dst.top),
                                        (int) (srcRect.right * dst.right), (int) (srcRect.bottom * dst.bottom));
                                Log.d(TAG, "saveLayout: canvas2 dst2: " + tmpRect);
                                dst = tmpRect;
                            }
                            // The drawable is stretched to the target's aspect ratio: when it is
                            // wider, the canvas is scaled horizontally about the target's centre;
                            // otherwise vertically. The translations recentre the clip after
                            // scaling.
                            if (drawableRatio > dstRatio) {
                                canvas.translate((float) (dst.width()) * 0.5f + dst.left, 0);
                                float clipWidth = canvas.getClipBounds().right - canvas.getClipBounds().left;
                                canvas.scale(drawableRatio / dstRatio, 1.0f);
                                Rect tmpRect = canvas.getClipBounds();
                                float newClipWidth = tmpRect.right - tmpRect.left;
                                float offsetXLeft = (clipWidth - newClipWidth) * 0.5f;
                                canvas.translate((float) (-tmpRect.width()) * 0.5f - dst.left - offsetXLeft, 0);
                            } else {
                                canvas.translate(0, (float) (dst.height()) * 0.5f);
                                float clipHeight = canvas.getClipBounds().bottom - canvas.getClipBounds().top;
                                canvas.scale(1.0f, dstRatio / drawableRatio);
                                Rect tmpRect = canvas.getClipBounds();
                                float newClipHeight = tmpRect.bottom - tmpRect.top;
                                float offsetYTop = (clipHeight - newClipHeight) * 0.5f;
                                canvas.translate(0, (float) (-tmpRect.height()) * 0.5f - offsetYTop);
                            }
                            drawable.setBounds(dst);
                            drawable.draw(canvas);
                            canvas.restore();
                            // The drawable is fully drawn, so the loop moves on to the next
                            // element.
                            continue;
                        case ASSETS:
                        default:
                            try {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 1;
                                // Names holding an external storage path or the package name are
                                // files; all others are read from the app's assets.
                                if (source.getAssetName().contains(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
                                        source.getAssetName().contains(context.getPackageName()))
                                    bitmap = BitmapFactory.decodeFile(source.getAssetName(), opts);
                                else {
                                    InputStream assetStream = context.getAssets().open(source.getAssetName());
                                    try {
                                        bitmap = BitmapFactory.decodeStream(assetStream, new Rect(), opts);
                                    } finally {
                                        assetStream.close();
                                    }
                                }

                                try {
                                    // A global crop, when set, is applied to the asset; if
                                    // cropping throws, the uncropped bitmap is used.
                                    if (cropRectF != null)
                                        bitmap = Bitmap.createBitmap(bitmap, (int)cropRectF.left, (int)cropRectF.top, (int)cropRectF.width(), (int)cropRectF.height());
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                if (bitmap != null) {
                                    Log.d(TAG, "saveLayout: graphics bitmap size " + bitmap.getWidth() + " " + bitmap.getHeight());
                                    int loffset = (int) coverMarginLeft;
                                    int roffset = (int) coverMarginRight;
                                    int toffset = (int) coverMarginTop;
                                    int boffset = (int) coverMarginBottom;
                                    // With preinstalled geometry the extra top margin reduces the
                                    // bottom margin by coverCanvasHeight times the fraction.
                                    if(!isUpdatedCoverInformation && coverExtraTopMargin > 0f)
                                        boffset -= (int) (coverCanvasHeight * coverExtraTopMargin);
                                    int canvasHeight = canvas.getHeight();
                                    int bitmapHeight = bitmap.getHeight() - toffset - boffset;
                                    int bitmapWidth = bitmap.getWidth() - loffset - roffset;
                                    Rect src = new Rect(loffset, toffset, loffset + bitmapWidth, bitmapHeight + toffset);
                                    // The asset without margins is drawn right-aligned at full
                                    // canvas height: a 5399x2819 asset with 180-pixel margins
                                    // gives a 5039x2459 source, which at canvas height 1000 is
                                    // about 2049 wide.
                                    Rect resized = new Rect(canvas.getWidth() - (int) (bitmapWidth * 1.0f * canvasHeight / bitmapHeight), 0,
                                            canvas.getWidth(), canvasHeight);
                                    canvas.drawBitmap(bitmap, src, resized, null);

                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
            Log.i(TAG, "saveLayout: photoElevation: " + photoElevation);
            // draw the cover photo again on top of the other elements
            if(photoElevation > 0) {
                for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                    if (element instanceof CoverLayoutEngine.Image) {
                        CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;
                        Log.i(TAG, "saveLayout: draw photo one more time! ");
                        RectF rectF = image.getRect();
                        Log.d(TAG, "saveLayout: image rect " + rectF.toString());

                        // adjust the photo rect of downloaded DALRIDEX/PRINTO covers
                        try {
                            // Same edge adjustment as the first pass.
                            if (!isUpdatedCoverInformation && ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) && isCoverInDownloadsList(coverLayout.getName()))) {
                                Log.i(TAG, "saveLayout: >> new rect");
                                float left = rectF.left - rectF.left * 0.05f;
                                float top = rectF.top - rectF.top * 0.23f;
                                float right = rectF.right + rectF.right * 0.01f;
                                float bottom = rectF.bottom + rectF.bottom * 0.01f;
                                rectF = new RectF(left, top, right, bottom);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Same target mapping as the first pass, so both copies of the photo line
                        // up.
                        if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                            Rect dst;
                            if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                                int dstCanvasHeight = canvas.getHeight();
                                int dstCanvasWidth = dstCanvasHeight * 2;
                                try {
                                    if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                        dstCanvasWidth = canvas.getWidth() * 2;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                        (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                                dst.offset(canvas.getWidth() - dstCanvasWidth, 0);
                            } else {
                                int dstCanvasHeight = canvas.getHeight() - shadowSize * 2;
                                int dstCanvasWidth = dstCanvasHeight * 2;
                                try {
                                    if (ixriTra.getIxriTraParameters().getCoverAspectRatio() != 1.0f)
                                        dstCanvasWidth = canvas.getWidth() * 2;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                dst = new Rect((int) (dstCanvasWidth * rectF.left), (int) (dstCanvasHeight * rectF.top),
                                        (int) (dstCanvasWidth * rectF.right), (int) (dstCanvasHeight * rectF.bottom));
                                dst.offset(canvas.getWidth() - dstCanvasWidth - shadowSize, shadowSize);
                            }
                            Log.d(TAG, "saveLayout: image dst " + dst.toString());
                            // The photo is decoded, filtered and cropped again exactly as in the
                            // first pass.
                            CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra, 0);
                            Bitmap bitmap = null;
                            if (ixriTra != null && ixriTra.getBookCoverPhoto(context, 0) != null) {
                                bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
                            }
                            if (bitmap != null) {
                                try {
                                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                                        // apply the cover page's colour filter
                                        String filterName = coverPage.getFilter();
                                        Log.d(TAG, "saveLayout: filterName: " + filterName);
                                        if (filterName != null) {
                                            Bitmap bitmap2 = null;
                                            if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                                                Log.d(TAG, "saveLayout: AUTO MvEffects: start");
                                                long start = System.currentTimeMillis();
                                                bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
                                                Log.d(TAG, "saveLayout: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                            } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                                                Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: start");
                                                long start = System.currentTimeMillis();
                                                bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
                                                Log.d(TAG, "saveLayout: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                            } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                                                Log.d(TAG, "saveLayout: SEPIA MvEffects: start");
                                                long start = System.currentTimeMillis();
                                                bitmap2 = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
                                                Log.d(TAG, "saveLayout: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                                            }

                                            if (bitmap2 != null) {
                                                Bitmap bm = bitmap2.copy(bitmap2.getConfig(), false);
                                                if (!bitmap2.isRecycled() && bitmap2 != bm) {
                                                    bitmap2.recycle();
                                                }
                                                bitmap = bm;
                                            }
                                        }
                                    } else if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                                        Bitmap bitmap3 = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
                                        if (bitmap3 != null) {
                                            Bitmap bm = bitmap3.copy(bitmap3.getConfig(), false);
                                            if (!bitmap3.isRecycled() && bitmap3 != bm) {
                                                bitmap3.recycle();
                                            }
                                            bitmap = bm;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
                                    RectF srcRect = pageX.getSourceRect();
                                    if (srcRect != null) {
                                        if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                                IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) &&
                                                getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
                                            // Same spine cut as the first pass.
                                            float fWidthRatio = coverSpine / (coverSpine + 2 * coverWidth);
                                            srcRect = new RectF(srcRect.left + srcRect.width() * fWidthRatio,
                                                    srcRect.top, srcRect.right, srcRect.bottom);
                                            Log.d(TAG, "saveLayout: sourceRect new " + srcRect);
                                        }
                                        RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect,
                                                bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), 1.0f * dst.width() / dst.height());
                                        canvas.save();
                                        // Same clip as the first pass for the default layout.
                                        if (coverLayout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT) {
                                            Rect clipRect = new Rect(width, 0, canvas.getWidth(), canvas.getHeight());
                                            canvas.clipRect(clipRect);
                                        }
                                        Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(),
                                                pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
                                        matrix.postTranslate(dst.left, dst.top);
                                        canvas.clipRect(dst);
                                        canvas.drawBitmap(bitmap, matrix, null);
                                        canvas.restore();

                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

	
	/**
	 * This fills the canvas with canvasColor, then draws the layout's elements in list order, so
	 * later elements paint over earlier ones. A null ixriTra draws nothing. The margin argument
	 * is only logged. Any Throwable ends the drawing and leaves the canvas partly drawn.
	 */
	public void saveLayoutForDownloadTemplate(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int margin, int canvasColor){
		if(ixriTra==null)return;

		try{
			Log.d(TAG, "saveLayoutForDownloadTemplate: ");

			Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2: "+canvas.getClipBounds());

			// The FRONT target rect from the engine; its left edge is where graphics start and how
			// far the wrapped photo crop is shifted.
			RectF targetRect = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);

			///For downloaded covers the spine is taken into account
			float layoutStart = targetRect.left;
			// Downloaded covers start graphics half a spine past the centre, using the spine and
			// canvas width this instance holds on entry; spine 96 and width 5399 give about
			// 0.5089.
			if(CoverControlBuilder.isUpdatedCoverInformation) {
				layoutStart = 0.5f + (coverSpine / (float) coverCanvasWidth)/2f;
			}

			// Same setting order as saveLayout: load, force the square default, then reload the
			// cover list.
			loadCoverLayoutSetting(context);
			CoverLayoutEngine.setLayoutSetting(getDefaultLayoutSetting(CoverLayoutEngine.BOOK_TYPE.SQUARE));

			CoverLayoutEngine.loadCoverList(context);
			coverLayout = getCoverLayout(context, ixriTra.getCoverTemplate());

			try {
				Log.d(TAG, "saveLayoutForDownloadTemplate: "+ixriTra.getCoverTemplate()+" "+coverLayout);
				Log.d(TAG, "saveLayoutForDownloadTemplate: cover: "+ixriTra.getBookCoverPhoto(context,0));
				Log.d(TAG, "saveLayoutForDownloadTemplate: title: "+ixriTra.getTitle()+" "+ixriTra.getSubtitle());
			}catch(Throwable e){
				e.printStackTrace();
			}

			if (coverLayout == null) {
				Log.i(TAG, "saveLayoutForDownloadTemplate: coverLayout is null!");
				coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
			} else {
				Log.i(TAG, "saveLayoutForDownloadTemplate: coverLayout.getName: " + coverLayout.getName());
			}

			try {
				if (CoverControlBuilder.isUpdatedCoverInformation) {

					coverMarginLeft = CoverControlBuilder.updatedCoverMarginLeft;
					coverMarginTop = CoverControlBuilder.updatedCoverMarginTop;
					coverMarginRight = CoverControlBuilder.updatedCoverMarginRight;
					coverMarginBottom = CoverControlBuilder.updatedCoverMarginBottom;
					coverSpine = CoverControlBuilder.updatedCoverSpine;
					coverWidth = CoverControlBuilder.updatedCoverWidth;

					coverCanvasWidth = CoverControlBuilder.updatedCoverCanvasWidth;
					coverCanvasHeight = CoverControlBuilder.updatedCoverCanvasHeight;

					Log.i(TAG, "saveLayoutForDownloadTemplate: downloaded cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
				} else {
					Log.i(TAG, "saveLayoutForDownloadTemplate: preinstalled cover, coverMarginLeft: " + coverMarginLeft + ", coverCanvasWidth: " + coverCanvasWidth);
				}
			}catch(Throwable e){
				e.printStackTrace();
			}

			String[] title = new String[]{ixriTra.getTitle(),ixriTra.getSubtitle()};

			// The caller's colour replaces the layout background used by saveLayout.
			canvas.drawColor(canvasColor);

			int index = 0;

			for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {

				if(element instanceof CoverLayoutEngine.Image){

					RectF rectF = ((CoverLayoutEngine.Image) element).getRect();
					Log.d(TAG, "saveLayoutForDownloadTemplate: image rect "+rectF.toString());

					Bitmap bitmap = null;
					if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null){

						// The spread is the canvas height times coverSpreadRatio wide,
						// right-aligned: height 1000 with 0.992 gives 992, so (0.5, 0, 1, 1) maps
						// to (496, 0, 992, 1000) before the offset.
						int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
						Rect dst = new Rect((int) (rectF.left * canvas2Width), (int) (rectF.top * canvas.getHeight()), (int) (rectF.right * canvas2Width), (int) (rectF.bottom * canvas.getHeight()));

						dst.offset(canvas.getWidth()-canvas2Width,0);
						Log.d(TAG, "saveLayoutForDownloadTemplate: image dst "+dst.toString());

						CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra,0);

						if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null) {
							bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
						}

						if(bitmap!=null) {

							try {
								// DALRIDEX and PRINTO apply the cover page's named filter; other
								// layout types apply AutoCorrect only when the engine's filter is
								// AUTO.
								if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
										|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

									String filterName = coverPage.getFilter();
									Log.d(TAG, "saveLayoutForDownloadTemplate: filterName: " + filterName);

									if (filterName != null) {

										Bitmap tempBitmap = null;
										if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
											Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: start");
											long timeStart = System.currentTimeMillis();
											tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
											Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
										} else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
											Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: start");
											long timeStart = System.currentTimeMillis();
											tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
											Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
										} else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
											Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: start");
											long timeStart = System.currentTimeMillis();
											tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
											Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
										}

										// The filter's output is replaced by an immutable copy and
										// recycled unless the copy is the same object.
										if (tempBitmap != null) {
											Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
											if (!tempBitmap.isRecycled()) {
												if (tempBitmap != bitmap2) {
													tempBitmap.recycle();
												}
											}
											bitmap = bitmap2;
										}
									}
								} else {
									if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
										Bitmap tempBitmap = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
										if (tempBitmap != null) {
											Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
											if (!tempBitmap.isRecycled()) {
												if (tempBitmap != bitmap2) {
													tempBitmap.recycle();
												}
											}
											bitmap = bitmap2;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {

								JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
								RectF srcRect = pageX.getSourceRect();

								if (srcRect != null) {

									//update srcRect based on templateLayout for ArtWrap
									if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
											|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
										// The wrapped crop is shifted by the FRONT target's left
										// edge: a full crop 0..1 with target left 0.5 becomes
										// 0.5..1.
										if (CoverControlBuilder.getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
											//shift the source start by the FRONT target start
											srcRect = new RectF(srcRect.left + srcRect.width() * targetRect.left, srcRect.top, srcRect.right, srcRect.bottom);
											Log.d(TAG, "saveLayoutForDownloadTemplate: sourceRect new " + srcRect);
										}
									}

									//cropRectF is only used for Graphics
									RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), dst.width() * 1.0f / (float) dst.height());
									canvas.save();

									Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
									matrix.postTranslate(dst.left, dst.top);

									// Clipping keeps the photo inside its rect whatever the matrix
									// maps it to.
									canvas.clipRect(dst);
									canvas.drawBitmap(bitmap, matrix, null);
									canvas.restore();
									if (!bitmap.isRecycled()) {
										bitmap.recycle();
									}
								}

							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}

				}

				if (element instanceof  CoverLayoutEngine.Color) {
					CoverLayoutEngine.Color colorElement = (CoverLayoutEngine.Color) element;

					// Colour rects use the same right-aligned spread mapping as photos.
					if (colorElement.getTarget() == CoverLayoutEngine.Color.Type.COVER) {
						RectF rectF = colorElement.getRect();
						int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
						RectF canvas2Rect = new RectF(rectF.left * canvas2Width, rectF.top * canvas.getHeight(), rectF.right * canvas2Width, rectF.bottom * canvas.getHeight());

						canvas2Rect.offset(canvas.getWidth()-canvas2Width,0);
						Log.d(TAG, "saveLayoutForDownloadTemplate: color " + canvas2Rect.toString());
						Log.d(TAG, "saveLayoutForDownloadTemplate: color " + colorElement.getColor());

						Paint paint = new Paint();
						paint.setColor(colorElement.getColor());
						canvas.drawRect(canvas2Rect, paint);
					}
				}

				if (element instanceof CoverLayoutEngine.Text) {

					CoverLayoutEngine.Text element1 = (CoverLayoutEngine.Text) element;
					RectF rectF = element1.getRect();
					Log.d(TAG, "saveLayoutForDownloadTemplate: text "+rectF.toString());
					// The baseline is 70% of the box height below the box top.
					float offset = rectF.height() * canvas.getHeight() * 0.7f;

					int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
					RectF rectF2 = new RectF(rectF.left * canvas2Width, rectF.top * canvas.getHeight(), rectF.right * canvas2Width, rectF.bottom * canvas.getHeight());

					rectF2.offset(canvas.getWidth()-canvas2Width,0);
					Log.d(TAG, "saveLayoutForDownloadTemplate: text dst "+rectF2.toString());

					TextPaint paint = new TextPaint();
					paint.setAntiAlias(true);
					paint.setColor(element1.getColor());

					Paint.Align align = Paint.Align.CENTER;
					float x = rectF2.left + rectF2.width() / 2f;
					// Alignment defaults to CENTER; only LEFT and RIGHT change the anchor.
					switch (element1.getAlignment()){
						case LEFT:
							align = Paint.Align.LEFT;
							x = rectF2.left;
							break;
						case RIGHT:
							align = Paint.Align.RIGHT;
							x = rectF2.left + rectF2.width();
							break;
					}
					paint.setTextAlign(align);
					paint.setTextSize(element1.getFontSize() * rectF2.height());

					try {
						boolean isFont = false;

						// The element's own typeface is not used here: DALRIDEX and PRINTO take
						// the book's typeface; without one, book fonts by text type apply, each
						// falling back to "cover_font".
						if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
								|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

							Typeface typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra);

							if (typeface != null) {
								isFont = true;
								Log.i(TAG, "saveLayoutForDownloadTemplate: set typeface from ixritra ");

								paint.setTypeface(typeface);
							}
						}

						//the book fonts are used only when the ixritra gives no typeface
						if (!isFont) {

							try {
								if (element1.getTextType() == CoverLayoutEngine.Text.Type.TITLE) {
									Typeface typeface = IxriTraUiEngine.getInstance().getBookFontsMap().get("title1");
									if(typeface==null) {
										typeface = IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
									}

									if(typeface!=null) {
										paint.setTypeface(typeface);
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
							}

							try {
								if (element1.getTextType() == CoverLayoutEngine.Text.Type.SUBTITLE) {
									Typeface typeface = IxriTraUiEngine.getInstance().getBookFontsMap().get("subtitle1");
									if(typeface==null) {
										typeface = IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
									}

									if(typeface!=null) {
										paint.setTypeface(typeface);
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
							}

							try {
								if (element1.getTextType() == CoverLayoutEngine.Text.Type.SPINE) {
									Typeface typeface = IxriTraUiEngine.getInstance().getBookFontsMap().get("spine1");
									if(typeface==null) {
										typeface = IxriTraUiEngine.getInstance().getBookFontsMap().get("cover_font");
									}

									if(typeface!=null) {
										paint.setTypeface(typeface);
									}
								}
							}catch(Throwable e){
								e.printStackTrace();
							}
						}


					}catch (Throwable e){
						e.printStackTrace();
					}

					Log.d(TAG, "saveLayoutForDownloadTemplate: text color "+element1.getColor());
					Log.d(TAG, "saveLayoutForDownloadTemplate: text font size "+element1.getFontSize());

					// Only the first two Text elements get the title and subtitle; the counter
					// still advances for every Text element.
					if(index<2) {
						Log.d(TAG, "saveLayoutForDownloadTemplate: text: " + title[index]);
						// Preinstalled covers add 2% of the canvas height to the baseline;
						// downloaded covers use the plain baseline.
						if(!(CoverControlBuilder.isUpdatedCoverInformation)) {
							canvas.drawText(title[index], x, rectF2.top + offset + canvas.getHeight() * 0.02f, paint);
						}else {

							try {
								// Text rotated by 90 or 270 degrees is drawn with the canvas
								// rotated about the box centre; a failure falls back to unrotated
								// text.
								if(element1.getRotation() == 90 || element1.getRotation() == 270) {

									String text = title[index];
									float textWidth = paint.measureText(text);
									float textStartX = x;

									float centerX = rectF2.left + (rectF2.right - rectF2.left)/2;
									float centerY = rectF2.top + (rectF2.bottom - rectF2.top)/2;

									Log.i(TAG, "saveLayoutForDownloadTemplate: canvas2 size: " + canvas.getWidth() + "x" + canvas.getHeight() + ", textStartX: "+textStartX+", rect: "+rectF2+", textWidth: "+textWidth+", centerX: "+centerX+", centerY: "+centerY);

									canvas.save();
									canvas.rotate(element1.getRotation(), centerX, centerY);

									canvas.drawText(text, textStartX, rectF2.top + offset, paint);
									canvas.restore();
								}else{
									canvas.drawText(title[index], x, rectF2.top + offset, paint);
								}
							}catch (Throwable e){
								e.printStackTrace();
								canvas.drawText(title[index], x, rectF2.top + offset, paint);
							}
						}
					}

					index++;

				}

				if (element instanceof CoverLayoutEngine.Graphics) {

					//Logo, icon, spine and page background graphics are skipped
					if(((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.LOGO
							|| ((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.ICON
							|| ((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.SPINE
							|| ((CoverLayoutEngine.Graphics)element).getGraphicType() == CoverLayoutEngine.Element.Type.PAGE_BG
							){
						Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: skip: "+((CoverLayoutEngine.Graphics)element).getGraphicType());
						continue;
					}

					RectF rectF = ((CoverLayoutEngine.Graphics) element).getRect();

					Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: rect: "+rectF.toString()+", layoutStart: "+layoutStart);

					// Only the left edge is shifted by layoutStart: rect left 0.5 with layoutStart
					// about 0.5089 on a 1000-pixel canvas gives about -8.
					Rect dst = new Rect((int) ((rectF.left - layoutStart) * canvas.getWidth()), (int) (rectF.top * canvas.getHeight()), (int) (rectF.right * canvas.getWidth()), (int) (rectF.bottom * canvas.getHeight()));

					Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: dst: "+dst.toString());

					CoverLayoutEngine.AssetsSource assetsSource = ((CoverLayoutEngine.AssetsSource) (((CoverLayoutEngine.Graphics) element).getSource()));

					Log.d(TAG, "saveLayoutForDownloadTemplate: Graphics: assetsSource.getAssetName(): "+assetsSource.getAssetName());

					Bitmap bitmap = null;

					CoverLayoutEngine.AssetsSource.Type type = assetsSource.getType();
					switch (type) {

						case DRAWABLE:

							Drawable d = context.getResources().getDrawable(assetsSource.getDrawableID());

							int drawableWidth = d.getIntrinsicWidth();
							int drawableHeight = d.getIntrinsicHeight();
							Log.d(TAG, "saveLayoutForDownloadTemplate: drawable size " + drawableWidth + " " + drawableHeight);

							float dstRatio = (float) dst.width() / dst.height();
							float textureRatio = (float) drawableWidth / drawableHeight;

							canvas.save();
							canvas.clipRect(dst);

							Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2 clipRect: "+canvas.getClipBounds());

							RectF srcRectF = ((CoverLayoutEngine.Graphics) element).getSourceRect();

							if(srcRectF!=null){

								Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2 srcRect: "+srcRectF);

								// A stored source rect scales each target edge by its fraction, as
								// in saveLayout.
								dst = new Rect((int)(srcRectF.left * dst.left),(int) (srcRectF.top * dst.top),(int) (srcRectF.right * dst.right),(int) (srcRectF.bottom * dst.bottom));

								Log.d(TAG, "saveLayoutForDownloadTemplate: canvas2 dst2: "+dst);
							}

							// Same aspect stretch about the target centre as in saveLayout.
							if (textureRatio > dstRatio) {
								//drawable is wider than dst, stretch horizontally around the dst center
								canvas.translate(0.5f * dst.width() + dst.left, 0f);

								float ancWidth = canvas.getClipBounds().right - canvas.getClipBounds().left;

								canvas.scale(textureRatio / dstRatio, 1f);

								float postAncWidth = canvas.getClipBounds().right - canvas.getClipBounds().left;

								float offsetX = 0.5f * (ancWidth - postAncWidth);

								canvas.translate(-(0.5f * (canvas.getClipBounds().width())) - dst.left - offsetX, 0f);
							} else {
								//otherwise stretch vertically
								canvas.translate(0f, 0.5f * dst.height());

								float ancHeight = canvas.getClipBounds().bottom - canvas.getClipBounds().top;

								canvas.scale(1f, dstRatio / textureRatio);

								float postAncHeight = canvas.getClipBounds().bottom - canvas.getClipBounds().top;

								float offsetY = 0.5f * (ancHeight - postAncHeight);

								canvas.translate(0f, -(0.5f * canvas.getClipBounds().height()) - offsetY);
							}

							d.setBounds(dst);
							d.draw(canvas);

							canvas.restore();

							break;

						default:

							try {

								/// bmpFactoryOptions and bitmap created is used for loading
								/// overlay asset bitmap from bitmap resource
								BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
								bmpFactoryOptions.inSampleSize = 1;

								Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: BITMAP");

								if (assetsSource.getAssetName().contains(
										Environment.getExternalStorageDirectory().getAbsolutePath()) ||
										assetsSource.getAssetName().contains(
												context.getPackageName())) {

									bitmap = BitmapFactory.decodeFile(assetsSource.getAssetName(), bmpFactoryOptions);
								} else {
									// Asset streams are closed in finally even if decoding throws;
									// a failure leaves the switch and skips this graphic.
									InputStream assetStream = context.getAssets().open(assetsSource.getAssetName());
									try {
										bitmap = BitmapFactory.decodeStream(assetStream, new Rect(), bmpFactoryOptions);
									} finally {
										assetStream.close();
									}
								}
							}catch (Exception e){
								Log.e("Error",e.getMessage());
								e.printStackTrace();
								break;
							}

							try {
								// The global crop applies to every asset graphic; a failed crop
								// keeps the uncropped bitmap.
								if (cropRectF != null) {
									bitmap = Bitmap.createBitmap(bitmap, (int) cropRectF.left,
											(int) cropRectF.top,
											(int) cropRectF.width(),
											(int) cropRectF.height());
									Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: cropRectF: "+cropRectF.toString());
								}
							}catch(Throwable e){
								e.printStackTrace();
							}

							if(bitmap!=null){

								Log.i(TAG, "saveLayoutForDownloadTemplte: Graphics: bitmap.getWidth(): " + bitmap.getWidth() + ", bitmap.getHeight(): " + bitmap.getHeight());
								Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: coverMarginLeft: " + coverMarginLeft + ", coverMarginTop: " + coverMarginTop + ", coverMarginRight: " + coverMarginRight + ", coverMarginBottom: " + coverMarginBottom+", margin: "+margin);

								try {
									float coverRatio = ixriTra.getIxriTraParameters().getCoverAspectRatio();

									// Pixels per layout unit, as in the on-screen frame code: a
									// 1200-pixel asset with a rect from -0.1 to 1.1 gives 1000.
									float imageWidthRatio = (bitmap.getWidth() / ((-rectF.left + 1) + (rectF.right - 1)));
									float imageHeightRatio = (bitmap.getHeight() / ((-rectF.top + 1) + (rectF.bottom - 1)));

									//scale the margins of the template rect to the bitmap's pixel size
									int coverMarginTopImgRatio = (int) (Math.abs(rectF.top) * imageHeightRatio);
									int coverMarginRightImgRatio = (int) ((rectF.right - 1.0) * imageWidthRatio);
									int coverMarginBottomImgRatio = (int) ((rectF.bottom - 1.0) * imageHeightRatio);

									int destHeight = canvas.getHeight();

									// The cover's pixel height is the bitmap height minus the
									// overhangs; its width is that height times the cover aspect:
									// 1200 - 200 = 1000 high and 1000 wide at aspect 1.
									int coverHeightImgRatio = bitmap.getHeight() - coverMarginTopImgRatio - coverMarginBottomImgRatio;
									int coverWidthImgRatio = (int) (coverHeightImgRatio * coverRatio);

									// The cover's left edge sits one cover width before the right
									// overhang: 1200 - 100 - 1000 = 100.
									int coverMarginLeftImgRatio = bitmap.getWidth() - coverMarginRightImgRatio - coverWidthImgRatio;
									// Destination width keeps the cover's aspect at full canvas
									// height: a 1000x1000 cover on an 800-pixel-high canvas is
									// drawn 800 wide at the right edge.
									int coverCanvasWidthImgRatio = (int) (coverWidthImgRatio * 1.0f * destHeight / (float) coverHeightImgRatio);
									
									Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: coverHeight: " + coverHeightImgRatio + ", coverWidth: " + coverWidthImgRatio + ", coverCanvasWidth: " + coverCanvasWidthImgRatio + ", coverCanvasHeight: " + destHeight);
									Log.i(TAG, "saveLayoutForDownloadTemplate: Graphics: marginLeft: " + coverMarginLeftImgRatio + ", marginTop: " + coverMarginTopImgRatio + ", marginRight: " + coverMarginRightImgRatio + ", marginBottom: " + coverMarginBottomImgRatio + ", canvas2.getWidth(): " + canvas.getWidth());
									Log.i(TAG, "saveLayoutForDownloadTemplate: SRC: (" + coverMarginLeftImgRatio + ", " + coverMarginTopImgRatio + ", " + (coverMarginLeftImgRatio + coverWidthImgRatio) + ", " + (coverMarginTopImgRatio + coverHeightImgRatio) + ")");
									Log.i(TAG, "saveLayoutForDownloadTemplate: DST: (" + (canvas.getWidth() - coverCanvasWidthImgRatio) + ", 0, " + canvas.getWidth() + ", " + destHeight + ")");

									try {
										Rect canvasCoverRect;
										Rect srcCoverRect;
										// In RTL the cover part is cut out, mirrored horizontally
										// about its centre and drawn whole into the same
										// destination.
										if(isRTL(context)) {
											//If RTL, flip the image!
											bitmap = Bitmap.createBitmap(bitmap, coverMarginLeftImgRatio, coverMarginTopImgRatio, coverWidthImgRatio, coverHeightImgRatio);

											Matrix matrix = new Matrix();
											matrix.postScale(-1, 1, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
											bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

											srcCoverRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
											canvasCoverRect = new Rect(canvas.getWidth() - coverCanvasWidthImgRatio, 0, canvas.getWidth(), destHeight);
										}else{
											srcCoverRect = new Rect(coverMarginLeftImgRatio, coverMarginTopImgRatio, coverMarginLeftImgRatio + coverWidthImgRatio, coverMarginTopImgRatio + coverHeightImgRatio);
											canvasCoverRect = new Rect(canvas.getWidth() - coverCanvasWidthImgRatio, 0, canvas.getWidth(), destHeight);
										}
										canvas.drawBitmap(bitmap, srcCoverRect, canvasCoverRect, null);

										if(!bitmap.isRecycled()){
											bitmap.recycle();
										}

									} catch (Exception e) {
										Log.e("Error", e.getMessage());
										e.printStackTrace();
									}
								} catch (Exception e) {
									Log.e("Error", e.getMessage());
									e.printStackTrace();
								}

							}
							break;
					}

				}
			}

			Log.i(TAG, "saveLayoutForDownloadTemplate: photoElevation: "+photoElevation);

			// Second photo pass, as in saveLayout, so the photo lies over the graphics.
			if(photoElevation>0){

				for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {

					if(element instanceof CoverLayoutEngine.Image){
						Log.i(TAG, "saveLayoutForDownloadTemplate: draw photo one more time! ");
						RectF rectF = ((CoverLayoutEngine.Image) element).getRect();
						Log.d(TAG, "saveLayoutForDownloadTemplate: image rect "+rectF.toString());

						Bitmap bitmap = null;
						if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null){

							int canvas2Width = (int) (canvas.getHeight() * coverSpreadRatio);
							Rect dst = new Rect((int) (rectF.left * canvas2Width), (int) (rectF.top * canvas.getHeight()), (int) (rectF.right * canvas2Width), (int) (rectF.bottom * canvas.getHeight()));

							dst.offset(canvas.getWidth()-canvas2Width,0);
							Log.d(TAG, "saveLayoutForDownloadTemplate: image dst "+dst.toString());

							// Cover page 0 again supplies the crop, filter, rotation and flip.
							CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra,0);

							if(ixriTra!=null && ixriTra.getBookCoverPhoto(context,0)!=null) {
								bitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context, 0), Math.max(dst.width(), dst.height()));
							}

							if(bitmap!=null) {

								try {
									if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
											|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

										String filterName = coverPage.getFilter();
										Log.d(TAG, "saveLayoutForDownloadTemplate: filterName: " + filterName);

										if (filterName != null) {

											Bitmap tempBitmap = null;
											if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
												Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: start");
												long timeStart = System.currentTimeMillis();
												tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.AUTOFIX);
												Log.d(TAG, "saveLayoutForDownloadTemplate: AUTO MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
											} else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
												Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: start");
												long timeStart = System.currentTimeMillis();
												tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.GRAYSCALE);
												Log.d(TAG, "saveLayoutForDownloadTemplate: GRAYSCALE MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
											} else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
												Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: start");
												long timeStart = System.currentTimeMillis();
												tempBitmap = MvEffects.applyFilter(bitmap, MvEffects.Type.SEPIA);
												Log.d(TAG, "saveLayoutForDownloadTemplate: SEPIA MvEffects: timeTaken: " + (System.currentTimeMillis() - timeStart) + " ms");
											}

											if (tempBitmap != null) {
												Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
												if (!tempBitmap.isRecycled()) {
													if (tempBitmap != bitmap2) {
														tempBitmap.recycle();
													}
												}
												bitmap = bitmap2;
											}
										}
									} else {
										if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
											Bitmap tempBitmap = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
											if (tempBitmap != null) {
												Bitmap bitmap2 = tempBitmap.copy(tempBitmap.getConfig(), false);
												if (!tempBitmap.isRecycled()) {
													if (tempBitmap != bitmap2) {
														tempBitmap.recycle();
													}
												}
												bitmap = bitmap2;
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {

									JsonEngine.PageX pageX = new JsonEngine.PageX(coverPage);
									RectF srcRect = pageX.getSourceRect();

									if (srcRect != null) {

										//update srcRect based on templateLayout for ArtWrap
										if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX
												|| IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {

											// In this pass the wrapped crop is shifted by spine /
											// (2 * cover width + spine), e.g. 96 / 508, not by the
											// FRONT target's left edge.
											if (CoverControlBuilder.getCoverType(context, ixriTra.getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
												float coverSpineRatio = coverSpine /(coverWidth * 2.0f + coverSpine);
												srcRect = new RectF(srcRect.left + srcRect.width() * coverSpineRatio, srcRect.top, srcRect.right, srcRect.bottom);
												Log.d(TAG, "saveLayoutForDownloadTemplate: sourceRect new " + srcRect);
											}
										}

										//cropRectF is only used for Graphics
										RectF sourceRect = IxriTraUiEngine.prepareSourceRect(srcRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), dst.width() * 1.0f / (float) dst.height());
										canvas.save();

										Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(), pageX.getUserRotation(), pageX.getFlip(), dst.width(), dst.height());
										matrix.postTranslate(dst.left, dst.top);

										canvas.clipRect(dst);
										canvas.drawBitmap(bitmap, matrix, null);
										canvas.restore();
										if (!bitmap.isRecycled()) {
											bitmap.recycle();
										}
									}

								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

			}

		}catch(Throwable e){
			e.printStackTrace();
		}
	}



    /**
     * Draws the whole spread of the cover onto canvas, with marginSize kept free around
     * non-default layouts and left as the clip start for the default layout's photo. ixriTra is
     * used without a null check, so it must not be null.
     */
    public void saveLayoutSpread(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Canvas canvas, int left, int spreadHeight, int marginSize, int bleedSize) {
       Log.d(TAG, "saveLayoutSpread: left: "+left+" height: "+spreadHeight);
        Log.d(TAG, "saveLayoutSpread: canvas2: "+canvas.getClipBounds());
        Log.d(TAG, "saveLayoutSpread: margin: "+ marginSize +" bleed: "+bleedSize);

        // Same setting order as the other save methods: load, force the square default, then
        // reload the cover list.
        loadCoverLayoutSetting(context);
        CoverLayoutEngine.setLayoutSetting(getDefaultLayoutSetting(CoverLayoutEngine.BOOK_TYPE.SQUARE));
        CoverLayoutEngine.loadCoverList(context);

        coverLayout = getCoverLayout(context, ixriTra.getCoverTemplate());
        Log.d(TAG, "saveLayoutSpread: "+ixriTra.getCoverTemplate()+" "+coverLayout);
        Log.d(TAG,"saveLayoutSpread: cover: "+ixriTra.getBookCoverPhoto(context,0));
        Log.d(TAG, "saveLayoutSpread: title: " + ixriTra.getTitle() + " " + ixriTra.getSubtitle());
        if(coverLayout==null){
            //set default cover layout
            coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        }
        String[] text = new String[]{ixriTra.getTitle(), ixriTra.getSubtitle()};
        Log.d(TAG, "saveLayoutSpread: cover name: "+coverLayout.getName());
        // The built-in default, or any layout named "Default", gets black; other layouts get the
        // layout type's background colour.
        if(coverLayout!=CoverLayoutEngine.COVER_LAYOUT_DEFAULT && !coverLayout.getName().equals("Default"))
            canvas.drawColor(backgroundColor);
        else{
            canvas.drawColor(Color.BLACK);
        }

        int textIndex = 0;
        for(CoverLayoutEngine.Element element : coverLayout.getElementList()){
            //find photo
            if(element instanceof CoverLayoutEngine.Image){
                CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;
                RectF rect = image.getRect();
                Log.d(TAG, "saveLayoutSpread: image rect "+rect.toString());

                // Without a front photo the Image element is skipped.
                if(ixriTra.getBookCoverPhoto(context,0)==null) continue;

                Rect dstPos;
                // Default layout: a spread twice the canvas height wide, right-aligned; other
                // layouts: the canvas inset by marginSize on every side.
                if(coverLayout==CoverLayoutEngine.COVER_LAYOUT_DEFAULT){
                    int width = canvas.getHeight()*2;
                    dstPos =  new Rect((int)(rect.left*width), (int)(rect.top*canvas.getHeight()), (int)((rect.right)*width), (int)((rect.bottom)*canvas.getHeight()));
                    dstPos.offset(canvas.getWidth()-width,0);
                    Log.d(TAG, "saveLayoutSpread: image dst "+dstPos.toString());
                }else {
                    int width = (canvas.getHeight() - marginSize * 2) * 2;
                    int height = canvas.getHeight()-marginSize*2;
                    dstPos = new Rect((int) (rect.left * width), (int) (rect.top * height), (int) ((rect.right) * width), (int) ((rect.bottom) * height));
                    dstPos.offset(canvas.getWidth()-marginSize-width,marginSize);
                    Log.d(TAG, "saveLayoutSpread: image dst "+dstPos.toString());
                }


                Bitmap photoBitmap = MediaUtils.decodeImageFile(context, ixriTra.getBookCoverPhoto(context,0), Math.max(dstPos.width(),dstPos.height()));
                if(photoBitmap==null) continue;
                Log.d(TAG, "saveLayoutSpread: image bitmap size " + photoBitmap.getWidth() + " " + photoBitmap.getHeight());

                // 仅在auto correct情况下才需要考虑自动美化设置
                try{
                    if (IxriTraUiEngine.getInstance().getFilter(context, null) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                        Bitmap bmb = AutoCorrect.process(photoBitmap, AutoCorrect.Method.Default, true, true);
                        if (bmb != null) {
                            photoBitmap = bmb.copy(bmb.getConfig(), false);
                            if (!bmb.isRecycled() && bmb != photoBitmap) {
                                bmb.recycle();
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                Log.d(TAG, "saveLayoutSpread: image get sourceRect: "+image.getSourceRect());

                // The crop comes from the Image element's own source rect, with no rotation,
                // fitted to the target's aspect.
                RectF sourceRect = IxriTraUiEngine.prepareSourceRect(image.getSourceRect(), photoBitmap.getWidth(), photoBitmap.getHeight(),0.0f, 1.0f * dstPos.width() / dstPos.height());

                // Each edge starts at the bitmap's width or height and is multiplied by its
                // fraction: a 2000x1000 bitmap with crop (0.25, 0, 0.75, 1) gives (500, 0, 1500,
                // 1000).
                Rect srcCropRect = new Rect(photoBitmap.getWidth(), photoBitmap.getHeight(), photoBitmap.getWidth(), photoBitmap.getHeight());
                srcCropRect.left *= sourceRect.left;
                srcCropRect.top *= sourceRect.top;
                srcCropRect.right *= sourceRect.right;
                srcCropRect.bottom *= sourceRect.bottom;
                canvas.save();
                // The default layout's photo is clipped to start at x = left.
                if(coverLayout==CoverLayoutEngine.COVER_LAYOUT_DEFAULT)
                    canvas.clipRect(new Rect(left, 0, canvas.getWidth(), canvas.getHeight()));
                canvas.drawBitmap(photoBitmap, srcCropRect, dstPos, null);
                canvas.restore();
                if (!photoBitmap.isRecycled())
                    photoBitmap.recycle();
            }
            if(element instanceof CoverLayoutEngine.Color){
                CoverLayoutEngine.Color color = (CoverLayoutEngine.Color) element;
                if(color.getTarget()== CoverLayoutEngine.Color.Type.COVER){
                    RectF r = color.getRect();
                    RectF dstPos;
                    // For the default layout a colour spans the full canvas width and the inset
                    // height.
                    if(coverLayout==CoverLayoutEngine.COVER_LAYOUT_DEFAULT){
                        int height = canvas.getHeight()-marginSize*2;
                        dstPos = new RectF((int) (r.left * canvas.getWidth()), (int) (r.top * height), (int) ((r.right) * canvas.getWidth()), (int) ((r.bottom) * height));
                        dstPos.offset(0,marginSize);
                    }else {
                        int height = canvas.getHeight()-marginSize*2;
                        int width = (canvas.getHeight()-marginSize*2)*2;
                        dstPos = new RectF((int) (r.left * width), (int) (r.top * height), (int) ((r.right) * width), (int) ((r.bottom) * height));
                        dstPos.offset(canvas.getWidth()-marginSize-width,marginSize);
                    }
                    Log.d(TAG, "saveLayoutSpread: color "+dstPos.toString());
                    Log.d(TAG, "saveLayoutSpread: color "+color.getColor());
                    Paint paint = new Paint();
                    paint.setColor(color.getColor());
                    canvas.drawRect(dstPos,paint);
                }
            }
            if(element instanceof CoverLayoutEngine.Text){
                CoverLayoutEngine.Text t = (CoverLayoutEngine.Text) element;
                RectF rect = t.getRect();
                Log.d(TAG, "saveLayoutSpread: text "+rect.toString());
                int height = canvas.getHeight()-marginSize*2;
                int width = height*2;
                RectF dstPos = new RectF((int) (rect.left * width), (int) (rect.top * height), (int) ((rect.right) * width), (int) ((rect.bottom) * height));
                dstPos.offset(canvas.getWidth()-marginSize-width,marginSize);
                // Ratio of the cover canvas height to the output height: 2819 * 0.85 / 1000 is
                // about 2.40, so a 50-pixel box gives a baseline about 102 pixels below its top.
                float canvasOffset = coverCanvasHeight*0.85f/canvas.getHeight();
                Log.d(TAG, "saveLayoutSpread: canvasOffset: "+canvasOffset);
                // baseline at 85% of the text box height, scaled by the canvas ratio
                float textHeight = dstPos.height() * 0.85f *canvasOffset;
                Log.d(TAG, "saveLayoutSpread: text dst "+dstPos.toString());
                Log.d(TAG, "saveLayoutSpread: textHeight "+textHeight);
                TextPaint paint = new TextPaint();
                paint.setAntiAlias(true);
                paint.setColor(t.getColor());
                Paint.Align align = Paint.Align.CENTER;
                float baseX = dstPos.left+dstPos.width()/2.0f;
                // Any alignment other than LEFT or RIGHT keeps CENTER.
                switch(t.getAlignment()){
                    default: {
                        break;
                    }
                    case LEFT: {
                        align = Paint.Align.LEFT;
                        baseX = dstPos.left;
                        break;
                    }
                    case RIGHT: {
                        align = Paint.Align.RIGHT;
                        baseX = dstPos.left+dstPos.width();
                        break;
                    }
                }
                paint.setTextAlign(align);
                paint.setTextSize(t.getFontSize()*(dstPos.height()));
                if (t.getTypeface(context) != null) {
                    try{paint.setTypeface(t.getTypeface(context));}catch (Exception e){e.printStackTrace();}
                }
                Log.d(TAG, "saveLayoutSpread: text color "+t.getColor());
                Log.d(TAG, "saveLayoutSpread: text font size "+t.getFontSize());

                // Only the first two Text elements draw the title and subtitle.
                if(textIndex<2) {
                    Log.d(TAG, "saveLayoutSpread: text: "+text[textIndex]);
                    canvas.drawText(text[textIndex], baseX, dstPos.top + textHeight, paint);
                }
                textIndex++;
            }
            if(element instanceof CoverLayoutEngine.Graphics){
                CoverLayoutEngine.Graphics g = (CoverLayoutEngine.Graphics) element;
                // Icons, spine and page background graphics are skipped here; logos are kept.
                if(g.getGraphicType()== CoverLayoutEngine.Element.Type.ICON || g.getGraphicType()== CoverLayoutEngine.Element.Type.SPINE || g.getGraphicType()== CoverLayoutEngine.Element.Type.PAGE_BG) continue;
                RectF r = new RectF(0.0f,0.0f,1.0f,1.0f);
                RectF srcR = g.getSourceRect();
                Rect dstPos = new Rect((int) (r.left * canvas.getWidth()), (int) (r.top * canvas.getHeight()), (int) ((r.right) * canvas.getWidth()), (int) ((r.bottom) * canvas.getHeight()));

                // Logos are placed by their rect from the left inset; every other graphic targets
                // the whole canvas.
                if(g.getGraphicType()== CoverLayoutEngine.Element.Type.LOGO){
                    r = g.getRect();
                    int width = (canvas.getHeight()-marginSize*2)*2;
                    int height = canvas.getHeight()-marginSize*2;
                    dstPos = new Rect((int) (r.left * width), (int) (r.top * height), (int) ((r.right) * width), (int) ((r.bottom) * height));
                    dstPos.offset(marginSize,marginSize);

                    Log.d(TAG, "saveLayoutSpread: graphics logo rect: "+r.toString());
                }

                Log.d(TAG, "saveLayoutSpread: graphics " + r.toString());
                Log.d(TAG, "saveLayoutSpread: graphics dst " + dstPos.toString());
                CoverLayoutEngine.AssetsSource source = (CoverLayoutEngine.AssetsSource) g.getSource();
                Log.d(TAG, "saveLayoutSpread: graphics source " + source.getAssetName());
                CoverLayoutEngine.AssetsSource.Type type = source.getType();
                switch(type){
                    case DRAWABLE: {
                        Drawable drawable = context.getResources().getDrawable(source.getDrawableID());
                        int w = drawable.getIntrinsicWidth();
                        int h = drawable.getIntrinsicHeight();
                        Log.d(TAG, "saveLayoutSpread: graphics drawable size " + w + " " + h);

                        float rAspect = 1.0f * dstPos.width() / dstPos.height();
                        float gAspect = 1.0f * w / h;

                        canvas.save();
                        canvas.clipRect(dstPos);
                        Log.d(TAG, "saveLayoutSpread: graphics clipRect: "+canvas.getClipBounds());
                        if(srcR!=null) {
                            Log.d(TAG, "saveLayoutSpread: graphics srcRect: " + srcR);
                            // A stored source rect scales each target edge by its fraction, as in
                            // the other save methods.
                            dstPos = new Rect((int) (srcR.left*dstPos.left), (int) (srcR.top*dstPos.top), (int) (srcR.right * dstPos.right), (int) (srcR.bottom * dstPos.bottom));
                            Log.d(TAG, "saveLayoutSpread: graphics dst2: "+dstPos);
                        }
                        // Stretches the drawable to the target's aspect ratio about its centre, as
                        // in the other save methods.
                        if (gAspect > rAspect) {
                            float value = gAspect/rAspect;
                            canvas.translate(dstPos.left + dstPos.width() * 0.5f, 0f);
                            Log.d(TAG, "saveLayoutSpread: graphics 1: "+canvas.getClipBounds());
                            float size = canvas.getClipBounds().right - canvas.getClipBounds().left;
                            Log.d(TAG, "saveLayoutSpread: graphics widthBefore: "+size);
                            canvas.scale(value, 1.0f);
                            Rect rect2 = canvas.getClipBounds();
                            Log.d(TAG, "saveLayoutSpread: graphics 2: "+rect2);
                            float size2 = rect2.right - rect2.left;
                            Log.d(TAG, "saveLayoutSpread: graphics widthAfter: "+size2);
                            float offsetByInterval = (size - size2)*0.5f;
                            Log.d(TAG, "saveLayoutSpread: graphics widthOffsetHalf: "+offsetByInterval);
                            canvas.translate(-rect2.width() * 0.5f-dstPos.left-offsetByInterval, 0f);
                            Log.d(TAG, "saveLayoutSpread: graphics 3: "+canvas.getClipBounds());
                            Log.d(TAG, "saveLayoutSpread: graphics ratio: "+value);
                        } else {
                            float value = rAspect / gAspect;
                            canvas.translate(0f, dstPos.height() * 0.5f);
                            Log.d(TAG, "saveLayoutSpread: graphics 1: "+canvas.getClipBounds());
                            float heightBefore = canvas.getClipBounds().bottom - canvas.getClipBounds().top;
                            canvas.scale(1.0f, value);
                            Rect rect2 = canvas.getClipBounds();
                            Log.d(TAG, "saveLayoutSpread: graphics 2: "+rect2);
                            float heightOffsetHalf = (heightBefore-(rect2.bottom - rect2.top))*0.5f;
                            Log.d(TAG, "saveLayoutSpread: graphics heightOffsetHalf: "+heightOffsetHalf);
                            canvas.translate(0f,-rect2.height() * 0.5f-heightOffsetHalf);
                            Log.d(TAG, "saveLayoutSpread: graphics 3: "+canvas.getClipBounds());
                            Log.d(TAG, "saveLayoutSpread: graphics ratio: "+value);
                        }
                        drawable.setBounds(dstPos);
                        drawable.draw(canvas);
                        canvas.restore();


                    }
                    break;
                    default:{
                        InputStream in = null;
                        try {
                            in = context.getAssets().open(source.getAssetName());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in, new Rect(), options);
                            if (bmp != null) {
                                Log.d(TAG, "saveLayoutSpread: graphics bitmap size " + bmp.getWidth() + " " + bmp.getHeight());
                                // How far the cover's own margins exceed marginSize: cover margin
                                // 180 and marginSize 60 give 120.
                                int marginDiffWidth = (int)(coverMarginLeft-marginSize);
                                int marginDiffHeight = (int)(coverMarginTop-marginSize);
                                Log.d(TAG, "saveLayoutSpread: graphics marginDiffWidth: "+marginDiffWidth);
                                Log.d(TAG, "saveLayoutSpread: graphics marginDiffHeight: "+marginDiffHeight);

                                int canvasHeight = canvas.getHeight();
                                // The source drops the top and bottom differences and the left
                                // difference from the right side: a 5399x2819 asset gives 0..5279
                                // across and 120..2699 down.
                                int sourceHeight = bmp.getHeight() - marginDiffHeight * 2;
                                int sourceWidth = bmp.getWidth() - marginDiffWidth;

                                // Width at full canvas height: 5279 * 1000 / 2579 is about 2046 on
                                // a 1000-pixel-high canvas, drawn at the right edge.
                                int targetWidth = (int) (sourceWidth  * 1.0f * canvasHeight / sourceHeight);
                                Log.d(TAG, "saveLayoutSpread: graphics: canvas: "+canvas.getWidth() + " "+canvas.getHeight());
                                Log.d(TAG, "saveLayoutSpread: graphics: target: "+targetWidth + " "+canvasHeight);
                                canvas.drawBitmap(bmp, new Rect(0,marginDiffHeight,sourceWidth,sourceHeight+marginDiffHeight), new Rect(canvas.getWidth()-targetWidth,0,canvas.getWidth(),canvasHeight), null);
                                if(!bmp.isRecycled()){
                                    bmp.recycle();
                                }
                            }


                        } catch (Exception e) {
                            Log.e("Error",e.getMessage());
                            e.printStackTrace();

                        } finally {
                            // The stream is closed whether decoding succeeds or fails.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }


            }
        }

    }


    /**
     * 通过缩放和裁剪, 将原始的bitmap处理成dst指定的大小的bitmap
     * 若srcRect为null, srcBitmap将按照dst宽高比例进行裁剪
     */
    private Bitmap getCroppedBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight, RectF sourceRatio, boolean isRightPage) {
        Log.d(TAG, "getCroppedBitmap: dst " + dstWidth + " " + dstHeight);
        Bitmap ret = srcBitmap;
        if (sourceRatio != null) {
            Log.d(TAG, "getCroppedBitmap: srcRect " + sourceRatio.toString());
            // The fractions crop the bitmap; e.g. (0, 0, 0.5, 1) on 2000x1000 keeps the left
            // 1000x1000.
            ret = Bitmap.createBitmap(ret, (int) (sourceRatio.left * ret.getWidth()), (int) (sourceRatio.top * ret.getHeight()), (int) ((sourceRatio.right - sourceRatio.left) * ret.getWidth()), (int) ((sourceRatio.bottom - sourceRatio.top) * ret.getHeight()));
        }

        // 先裁剪，再缩放 srcBitmap为竖向或者方形的按宽度缩放
        if (ret != null) {
            Bitmap scaleBmp;
            int srcWidth = ret.getWidth();
            int srcHeight = ret.getHeight();
            // Landscape bitmaps are scaled to the target height, others to the target width:
            // 3000x2000 for a 500x500 target becomes 750x500.
            boolean baseOnWidth = ret.getWidth() > ret.getHeight();
            int scaleToSrcWidth;
            int scaleToSrcHeight;
            if (baseOnWidth) {
                float ratio = srcHeight / (float) dstHeight;
                scaleToSrcWidth = (int) (srcWidth / ratio);
                scaleToSrcHeight = dstHeight;
            } else {
                float ratio = srcWidth / (float)dstWidth;
                scaleToSrcWidth = dstWidth;
                scaleToSrcHeight = (int) (srcHeight / ratio);
            }
            // Scaling is unfiltered.
            scaleBmp = Bitmap.createScaledBitmap(ret, scaleToSrcWidth, scaleToSrcHeight, false);
            if (scaleBmp != null) {
                // The bitmap before scaling is recycled, which is the caller's srcBitmap when no
                // crop was made, so callers must not use it afterwards.
                if (scaleBmp != ret)
                    ret.recycle();
                ret = scaleBmp;
            } else {
                ret = null;
            }

            Bitmap croppedBmp = null;
            if (ret != null) {
                if (baseOnWidth) {
                    // The landscape excess is cropped evenly, or taken from the right end for a
                    // right page: 750 wide and 500 target gives start 125, or 250 on a right page.
                    int startX = (ret.getWidth() - dstWidth) / 2;
                    if (isRightPage)
                    startX = ret.getWidth() - dstWidth;
                    Log.d(TAG, "getCroppedBitmap:  start: "+startX);
                    // A negative start is clamped to 0 and the width limited to the bitmap, so a
                    // narrower bitmap yields a narrower result.
                    startX = startX < 0 ? 0 : startX;
                    croppedBmp = Bitmap.createBitmap(ret, startX, 0, (startX + dstWidth) > ret.getWidth() ? ret.getWidth() : dstWidth, dstHeight);
                } else {
                    int startY = (ret.getHeight() - dstHeight) / 2;
                    startY = startY < 0 ? 0 : startY;
                    croppedBmp = Bitmap.createBitmap(ret, 0, startY, dstWidth, (startY + dstHeight) > ret.getHeight() ? ret.getHeight() : dstHeight);
                }
                if (croppedBmp != null) {
                    if (ret != croppedBmp) {
                        ret.recycle();
                    }
                    ret = croppedBmp;
                } else {
                    ret = null;
                }
            }
        }
        return ret;
    }


    /**
     * Writes the same source rect onto every Image element of the current layout; with no layout
     * nothing changes.
     */
    private void setImageSourceRect(RectF rect) {
        Log.d(TAG, "setImageSourceRect: "+rect);
        if (coverLayout != null) {
            for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                if (element instanceof CoverLayoutEngine.Image) {
                    Log.d(TAG, "coverLayout: Image");
                    ((CoverLayoutEngine.Image) element).setSourceRect(rect);
                }
            }
        }
    }

    /**
     * The first array is used as photo paths and the second as captions; RTL is passed as false.
     */
    public void setValues(String[] texts, String[] subtexts, boolean AutoCorrectOn, CollectionMediaDescriptorDatabase.IxriTra ixritra) {
        setValues(texts, subtexts, AutoCorrectOn, ixritra, false);
    }



    public void setValues(
            String[] imageSources, String[] titles, final boolean enableAutoCorrect,
            final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final boolean isRtlLayout
    ) {
        if (imageSources != null && imageViewList != null) {
            try {
                for (int i = 0; i < imageSources.length; i++) {
                    // Paths beyond the number of photo views are ignored.
                    if (i >= imageViewList.size()) {
                        continue;
                    }
                    final ImageView imageView = imageViewList.get(i);
                    String src = imageSources[i];
                    if (src != null) {

                        final int finalI1 = i;
                        // Face analysis runs asynchronously; its callback posts onto the view so
                        // the view work runs on the view's thread.
                        MediaAnalyzer.getInstance().get(
                                imageView.getContext(), src,
                                Arrays.asList(MediaAnalyzer.Property.FACE), new MediaAnalyzer.CallBack() {
                                    @Override
                                    public void onValue(final MediaDescriptorDatabase.Media media) {
                                        imageView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The tag put on the view by PageViewBuilder holds
                                                // its target bounds and receives the new source
                                                // bounds.
                                                PageViewBuilder.ViewParamTag viewParamTag = (PageViewBuilder.ViewParamTag) imageView.getTag(R.id.view_param_tag);
                                                RectF imageRect = viewParamTag.getTargetBounds();
                                                // The area of interest is computed for the target
                                                // bounds with left and right doubled: (0.5, 0, 1, 1)
                                                // is passed as (1.0, 0, 2, 1).
                                                RectF sourceRect = MediaAnalyzer.getInstance().calculateAoi(imageView.getContext(), media, new RectF(imageRect.left * 2, imageRect.top, imageRect.right * 2, imageRect.bottom));


                                                CollectionMediaDescriptorDatabase.Page bookCoverPage = null;
                                                try {
                                                    // A saved book reads its cover page at this index
                                                    // from the database; an unsaved one gets a fresh
                                                    // page holding the source collection's cover photo.
                                                    if (ixriTra.getIxriTraId()!=null){
                                                        bookCoverPage = CollectionMediaDescriptorDatabase.Pages.queryCoverPage(imageView.getContext(), ixriTra.getIxriTraId(), finalI1);
                                                    }else {
                                                        bookCoverPage = new CollectionMediaDescriptorDatabase.Page();
                                                        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(imageView.getContext(), ixriTra.getSourceCollectionId());
                                                        if (collection!=null){
                                                            Log.i(TAG, "getCoverPage: collection.getCoverPhoto(): "+collection.getCoverPhoto());
                                                            bookCoverPage.setFilePath(collection.getCoverPhoto());
                                                        }else {
                                                            Log.i(TAG, "getCoverPage: collection is null!");
                                                        }
                                                    }
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }
                                                // A stored preferred crop always wins over the
                                                // computed area of interest.
                                                CollectionMediaDescriptorDatabase.Page.Rect preferRect = bookCoverPage.getPreferRect();
                                                if (preferRect != null) {
                                                    sourceRect = new RectF((float) preferRect.getLeft(), (float) preferRect.getTop(), (float) preferRect.getRight(), (float) preferRect.getBottom());
                                                }else{
                                                    try {
                                                        // A full-frame result asks updateCoverRect to crop
                                                        // from the template; any other area is saved as both
                                                        // source and preferred rect.
                                                        if (sourceRect.left==0 && sourceRect.top==0 && sourceRect.right==1 && sourceRect.bottom==1){
                                                            updateCoverRect(imageView.getContext());
                                                        }else{
                                                            bookCoverPage.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(sourceRect.left).setTop(sourceRect.top).setRight(sourceRect.right).setBottom(sourceRect.bottom));
                                                            bookCoverPage.setPreferRect(bookCoverPage.getSourceRect());
                                                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(imageView.getContext(), bookCoverPage);
                                                        }
                                                    }catch (Throwable throwable){
                                                        throwable.printStackTrace();
                                                    }
                                                }

                                                Log.d(TAG, "setValues: run: sourceBounds " + sourceRect);

                                                // On the back side of a wrapped cover only the part after the front and the spine is shown
                                                RectF adjustedRect = sourceRect;
                                                try {
                                                    // The back-side cut applies only to the DALRIDEX
                                                    // and PRINTO layouts.
                                                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO){
                                                        CoverLayoutEngine.COVER_TYPE coverType = getCoverType(imageView.getContext(), ixriTra.getCoverTemplate());
                                                        if (coverType == CoverLayoutEngine.COVER_TYPE.WRAPPED ||  (bookCoverPage != null && bookCoverPage.getLayoutRect() != null && bookCoverPage.getLayoutRect().left < 0)){
                                                            if (pageViewBuilder.getPageSide() == PageViewBuilder.PAGE_SIDE_RIGHT){
                                                                // Share of the front and spine in the wrapped width:
                                                                // cover width 206 and spine 96 give 302 / 508, about
                                                                // 0.594, so a crop 0..1 becomes 0.594..1.
                                                                float frontAndSpineRatio = (coverWidth + coverSpine) / (coverWidth * 2.0F + coverSpine);
                                                                adjustedRect = new RectF(sourceRect.left + sourceRect.width() * frontAndSpineRatio, sourceRect.top, sourceRect.right, sourceRect.bottom);
                                                                Log.d(TAG, "setValues: run: sourceBounds new "+adjustedRect);
                                                            }
                                                        }
                                                    }
                                                }catch (Throwable throwable){
                                                    throwable.printStackTrace();
                                                }
                                                // The view lays out again with the new crop.
                                                viewParamTag.setSourceBounds(adjustedRect);
                                                imageView.requestLayout();

                                                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                                                    // Photos load at 512 pixels; a WRAPPED cover with an
                                                    // editable title uses 1024 when ImageViewUtils
                                                    // reports true for the file.
                                                    int imageSize = 512;
                                                    CoverLayoutEngine.COVER_TYPE coverType = getCoverType(imageView.getContext(), ixriTra.getCoverTemplate());
                                                    if (coverType == CoverLayoutEngine.COVER_TYPE.WRAPPED) {
                                                        if (textViewList != null && textViewList.get(0).isEnabled()) {
                                                            if (ImageViewUtils.isEnableSmallBitmapForLowResDevices(imageView.getContext(),bookCoverPage.getFilePath())) {
                                                                imageSize = 1024;
                                                            }
                                                        }
                                                    }
                                                    if (bookCoverPage != null && bookCoverPage.getFilePath() != null) {
                                                        ImageViewUtils.setImage(imageView, bookCoverPage.getFilePath(), imageSize, bookCoverPage.getFilter(), true);
                                                    }
                                                }else {
                                                    // Other layout types use the auto-correct flag
                                                    // instead of the page's named filter.
                                                    ImageViewUtils.setImage(imageView, bookCoverPage.getFilePath(), 512, enableAutoCorrect);
                                                }
                                                // Stores the unadjusted crop on every Image element
                                                // of the current layout.
                                                setImageSourceRect(sourceRect);
                                            }
                                        });
                                    }
                                }
                        );
                        try {
                            if (onItemClickListener!=null) {
                                final int finalI = i;
                                // Replaces the listener addImage set: a tap hides all frames,
                                // shows the tapped photo's frame when selection is enabled, stores
                                // its index in the engine and reports the index.
                                imageViewList.get(i).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        for (int j = 0; j < coverPhotoSelectionList.size(); j++) {
                                            coverPhotoSelectionList.get(j).setVisibility(View.GONE);
                                        }
                                        if (isEnableSelectCoverPhoto && coverPhotoSelectionList != null && coverPhotoSelectionList.size() > finalI) {
                                            Log.i(TAG, "onClick: finalI: " + finalI);
                                            if (IxriTraUiEngine.getInstance().getResourceStore() != null && IxriTraUiEngine.getInstance().getResourceStore().isHidePhotoSelection()) {
                                                coverPhotoSelectionList.get(finalI).setVisibility(View.GONE);
                                            } else {
                                                coverPhotoSelectionList.get(finalI).setVisibility(View.VISIBLE);
                                            }
                                            IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(finalI);
                                        }

                                        if (onItemClickListener!=null) {
                                            Log.i(TAG, "onClick: to replace cover");
                                            onItemClickListener.onItemClick(null, view, finalI, 0);
                                        }
                                    }
                                });
                            }

                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Captions are paired with titles by index; a title beyond the caption count throws and
        // the catch below ends the loop.
        if (titles != null && textViewList!=null  && textViewList.size()>0) {
            try {
                for (int i = 0; i < titles.length; i++) {
                    textViewList.get(i).setText(titles[i]);
                    try {
                        final int finalI = i;
                        // Posted so the length check runs after the new text is laid out.
                        textViewList.get(i).post(new Runnable() {
                            @Override
                            public void run() {
                                IxriTraUiEngine.getInstance().checkTextLengthAndCrop(textViewList.get(finalI).getContext(), (AppCompatEditText) textViewList.get(finalI));
                            }
                        });
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }
                    // German gets sentence capitalisation; every other language capitalises each
                    // word.
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                        textViewList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }else{
                        textViewList.get(i).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                    }

                    textViewList.get(i).setSingleLine();
                    // The title's IME key moves on, the subtitle's finishes.
                    if (i == 0) {
                        textViewList.get(i).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    }
                    if (i == 1) {
                        textViewList.get(i).setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }

                }

                // The spine shows the title; in RTL it is drawn with RTL direction and flipped on
                // both axes.
                if (textViewSpine!=null && textViewSpine.size()>0) {
                    textViewSpine.get(0).setText(titles[0]);
                    if (isRTL(textViewSpine.get(0).getContext())) {
                        textViewSpine.get(0).setTextDirection(View.TEXT_DIRECTION_RTL);
                        textViewSpine.get(0).setScaleX(-1);
                        textViewSpine.get(0).setScaleY(-1);
                    }
                    textViewSpine.get(0).setSingleLine();
                }

            }catch (Throwable throwable){
                throwable.printStackTrace();
            }

            try {
                textViewList.get(0).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Next moves focus to the subtitle, making it focusable again, and puts
                        // the cursor at its end.
                        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                            try {
                                textViewList.get(1).setFocusable(true);
                                textViewList.get(1).setFocusableInTouchMode(true);
                                textViewList.get(1).requestFocus();
                                textViewList.get(1).setSelection(textViewList.get(1).getText().length());
                            }catch (Throwable throwable){
                                throwable.printStackTrace();
                            }
                        }
                        return false;
                    }
                });
                // Title watcher: records the text before each change, crops to length and copies
                // the trimmed title onto the read-only spine, then marks the book as user-edited
                // when the text really changed.
                textViewList.get(0).addTextChangedListener(new TextWatcher() {
                    String beforeTitleText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                        try {
                            if (s!=null){
                                beforeTitleText = s.toString();
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }


                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        try {
                            IxriTraUiEngine.getInstance().checkTextLengthAndCrop(textViewList.get(0).getContext(), (AppCompatEditText) textViewList.get(0));
                            if (textViewSpine!=null && textViewSpine.size()>0 && textViewList != null && textViewList.size() > 0) {
                                // The spine is kept read-only each time it is updated.
                                textViewSpine.get(0).setText(textViewList.get(0).getText().toString().trim());
                                textViewSpine.get(0).clearFocus();
                                textViewSpine.get(0).setEnabled(false);
                                textViewSpine.get(0).setClickable(false);
                                textViewSpine.get(0).setFocusable(false);
                                textViewSpine.get(0).setFocusableInTouchMode(false);
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        try {
                            // A change that leaves the text the same is not reported.
                            if (beforeTitleText!=null && s!=null && !beforeTitleText.equals(s.toString())) {
                                Log.i(TAG, "afterTextChanged: beforeTitleText: " + beforeTitleText + ", s: " + s.toString());
                                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(textViewList.get(0).getContext(), "update title");
                                try {
                                    IxriTraUiEngine.getInstance().updateTitleTypeToUser(textViewList.get(0).getContext(), ixriTra);
                                }catch (Throwable throwable){
                                    throwable.printStackTrace();
                                }
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }
                });

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {

                if (textViewList.get(1) != null) {
                    textViewList.get(1).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(final TextView view, int actionId, KeyEvent event) {
                            // Done clears the subtitle's focus after 300 ms.
                            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                                if (view != null) {


                                    try {
                                        view.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.clearFocus();
                                            }
                                        }, 300);
                                    }catch (Throwable throwable){
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }

                // Subtitle watcher: crops to length on every change and marks the book as edited
                // when the text really changed.
                textViewList.get(1).addTextChangedListener(new TextWatcher() {
                    String beforeSubtitleText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                        try {
                            if (s!=null){
                                beforeSubtitleText = s.toString();
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }


                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        try {
                            IxriTraUiEngine.getInstance().checkTextLengthAndCrop(textViewList.get(1).getContext(), (AppCompatEditText) textViewList.get(1));
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        try {
                            if (beforeSubtitleText!=null && s!=null && !beforeSubtitleText.equals(s.toString())) {
                                Log.i(TAG, "afterTextChanged: beforeSubtitleText: " + beforeSubtitleText + ", s: " + s.toString());
                                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(textViewList.get(1).getContext(), "update subtitle");
                            }
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }
                });
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }

            // Put the cursor at the end of the title
            try {
                // Leaves the cursor at the end of the title.
                if (getTextViewList()!=null && getTextViewList().size()>0) {
                    getTextViewList().get(0).setSelection(getTextViewList().get(0).getText().length());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void setValues(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        setValues(context, ixriTra, false);
    }

    public void setValues(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, boolean isRtlLayout) {
        String[] coverPhotos = {};
        if (ixriTra != null) {
            List<String> list = new ArrayList<>();
            // Reads front (0) and back (1) photos; a missing one falls back to the source
            // collection's cover photo, so both slots can hold the same path, and a missing
            // collection skips the slot.
            for (int i=0; i<2; i++) {
                try {
                    if (ixriTra.getBookCoverPhoto(context, i)!=null) {
                        list.add(ixriTra.getBookCoverPhoto(context, i));
                    }else{
                        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId());
                        if (collection!=null){
                            Log.i(TAG, "setValues: collection.getCoverPhoto(): "+collection.getCoverPhoto());
                            list.add(collection.getCoverPhoto());
                        }else {
                            Log.i(TAG, "setValues: collection is null!");
                        }
                    }
                }catch (Throwable throwable){
                    throwable.printStackTrace();
                }
            }
            coverPhotos = list.toArray(new String[0]);
        }
        setValues(
                coverPhotos,
                ixriTra != null
                        ? new String[]{
                        ixriTra.getTitle(), ixriTra.getSubtitle()
                } : new String[]{},
                ixriTra != null && ixriTra.getBookAllPhotoFilter() == CollectionMediaDescriptorDatabase.Filter.AUTO,
                ixriTra,
                isRtlLayout
        );
        // With editing enabled, tapping the page opens the cover editor for this book.
        if (isEnableEdit) {
            pageViewBuilder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoverEditorBuilder builder = new CoverEditorBuilder();
                    builder.create(v.getContext(), ixriTra);
                    builder.show(v.getContext());
                }
            });
        }
    }

    public void setBookCoverPhoto(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {

        // The SARAH, DALRIDEX and PRINTO layouts are laid out before their values are set.
        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
            // SARAH, DALRIDEX and PRINTO are laid out again in edit mode before the photos are
            // set.
            layout(context, true, ixriTra);
        }

        String[] coverPhotos = {};
        if (ixriTra != null) {
            List<String> list = new ArrayList<>();
            for (int i=0; i<2; i++) {
                // Null paths are kept, so both slots stay aligned with the front and back views;
                // setValues skips null paths.
                list.add(ixriTra.getBookCoverPhoto(context, i));
            }
            coverPhotos = list.toArray(new String[0]);
        }

        // Only these layout types refresh the captions; others pass null titles and leave the
        // captions as they are.
        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
            setValues(coverPhotos, new String[]{
                    ixriTra.getTitle(), ixriTra.getSubtitle()
            }, ixriTra.getBookAllPhotoFilter() == CollectionMediaDescriptorDatabase.Filter.AUTO, ixriTra,isRTL);
        }else{
            setValues(coverPhotos, null, ixriTra.getBookAllPhotoFilter() == CollectionMediaDescriptorDatabase.Filter.AUTO, ixriTra,isRTL);
        }

        // Same editor hook as setValues.
        if (isEnableEdit) {
            pageViewBuilder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoverEditorBuilder builder = new CoverEditorBuilder();
                    builder.create(v.getContext(), ixriTra);
                    builder.show(v.getContext());
                }
            });
        }

    }


    public void setEnableEdit(boolean enableEdit) {
        isEnableEdit = enableEdit;
    }

    public void setFillBgColor(boolean fillBgColor) {
        isFillBgColor = fillBgColor;
    }

    public boolean isEnableAddBackCoverButton() {
        return isEnableAddBackCoverButton;
    }

    /**
     * Returns this so calls can be chained.
     */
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
     * Takes effect at the next layout, through scaleLayout.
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
        // Cycles -1, 0, ..., n-1 and back to -1; with three covers -1 becomes 0, 1, 2, then -1 for
        // the built-in default.
        if (++coverIndex >= CoverLayoutEngine.getCoverList().values().size()) {
            coverIndex = -1;
        }
        if (coverIndex != -1) {
            coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[coverIndex];
        } else {
            coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        }
        // The animation argument is passed as the edit flag.
        layout(context, animation,
                IxriTraUiEngine.getInstance().getIxriTra());
    }

    public String getText(int element) {
        String elementText = null;
        // Returns null for an index past the last caption; textViewList must have been built by a
        // layout first.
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
        // Only the current captions receive the watcher; a later layout creates new captions
        // without it.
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
        // Hands the drawable map to the engine, which holds it for all builders.
        CoverLayoutEngine.setCoverDrawableList(coverLayoutDrawableList);
    }

    /**
     * Check if the cover is in the downloaded cover list
     */
    public static boolean isCoverInDownloadsList(String coverName) {
        // True only when the name is a key of the engine's DOWNLOAD list.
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
        // Loads the cover list first so the type lookup works even before any layout.
        CoverLayoutEngine.loadCoverList(context);
        return CoverLayoutEngine.getCoverType(name);
    }

    /**
     * Returns this so calls can be chained.
     */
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
        // With no frames nothing changes; otherwise all frames are hidden, the engine's selection
        // is reset to -1 and the adapter is told.
        try {
            Log.i(TAG, "unSelectAllCoverPhotos: coverPhotoSelectionList.size(): " + coverPhotoSelectionList.size());
            if (coverPhotoSelectionList != null &&
                    coverPhotoSelectionList.size() > 0) {
                for (int i = 0; i < coverPhotoSelectionList.size(); i++) {
                    coverPhotoSelectionList.get(i).setVisibility(View.GONE);
                }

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
                // Hides the soft keyboard first if the input method is active.
                InputMethodManager inputMode = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                Log.i(TAG, "clearFocusForAllCations: >> hide keyboard");
                if (inputMode.isActive()) {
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
        // 0 enables the front photo, disables the back one and allows caption editing.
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
                pageViewBuilder.setDisableEditText(false);
            }
        } else {
            // Any other index enables the back photo and disables the front one when two photos
            // exist; a lone photo stays enabled. Caption editing is turned off.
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
        // Stored last, after the views are updated.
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
            // Runs only when a title caption exists; the subtitle is saved only when its caption
            // exists. Failures in logging and in the updates are printed and swallowed separately.
            if (getText(0) != null) {
                try {
                    Log.i(TAG, "updateTitle: " +
                            "title: " + getText(0) + ", subtitle: " + getText(1));
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    IxriTraUiEngine.getInstance().updateTitle(context, IxriTraUiEngine.getInstance().getIxriTra(),
                            String.valueOf(getText(0)));
                    if (getText(1) != null)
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
        // All frames are hidden first, so with selection disabled this only clears the frames.
        for (int i = 0; i < coverPhotoSelectionList.size(); i++) {
            coverPhotoSelectionList.get(i).setVisibility(View.GONE);
        }

        // When selection is enabled the front photo becomes the engine's selected index and its
        // frame is shown unless the resource store hides frames.
        if (isEnableSelectCoverPhoto) {
            if (coverPhotoSelectionList != null &&
                    coverPhotoSelectionList.size() > 0) {
                Log.i(TAG, "selectFrontCover: finalI: " + 0);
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
        // Computes a centred crop for the front cover page of the engine's current book when it
        // has no source rect or only the full frame, saves it and returns it; on any failure the
        // full frame is returned.
        try {
            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(context, IxriTraUiEngine.getInstance().getIxriTra(), 0);

                if (page.getSourceRect() == null ||
                        (page.getSourceRect() != null &&
                                page.getSourceRect().left == 0.0f && page.getSourceRect().top == 0.0f &&
                                page.getSourceRect().right == 1.0f && page.getSourceRect().bottom == 1.0f)) {
                    // Get template rect 获取模板的 rect
                    CoverLayoutEngine.CoverLayout coverLayout = getCoverLayout(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                    // The template's first Image rect becomes the page's layout rect only when the
                    // page has none.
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
                    // Without any layout rect the right half (0.5, 0, 1, 1) is assumed.
                    if (pageLayoutRect == null) {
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

                    // A portrait photo keeps its full width and is cut in height; a 3000x4000
                    // photo with a square rect keeps 3000 of the height, giving top 0.125 and
                    // bottom 0.875.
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
                        // A landscape or square photo keeps its full height and is cut in width; a
                        // 4000x3000 photo with a square rect gives left 0.125 and right 0.875.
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

                    // A zero width, e.g. from an unreadable photo size, saves nothing and falls
                    // through to the full-frame result.
                    if (newSourceWidth != 0) {
                        page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                .setLeft(newSourceLeft)
                                .setTop(newSourceTop)
                                .setRight(newSourceRight)
                                .setBottom(newSourceBottom));

                        // The crop is also kept as the preferred rect, which setValues and
                        // addImage read back.
                        page.setPreferRect(page.getSourceRect());

                        //----------------------------
                        try {
                            // The layout rect was stretched in place, so it is divided back before
                            // the page is saved.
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
                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
                        return page.getSourceRect();
                    }
                } else {//Has value
                    // A page that already has a cropped source rect returns it unchanged.
                    if (page.getSourceRect() != null) {
                        return page.getSourceRect();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Full-frame result for missing books, full-frame pages left unchanged and failures.
        return new CollectionMediaDescriptorDatabase.Page.Rect()
                .setLeft(0.0f)
                .setTop(0.0f)
                .setRight(1.0f)
                .setBottom(1.0f);
    }

    public static RectF getCropRectF() {
        return cropRectF;
    }

    /**
     * The crop is shared by all instances and applies to every asset graphic drawn by saveLayout
     * and saveLayoutForDownloadTemplate.
     */
    public static void setCropRectF(RectF cropRectF) {
        CoverControlBuilder.cropRectF = cropRectF;
    }

    public float getCoverExtraTopMargin() {
        return coverExtraTopMargin;
    }

    /**
     * Moves captions and graphics of preinstalled covers; read at the next layout or save.
     */
    public void setCoverExtraTopMargin(float coverExtraTopMargin) {
        this.coverExtraTopMargin = coverExtraTopMargin;
    }

    public float getTextTopMargin() {
        return textTopMargin;
    }

    /**
     * Read by saveLayout when placing caption baselines on preinstalled covers.
     */
    public void setTextTopMargin(float textTopMargin) {
        this.textTopMargin = textTopMargin;
    }

    /**
     * Stores the updated cover margins, spine and canvas size, and derives the cover spread ratio
     * (front width + spine + back width) / newWidth.
     */
    public static void updatedCoverInformation(float left, float top, float right, float bottom, float currentCoverSpine, int canvasWidthPixel, int canvasHeightPixel, int ratioWidth, int newWidth) {
        // Stores the geometry for all instances and turns on downloaded-cover mode, which this
        // class never turns off again.
        updatedCoverMarginLeft = left;
        updatedCoverMarginTop = top;
        updatedCoverMarginRight = right;
        updatedCoverMarginBottom = bottom;
        updatedCoverSpine = currentCoverSpine;
        updatedCoverCanvasWidth = canvasWidthPixel;
        updatedCoverCanvasHeight = canvasHeightPixel;
        updatedCoverWidth = ratioWidth;
        isUpdatedCoverInformation = true;
        // Spread ratio of front, spine and back over newWidth: cover 2500, spine 100 and newWidth
        // 5100 give 5100 / 5100 = 1.0.
        coverSpreadRatio = (updatedCoverWidth + updatedCoverSpine + updatedCoverWidth) / newWidth;
    }

    public static boolean isIsUpdatedCoverInformation() {
        return isUpdatedCoverInformation;
    }

    public static float getCoverSpreadRatio() {
        return coverSpreadRatio;
    }

    /**
     * Stored in a public static shared by every instance.
     */
    public static void setFrontStartTarget(float frontStartTarget) {
        CoverControlBuilder.frontStartTarget = frontStartTarget;
    }

    /**
     * Stores caption size and length limits in the public static updated fields.
     */
    public static void updateTitleSubtitleInputLimit(int titleSize, int titleLength, int subtitleSize, int subtitleLength) {
        updatedTitleSize = titleSize;
        updatedTitleLength = titleLength;
        updatedSubtitleSize = subtitleSize;
        updatedSubtitleLength = subtitleLength;
    }

    //------------------------------------------------------------------------
    public static String getSelectedProductDirection(Context context) {
        String productDirection = null;
        // Read from the preferences file named after the app's package; null when never stored.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        productDirection = sp.getString("selected.product.direction", null);
        return productDirection;
    }

    private static boolean isRTL(Context context) {
        String productDirection = getSelectedProductDirection(context);
        // Only the value "rtl", in any case, counts as right-to-left; a missing value means
        // left-to-right.
        return productDirection != null && productDirection.equalsIgnoreCase("rtl");
    }
}
