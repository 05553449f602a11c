package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the cover page inside pageViewBuilder from a CoverLayout: images, color blocks, title,
 * subtitle and spine texts, graphics and cover photo selection frames. Each call to layout()
 * throws away the views built by the previous call.
 */
public class CoverControlBuilder {
    private static final String TAG;
    // updated cover information
    public static boolean isUpdatedCoverInformation = false;
    /**
     * These static values are shared by every instance. layout() copies them over the instance
     * defaults only when isUpdatedCoverInformation is true and a layout is given.
     */
    public static float updatedCoverMarginLeft = 0.0f;
    public static float updatedCoverMarginTop = 0.0f;
    public static float updatedCoverMarginRight = 0.0f;
    public static float updatedCoverMarginBottom = 0.0f;
    public static float updatedCoverSpine = 0.0f;
    public static int updatedCoverWidth = 0;
    public static int updatedCoverCanvasWidth = 0;
    public static int updatedCoverCanvasHeight = 0;

    private boolean isFillBgColor = true;
    private boolean isDrawFrontAndBack = false;
    private boolean isEnableSelectCoverPhoto = false;
    private int currentFocusedIndex = 0;

    private List<ImageView> imageViewList;
    private PageViewBuilder pageViewBuilder;
    // cover text
    private List<EditText> textViewList;
    private List<TextView> textViewSpine;
    private boolean showHintText;// show hint text on cover
    // default cover parameters
    float coverMarginLeft = 180f;
    float coverMarginTop = 180f;
    float coverMarginRight = 180f;
    float coverMarginBottom = 180f;
    float coverSpine = 96.0f;
    int coverCanvasWidth = 5399;
    int coverCanvasHeight = 2819;
    int coverWidth = 206;
    int backgroundColor = Color.BLACK;
    // cover photo selection
    private List<View> coverPhotoSelectionList = new ArrayList<>();

    private boolean isRTL = false;

    /**
     * Used only when isUpdatedCoverInformation is false. Title rects move down by half of it, and
     * the bottom of a wrapped graphic's normalized source rect grows by all of it.
     */
    public float coverExtraTopMargin = 0;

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
        // New list objects are created instead of clearing, so lists handed out before keep the
        // old views.
        imageViewList = new ArrayList<>();
        textViewList = new ArrayList<>();
        textViewSpine = new ArrayList<>();

        if (layout != null) {
            try {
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

        // Runs after the static override has been copied, so it sees the values in effect for this
        // pass. It also runs when layout is null.
        scaleLayout();

        if (isFillBgColor) {
            if (layout != null &&
                    (layout == CoverLayoutEngine.COVER_LAYOUT_DEFAULT || layout.getName().equals("Default"))) {
                pageViewBuilder.setBackgroundColor(Color.BLACK);
                Log.d(TAG, "layout: set black color");
            } else {
                pageViewBuilder.setBackgroundColor(backgroundColor);
                Log.d(TAG, "layout: set backgroundColor = " + backgroundColor);
            }
        }

        CoverLayoutEngine.LayoutSetting layoutSetting = CoverLayoutEngine.getLayoutSetting();
        // orientation of the cover photo: S = square, L = landscape, P = portrait
        String type = "S";
        if (ixriTra != null) {
            try {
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

            // Half the spine width as a fraction of the canvas width, e.g. 96 / 2 / 5399 ≈ 0.0089.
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
                    if (pageViewBuilder.getPageSide() == 2) {
                        if (image.getImageType() == CoverLayoutEngine.Element.Type.WRAPPED) {
                            if (isUpdatedCoverInformation) {
                                // The wrapped image is widened to the left by half the spine, e.g.
                                // a left of 0.5 becomes 0.5 − 0.0089 ≈ 0.4911.
                                dst = new RectF(dst.left - innerSpineLine, dst.top, dst.right, dst.bottom);
                            } else {
                                // Otherwise the left edge is replaced by (canvas width − left
                                // margin − cover width) / canvas width from the layout setting.
                                // Top, right and bottom are kept.
                                float mf_right = (layoutSetting.getCanvasWidth() - layoutSetting.getMarginLeft() - layoutSetting.getCoverWidth()) / layoutSetting.getCanvasWidth();
                                dst = new RectF(mf_right, dst.top, dst.right, dst.bottom);
                            }
                        }
                    }

                    try {
                        if (!isUpdatedCoverInformation && pageViewBuilder.getPageSide() == 2) {
                            if (image.getImageType() == CoverLayoutEngine.Element.Type.FRONT) {
                                if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) || (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)) {
                                    if (isCoverInDownloadsList(layout.getName())) {
                                        Log.i(TAG, "layout: >> new dst");

                                        // Each edge grows in proportion to its own value: left
                                        // moves in by 5%, top by 23%, and right and bottom out by
                                        // 1%. For example, left 0.6 becomes 0.57 and top 0.2
                                        // becomes 0.154. Any exception here leaves dst unchanged.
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
                    // When right-to-left and both faces are drawn, a rect starting in the right
                    // half is mirrored about the center and keeps its width, e.g. 0.6–0.9 becomes
                    // 0.1–0.4. Rects in the left half stay put.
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
                        if (isDrawFrontAndBack || dst.left > 0.5f) {
                            destRect.left = dst.left;
                            destRect.right = dst.right;
                        } else {
                            // When only one face is drawn and the rect starts in the left half,
                            // left is kept strictly above zero and right at most 1.
                            destRect.left = Math.max(0.00001f, dst.left);
                            destRect.right = Math.min(1.0f, dst.right);
                        }
                    }

                    destRect.top = dst.top;
                    destRect.bottom = dst.bottom;
                    addImage(context, image, destRect, ixriTra, edit);
                }

                if (element instanceof CoverLayoutEngine.Color) {
                    CoverLayoutEngine.Color colorElement = (CoverLayoutEngine.Color) element;
                    if (colorElement.getTarget() == CoverLayoutEngine.Color.Type.COVER) {

                        // Only colors aimed at the cover add a view. A plain view filled with the
                        // color covers the element rect, and other targets are ignored.
                        pageViewBuilder.addImage(colorElement.getRect(), null, 0, false, false, true, null).setBackgroundColor(colorElement.getColor());

                    }
                }

                if (element instanceof CoverLayoutEngine.Text) {
                    CoverLayoutEngine.Text text = (CoverLayoutEngine.Text) element;

                    // Spine text is created only when both faces are drawn. It is disabled and
                    // unfocusable, so it is never editable, and it goes to textViewSpine rather
                    // than textViewList.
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

                            textViewSpine.add(textView);

                            // Typefaces are applied in order, and later ones win: first the
                            // element's own, then the engine typeface if it is non-null. Only when
                            // that is null are the "spine1" and then "cover_font" book fonts
                            // tried.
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
                        // Without updated cover information and with an extra top margin, the
                        // title rect moves down by half the margin and its height is kept, e.g. a
                        // margin of 0.1 shifts top and bottom by 0.05.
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
                            // Same mirroring rule as for images: only rects starting in the right
                            // half are mirrored, and only when right-to-left and both faces are
                            // drawn.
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
                            // A hint matches either by text type or by id, compared without case,
                            // so an element with id "title1" gets the title hint whatever its
                            // type.
                            if (text.getTextType() == CoverLayoutEngine.Text.Type.TITLE ||
                                    (text.getId() != null && (text.getId().equalsIgnoreCase("title1")))) {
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
                        // Editability and focus follow the edit flag on every call, so the same
                        // layout can be rebuilt read-only or editable.
                        textView.setEnabled(edit);
                        textView.setFocusable(edit);
                        textView.setIncludeFontPadding(false);

                        // Every non-spine text goes into textViewList, and it is cast to EditText.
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
                                // The book font fallback looks only at the text type, not at the
                                // id as the hint does. Text of any other type keeps the element's
                                // own typeface.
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

                    // Spine and back graphics are drawn only when both faces are drawn. ICON and
                    // PAGE_BG graphics are never drawn here.
                    if (((graphics.getGraphicType() != CoverLayoutEngine.Element.Type.SPINE &&
                            graphics.getGraphicType() != CoverLayoutEngine.Element.Type.BACK) || isDrawFrontAndBack) &&
                            (graphics.getGraphicType() != CoverLayoutEngine.Element.Type.ICON) &&
                            (graphics.getGraphicType() != CoverLayoutEngine.Element.Type.PAGE_BG)) {
                        // By default the whole source image is used.
                        RectF srcRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

                        RectF dstRect = graphics.getRect();

                        int pageSide = pageViewBuilder.getPageSide();
                        if (graphics.getGraphicType() == CoverLayoutEngine.Element.Type.WRAPPED) {
                            if (pageSide == 3) {
                                Log.d(TAG, "layout: draw left and right");

                                // The source spans two cover widths plus the spine, ending at the
                                // right margin. With the defaults, left = 5399 − 180 − 412 − 96 =
                                // 4711, which is ≈ 0.8726 once normalized.
                                float left = coverCanvasWidth - coverMarginLeft - coverWidth * 2 - coverSpine;
                                float top = coverMarginTop;
                                float right = coverCanvasWidth - coverMarginRight;
                                float bottom = coverCanvasHeight - coverMarginBottom;

                                srcRect = new RectF(left, top, right, bottom);

                                // update, currently is pixel value
                                srcRect.left /= coverCanvasWidth;
                                srcRect.top /= coverCanvasHeight;
                                srcRect.right /= coverCanvasWidth;
                                srcRect.bottom /= coverCanvasHeight;

                                Log.v("CheckMargin2", srcRect.left + ":" + srcRect.right);
                            } else if (pageSide == 2) {
                                Log.d(TAG, "layout: draw right");
                                if (!isUpdatedCoverInformation) {
                                    if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX)
                                            || (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)) {
                                        if (isCoverInDownloadsList(layout.getName())) {
                                            // Only top, right and bottom of this full-page rect
                                            // survive, because the default branch below replaces
                                            // left. The result is (destLeft, 0, 1, 1).
                                            dstRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
                                        }
                                    }
                                }

                                if (isUpdatedCoverInformation) {
                                    // The frame image is expected at files/templates/<layout
                                    // name>/frame.png.
                                    File fileCoverFrame = new File(new File(new File(context.getFilesDir(), "templates"), layout.getName()), "frame.png");
                                    Log.i(TAG, "layout: fileCoverFrame path: " + fileCoverFrame.getAbsolutePath());
                                    if (fileCoverFrame.exists()) {
                                        RectF rectFCoverImageSize = MediaUtils.decodeImageFileForSize(context, fileCoverFrame.getAbsolutePath());
                                        Log.i(TAG, "layout: rectFCoverImageSize.width(): " + rectFCoverImageSize.width() + ", rectFCoverImageSize.height(): " + rectFCoverImageSize.height());

                                        float aspectRatioRectangle = ixriTra.getIxriTraParameters().getCoverAspectRatio();

                                        // Pixels per unit of destination: image size divided by
                                        // the rect's span, since 1 − left + (right − 1) = right −
                                        // left. For example, width 2000 over a span of −0.1 to 1.1
                                        // gives ≈ 1666.7. The overhangs then become pixels: right
                                        // = (int)(0.1 × 1666.7) = 166.
                                        float scaleX = rectFCoverImageSize.width() / (1 - dstRect.left + (dstRect.right - 1));
                                        float scaleY = rectFCoverImageSize.height() / (1 - dstRect.top + (dstRect.bottom - 1));
                                        int top = (int) (Math.abs(dstRect.top) * scaleY);
                                        int right = (int) ((dstRect.right - 1.0) * scaleX);
                                        int bottom = (int) ((dstRect.bottom - 1.0) * scaleY);

                                        // The frame is always drawn on the right half of the page.
                                        dstRect = new RectF(0.5f, 0.0f, 1.0f, 1.0f);

                                        // source area of the frame image, in pixels
                                        float left = rectFCoverImageSize.width() - (int) (scaleY * aspectRatioRectangle);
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

                                        // Without a frame file, the source is the single-face
                                        // region of the canvas, e.g. 5013–5219 by 180–2639,
                                        // normalized to about 0.9285–0.9667 by 0.0639–0.9361.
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

                                    // Same pixel region as above: left margin plus one cover width
                                    // measured back from the right edge, then divided by the
                                    // canvas size.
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

                            if (!isUpdatedCoverInformation && coverExtraTopMargin > 0) {
                                // The margin is added directly to the normalized bottom, not
                                // converted from pixels.
                                srcRect.bottom += coverExtraTopMargin;
                            }

                            boolean isRTL = isRTL(context);
                            RectF finalDstRect = new RectF();

                            // For graphics, a wrapped rect starting in the left half is mirrored,
                            // while images and texts mirror the right half. Mirroring keeps the
                            // rect's width.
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
                                // The computed source rect is kept on the element together with
                                // the view that shows it.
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

                            srcRect = graphics.getSourceRect();
                            // With no stored source rect, the whole graphic is placed without
                            // cropping.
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
            // One selection frame is added per image view, in the same order. Only the frame at
            // the engine's selected index is shown, and not even that one when the resource store
            // hides selection. A negative index hides them all.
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
                    // The focused frame is reapplied only when both faces are drawn, because the
                    // selection frames were just rebuilt.
                    if (isDrawFrontAndBack) {
                        setCurrentFocusedIndex(currentFocusedIndex);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
