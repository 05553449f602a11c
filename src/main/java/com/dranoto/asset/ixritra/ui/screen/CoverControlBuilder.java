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

/**
 * Builds the views and controls of a photo book cover.
 */
public class CoverControlBuilder {
    private static final String TAG = CoverControlBuilder.class.getCanonicalName();

    private PageViewBuilder pageViewBuilder;
    private CoverLayoutEngine.BOOK_TYPE bookType;
    private CoverLayoutSetting.LayoutType layoutType;
    private CoverLayoutEngine.CoverLayout coverLayout;
    private List<ImageView> imageViewList;
    private List<EditText> textViewList;
    private List<TextView> textViewSpine;
    private List<View> coverPhotoSelectionList = new ArrayList<>();
    private View.OnClickListener onDipWarningClickListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private boolean showHintText;
    private boolean isEnableEdit = true;
    private boolean isFillBgColor = true;
    private boolean isDrawFrontAndBack = false;
    private boolean isEnableAddBackCoverButton = false;
    private boolean isShuffle = false;
    private boolean isEnableSelectCoverPhoto = false;
    private float elevation = 0.0F;
    private float photoElevation = 0.0F;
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
     * The Cover spread ratio.
     */
    public static float coverSpreadRatio = 0;
    /**
     * The Crop rect f.
     */
    public static RectF cropRectF;
    /**
     * The Front start target.
     */
    public static float frontStartTarget = 0;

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
        // Starts from the default cover so getCoverLayout never returns null before a layout call.
        this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
    }

    /**
     * Instantiates a new Cover control builder.
     *
     * @param pageRatio       the page aspect ratio
     * @param pageViewBuilder the page view builder
     */
    public CoverControlBuilder(float pageRatio, PageViewBuilder pageViewBuilder) {
        this.pageViewBuilder = pageViewBuilder;
        this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        // The page's aspect ratio is set through the parent ConstraintLayout, so a page whose
        // parent is any other layout keeps its current size.
        ViewParent viewParent = pageViewBuilder.getConstraintLayout().getParent();
        if (viewParent instanceof ConstraintLayout) {
            ConstraintLayout constraintLayout = (ConstraintLayout) viewParent;
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);

            // Sides 1 and 2 take the page ratio as given; side 3 is a spread. With pageRatio 0.75
            // a spread gets "1.5:1". Other side values leave the ratio unchanged.
            switch (pageViewBuilder.getPageSide()) {
                case 1:
                    constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(), pageRatio + ":1");
                    break;
                case 2:
                    constraintSet.setDimensionRatio(pageViewBuilder.getConstraintLayout().getId(), pageRatio + ":1");
                    break;
                case 3:
                    // The static coverSpreadRatio replaces the doubled page ratio only when
                    // isUpdatedCoverInformation is set, so both must be assigned before this
                    // constructor runs.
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

            // The cloned set changes nothing until it is applied back to the parent.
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
        // The engine layout setting is refreshed before the cover list is loaded, the same order
        // every entry point here uses.
        loadCoverLayoutSetting(context);
        CoverLayoutEngine.loadCoverList(context);
        CoverLayoutEngine.CoverLayout coverLayout0 = this.coverLayout;
        // Draws whatever coverLayout already holds, which callers set before calling this
        // overload.
        layout(context, edit, coverLayout0, ixriTra);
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
        // A negative index selects the built-in default. Otherwise the index is a position in the
        // iteration order of getCoverList values, and one past the end throws.
        if (indexCover < 0) {
            this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
        } else {
            this.coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[indexCover];
        }
        // This overload reloads the settings and cover list, then draws with the cover chosen
        // here.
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

        // With a layout given, it is only registered in the downloads list and nothing is drawn.
        // With none, the name is looked up in the DOWNLOAD list, and an unknown name draws
        // nothing.
        if (layout_ != null) {
            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX || IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, layout_);
            } else {
                CoverLayoutEngine.addLayoutToDownloadsList(layout_);
            }
        } else {
            coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(name);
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
        coverLayout = getCoverLayout(context, name);

        Log.d(TAG, "layout: NAME: " + name + " coverLayout: " + coverLayout);
        Log.d(TAG, "layout: edit: " + edit + " ixriTra: " + ixriTra);

        if (coverLayout == null) {
            // No cover matched the name. When the default cover is hidden, a listed cover is
            // picked instead; otherwise the built-in default is used.
            if (IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover()) {
                //default template not exist
                if (isShuffle && name == null) {
                    // A random cover is picked only when shuffling is on and no name was asked
                    // for.
                    getRandomCoverInList();

                } else {
                    // Takes the first cover in iteration order of the list; an empty list throws
                    // here, outside the try.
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
                // coverLayout must be non-null here, since its name is passed on to the engine.
                IxriTraUiEngine.getInstance().updateCoverTemplate(context, coverLayout.getName());
            } else {
                coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
            }
        }

        // Stored before drawing so the delegated layout sees it.
        this.isDrawFrontAndBack = isDrawFrontAndBack;
        layout(context, edit, ixriTra);

    }

    /**
     * Picks from getAllCovers, not getCoverList. nextInt needs a positive bound, so at least one
     * cover must exist. The index runs from min to range - 1; with 5 covers that is 0 to 4.
     */
    private void getRandomCoverInList() {
        Map<String, CoverLayoutEngine.CoverLayout> result = CoverLayoutEngine.getAllCovers();

        int min = 0;
        int range = result.size();
        Random random = new Random();
        int index = random.nextInt(range - min) + min;

        // The key array follows the map's own iteration order, which is where the random index
        // points.
        coverLayout = result.get(result.keySet().toArray()[index]);

        Log.d(TAG, "getRandomCoverInList cover: " + coverLayout.getName());
    }


    /**
     * Null when no layout type is set.
     */
    private CoverLayoutSetting.Book getBook(CoverLayoutSetting.LayoutType layoutType, CoverLayoutEngine.BOOK_TYPE type) {
        if (layoutType != null) {
            CoverLayoutSetting.Book book = layoutType.getBookSizes().getBook(type);
            return book;
        }
        return null;
    }

    /**
     * Returns true when the engine has no setting yet, or when canvas width, canvas height, left
     * margin, top margin or cover width differ. A change only to the right or bottom margin
     * returns false.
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
        CoverLayoutSetting.LayoutType layoutType = IxriTraUiEngine.getInstance().getLayoutType();
        // The book type is always SQUARE here, so the book sizes and default setting are the
        // square ones.
        CoverLayoutEngine.BOOK_TYPE bookType = CoverLayoutEngine.BOOK_TYPE.SQUARE;
        CoverLayoutEngine.LayoutSetting layoutSetting;

        if (layoutType != null && bookType != null) {
            CoverLayoutSetting.Book book = getBook(layoutType, bookType);
            // Without a matching book, the margin, spine, canvas and cover-width fields keep their
            // earlier values, or the field defaults on first use.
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
            // Title, subtitle and background values come from the layout type even when no book
            // was found.
            coverTitleSize = layoutType.getTitleSize();
            coverTitleLength = layoutType.getTitleLength();
            coverSubTitleSize = layoutType.getSubtitleSize();
            coverSubTitleLength = layoutType.getSubtitleLength();
            backgroundColor = layoutType.getBackgroundColor();
            if (layoutType == CoverLayoutSetting.LayoutType.DBOOK) {
                backgroundColor = IxriTraUiEngine.getInstance().getBackgroundColor(context, 0, null);
            }
            this.layoutType = layoutType;
            this.bookType = bookType;
            // Page side 2 always uses the default setting; only the two print-service layout types
            // build one from the book values.
            if (pageViewBuilder != null && pageViewBuilder.getPageSide() == 2) {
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

            // The engine setting and book type are replaced only on a change, and always together.
            if (updateEngineLayoutSetting(layoutSetting)) {
                Log.d(TAG, "loadCoverLayoutSetting UPDATE:");
                CoverLayoutEngine.setBookType(bookType);
                CoverLayoutEngine.setLayoutSetting(layoutSetting);
            }
        }
    }

    /**
     * PORTRAIT gets the portrait default; any other value, null included, gets the square default.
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
        // COLOR covers have no icon, so null is returned without loading the layout.
        CoverLayoutEngine.COVER_TYPE coverType = getCoverType(context, name);
        if (coverType != null && coverType.equals(CoverLayoutEngine.COVER_TYPE.COLOR)) {
            Log.d(TAG, "getCoverIcon cover is COLOR " + name);
            return null;
        }
        CoverLayoutEngine.CoverLayout layout = getCoverLayout(context, name);
        Log.d(TAG, "getCoverIcon name: " + name + " layout: " + layout);
        if (layout != null) {
            List<CoverLayoutEngine.Element> types = layout.getElementList();
            for (CoverLayoutEngine.Element e : types) {
                if (e instanceof CoverLayoutEngine.Graphics) {
                    CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) e;
                    if (graphics.getGraphicType() == CoverLayoutEngine.Element.Type.ICON) {
                        // The source of an ICON graphic is cast to AssetsSource; any other source
                        // type throws ClassCastException.
                        CoverLayoutEngine.AssetsSource source = (CoverLayoutEngine.AssetsSource) graphics.getSource();
                        Log.d(TAG, "getCoverIcon bitmap: " + source.bitmap);
                        if (source.bitmap != null) {
                            return source.bitmap;
                        } else {
                            // The field is read again after drawAsset, so the result may still be
                            // null if drawing produced no bitmap.
                            source.drawAsset(context, null);
                            Log.d(TAG, "getCoverIcon create bitmap: " + source.bitmap);
                            return source.bitmap;
                        }
                    }
                }
            }
        }
        // Also reached when the layout is unknown or has no ICON graphic.
        return null;
    }

    /**
     * Draw icon.
     *
     * @param context    the context
     * @param indexCover the index cover
     */
    public void drawIcon(Context context, int indexCover) {
        // Any failure, such as an out-of-range index or a builder-less instance from the no-arg
        // constructor, is only printed. Views may already be cleared by then.
        try {
            loadCoverLayoutSetting(context);
            CoverLayoutEngine.loadCoverList(context);
            if (indexCover < 0) {
                this.coverLayout = CoverLayoutEngine.COVER_LAYOUT_DEFAULT;
            } else {
                this.coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[indexCover];
            }
            // Old views and photo-selection entries are dropped before the icon views are added,
            // so repeated calls do not stack views.
            pageViewBuilder.removeAllViews();
            coverPhotoSelectionList.clear();
            ImageView view;

            List<CoverLayoutEngine.Element> types = coverLayout.getElementList();

            for (CoverLayoutEngine.Element e : types) {
                if (e instanceof CoverLayoutEngine.Graphics) {
                    CoverLayoutEngine.Graphics graphics = (CoverLayoutEngine.Graphics) e;
                    if (graphics.getGraphicType() == CoverLayoutEngine.Element.Type.ICON) {
                        Log.d(TAG, "drawIcon:");
                        // Every ICON element gets the same target rect, computed from the engine
                        // setting loaded at the top of this method.
                        RectF rect = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.ICON);
                        view = pageViewBuilder.addImage(rect, null, 0, false, false, true, null);
                        // Binds the element's source to the new view so the icon is drawn into it.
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
            // An unknown name leaves the current views and selection list untouched.
            coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(type).get(name);
            if (coverLayout != null) {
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

}
