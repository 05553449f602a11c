/*
 * Lays out one two-page spread of a photo book and, when a canvas is supplied, draws it.
 * createPage sends the photo pages whose index is startPage or startPage+1 to the native layout
 * builder, each with a face-based area of interest, an optional photo rect and, in lay-flat mode,
 * its previous placement. It then writes the returned target and source rects back onto the pages.
 * With a canvas it paints the background once, draws each photo through prepareSourceRect and
 * prepareMatrix, renders caption and page-number slots, and adds a center line. Params carries the
 * inputs, and the static analysing and supportBleeding flags are shared by every call.
 */
package com.dranoto.v2.ixritra;

import PerfectlyClear.V8;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.athena.AutoCorrect;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.PreviewBuilder;
import com.dranoto.v3.text.TextRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state lives either in the Params passed to createPage or in the two static flags, so every
 * caller in the process sees the same flag values.
 */
public class LayoutEngine {

    private static final String TAG = LayoutEngine.class.getName();

    /**
     * While true, createPage stops passing a page's stored layout rect to the builder as a target
     * rect, even in lay-flat mode, so the builder chooses placements freely.
     */
    public static boolean analysing = false;
    /**
     * Copied into every BuildParams that createPage builds.
     */
    public static boolean supportBleeding = true;


    /**
     * Holds the inputs for one createPage call. Most setters return this so calls can be chained,
     * but setBackgroundColor, setXScaled, setEngineVersion and setPageAspectRatio return void and
     * end a chain.
     */
    public static class Params {
        private Context context;
        private Canvas canvas;
        /**
         * Boxed flag handed to the MediaUtils image loaders; it is separate from the per-page
         * filter that selects the auto-correct pass in createPage.
         */
        private Boolean enableAutoCorrect = false;
        /**
         * When true, photos are loaded at the size of their target rect, and bitmaps are recycled
         * after drawing; when false, the full image is loaded and kept.
         */
        private boolean rendering;
        private CollectionMediaDescriptorDatabase.Style style;
        /**
         * createPage changes these pages in place and appends newly created text pages to this
         * same list, so the list has to accept add().
         */
        private List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();
        /**
         * Passed unchanged to the builder as its alternative index.
         */
        private int alternativeIndex = 0;
        /**
         * Handed to the builder; afterwards the builder's list is read at a text slot's page index
         * (0 or 1), so it needs an entry for each side of the spread.
         */
        private int[] alternativeIndexList = {0, 0};
        /**
         * Integer.MIN_VALUE marks it as unset. The left page of the spread has this index and the
         * right page has startPage + 1.
         */
        private int startPage = Integer.MIN_VALUE;
        /**
         * When true, a one-pixel line is drawn down the middle of the canvas after everything
         * else.
         */
        private boolean drawCenterLine = true;
        /**
         * Used only when the style is COLOR.
         */
        private int backgroundColor = 0;
        /**
         * Selects the builder mode in createPage; 2 and any value without its own case fall back
         * to GOLDEN_RATIO_LAYOUT_V2.
         */
        private int engineVersion = 2;
        /**
         * Horizontal stretch factor. Photo target rects are scaled to canvas width times this
         * value, and drawing then scales the canvas by its inverse. For example, with width 1000,
         * xScaled 2 and left 0.5, the rect starts at 1000, which is drawn at 500.
         */
        private float xScaled = 1f;

        /**
         * Has no public setter; it can only be set through setEngineFromIxriTra.
         */
        private int useAlternativeSet = 0;
        /**
         * Passed to the builder unchanged.
         */
        private float pageAspectRatio = 1.0f;

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        /**
         * Style defaults to WHITE; the other fields keep their initializers.
         */
        public Params() {
            style = CollectionMediaDescriptorDatabase.Style.WHITE;
        }

        public Context getContext() {
            return context;
        }

        public Params setContext(Context context) {
            this.context = context;
            return this;
        }

        public Canvas getCanvas() {
            return canvas;
        }

        public Params setCanvas(Canvas canvas) {
            this.canvas = canvas;
            return this;
        }

        public Boolean getEnableAutoCorrect() {
            return enableAutoCorrect;
        }

        public Params setEnableAutoCorrect(Boolean enableAutoCorrect) {
            this.enableAutoCorrect = enableAutoCorrect;
            return this;
        }

        public CollectionMediaDescriptorDatabase.Style getStyle() {
            return style;
        }

        public Params setStyle(CollectionMediaDescriptorDatabase.Style style) {
            this.style = style;
            return this;
        }

        public boolean isRendering() {
            return rendering;
        }

        public Params setRendering(boolean rendering) {
            this.rendering = rendering;
            return this;
        }

        public boolean isDrawCenterLine() {
            return drawCenterLine;
        }

        public Params setDrawCenterLine(boolean drawCenterLine) {
            this.drawCenterLine = drawCenterLine;
            return this;
        }

        public float getXScaled() {
            return xScaled;
        }

        public void setXScaled(float xScaled) {
            this.xScaled = xScaled;
        }

        public List<CollectionMediaDescriptorDatabase.Page> getPageList() {
            return pageList;
        }

        public Params setPageList(List<CollectionMediaDescriptorDatabase.Page> pageList) {
            this.pageList = pageList;
            return this;
        }

        public int getAlternativeIndex() {
            return alternativeIndex;
        }

        public Params setAlternativeIndex(int alternativeIndex) {
            this.alternativeIndex = alternativeIndex;
            return this;
        }

        public int[] getAlternativeIndexList() {
            return alternativeIndexList;
        }

        public Params setAlternativeIndexList(int[] alternativeIndexList) {
            this.alternativeIndexList = alternativeIndexList;
            return this;
        }

        public int getStartPage() {
            return startPage;
        }

        public Params setStartPage(int startPage) {
            this.startPage = startPage;
            return this;
        }

        public int getEngineVersion() {
            return engineVersion;
        }

        public void setEngineVersion(int engineVersion) {
            this.engineVersion = engineVersion;
        }

        public int getUseAlternativeSet() {
            return useAlternativeSet;
        }

        public float getPageAspectRatio() {
            return pageAspectRatio;
        }

        public void setPageAspectRatio(float pageAspectRatio) {
            this.pageAspectRatio = pageAspectRatio;
        }

        /**
         * A null photo book leaves the current engine settings; a null version falls back to 2 and
         * a null alternative set to 0. getIxriTraParameters() must not be null.
         */
        public Params setEngineFromIxriTra(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
            if (ixriTra != null) {
                setEngine(ixriTra.getLayoutEngineVersion() != null ? ixriTra.getLayoutEngineVersion().intValue() : 2,
                        ixriTra.getLayoutEngineUseAlternativeSet() != null ? ixriTra.getLayoutEngineUseAlternativeSet().intValue() : 0,
                        ixriTra.getIxriTraParameters().getPageAspectRatio());
            }

            return this;
        }

        /**
         * Sets all three engine fields together so that version, alternative set and aspect ratio
         * always come from the same photo book.
         */
        private Params setEngine(int engineVersion, int useAlternativeSet, float pageAspectRatio) {
            this.engineVersion = engineVersion;
            this.useAlternativeSet = useAlternativeSet;
            this.pageAspectRatio = pageAspectRatio;
            return this;
        }
    }

    /**
     * Builds the layout for the spread that starts at params' startPage and draws it when a canvas
     * is set. Every failure is caught and printed, so the method never throws. Its results show
     * only through changed pages, pages appended to params' list, and pixels on the canvas.
     */
    public static void createPage(Params params) {
        try {
            NativeLayoutBuilder.BuildParams bparam = new NativeLayoutBuilder.BuildParams();
            // Maps engine versions 3 to 7, 13 and 14 to their builder modes; every other version,
            // 2 included, uses GOLDEN_RATIO_LAYOUT_V2.
            switch (params.getEngineVersion()) {
                case 3:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.GOLDEN_RATIO_LAYOUT_V3);
                    break;

                case 4:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.LAY_FLAT_LAYOUT_V2);
                    break;

                case 5:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.COLLAGE_BRIC_V2);
                    break;

                case 6:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.GOLDEN_RATIO_LAYOUT_V3_EXT);
                    break;

                case 7:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.COLLAGE_BRIC_V2_EXT);
                    break;

                case 13:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.COLLAGE_BRIC_LAYFLAT);
                    break;

                case 14:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.COLLAGE_BRIC_LAYFLAT_NO_TXT);
                    break;

                default:
                    bparam.setBuilderMode(NativeLayoutBuilder.BuilderMode.GOLDEN_RATIO_LAYOUT_V2);
                    break;
            }

            bparam.setUseAlternativeSet(params.getUseAlternativeSet());
            bparam.setPageAspectRatio(params.getPageAspectRatio());
            bparam.setSupportBleeding(isSupportBleeding());

            // Builder inputs for the photo pages on this spread. Map lets the results be matched
            // back to their pages after the build.
            List<NativeLayoutBuilder.Image> images = new ArrayList<>();
            Map<NativeLayoutBuilder.Image, CollectionMediaDescriptorDatabase.Page> map = new HashMap<>();
            // Collects the caption and page-number pages so that text slots returned by the
            // builder can find their existing page.
            List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();

            // Each page has its own catch, so a page that fails, for example through a null spread
            // or an undecodable file, is skipped and the rest still go to the builder.
            for (int i = 0; i < params.getPageList().size(); i++) {
                try {
                    CollectionMediaDescriptorDatabase.Page page = params.getPageList().get(i);
                    // Text pages are disabled here and re-enabled only when the builder returns a
                    // matching text slot below; otherwise they stay disabled.
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                        page.setEnable(false);
                        pageList.add(page);
                    } else if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.PAGE_NUMBER) {
                        page.setEnable(false);
                        pageList.add(page);

                    } else {
                        // Location-text and map pages are dropped completely, neither sent to the
                        // builder nor kept for text matching.
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_LOCATION_TEXT ||
                                page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_MAP) {
                            continue;
                        }

                        // The file is decoded for its size before the startPage check, so an unset
                        // startPage still costs one decode per photo page.
                        RectF size = MediaUtils.decodeImageFileForSize(params.context, getFilePath(page));

                        final int startPage = params.getStartPage();
                        // This throw is caught by the per-page catch, so with startPage unset each
                        // photo page is skipped and the builder receives no images.
                        if (startPage == Integer.MIN_VALUE) {
                            throw new RuntimeException("StarPage not set");
                        }

                        // area of interest: bounding box of all salient faces, or a default inset
                        NativeLayoutBuilder.Rect aoi = new NativeLayoutBuilder.Rect().setLeft(0.1f).setTop(0.1f).setRight(0.9f).setBottom(0.9f);
                        List<MediaDescriptorDatabase.Media.Rect> faceRegions = page.getSalientFaceRegionList();
                        if (faceRegions != null && !faceRegions.isEmpty()) {
                            // The bounds start inverted so that the first face rect replaces all
                            // four. For faces (x .2, y .3, w .1, h .2) and (x .5, y .1, w .2, h
                            // .1), the result is left .2, top .1, right .7, bottom .5.
                            double left = 1;
                            double top = 1;
                            double right = 0;
                            double bottom = 0;
                            for (MediaDescriptorDatabase.Media.Rect rect : faceRegions) {
                                Log.d(TAG, "createPage: rect = " + rect);
                                if (left > rect.x) {
                                    left = rect.x;
                                }
                                if (top > rect.y) {
                                    top = rect.y;
                                }
                                if (right < rect.x + rect.width) {
                                    right = rect.x + rect.width;
                                }
                                if (bottom < rect.y + rect.height) {
                                    bottom = rect.y + rect.height;
                                }
                            }

                            aoi.setLeft((float) left).setTop((float) top).setRight((float) right).setBottom((float) bottom);
                        }
                        Log.d(TAG, "createPage: aoi = " + aoi);

                        // A page added to the book after its analysis has no photo rect yet; the
                        // builder then leaves the rect out and takes the whole photo.
                        NativeLayoutBuilder.Rect photoRect = page.getPhotoRect() == null ? null : new NativeLayoutBuilder.Rect().
                                setLeft((float) page.getPhotoRect().left).
                                setTop((float) page.getPhotoRect().top).
                                setRight((float) page.getPhotoRect().right).
                                setBottom((float) page.getPhotoRect().bottom);

                        // Only the two pages of this spread become builder images; pages with any
                        // other index are ignored. The builder's page index is (pageIndex + 1) %
                        // 2, so with startPage 4 the left page gets 1 and the right gets 0, while
                        // with startPage 3 they get 0 and 1.
                        if (page.getPageIndex() == startPage) {
                            NativeLayoutBuilder.Image image = new NativeLayoutBuilder.Image().
                                            setAoi(aoi).
                                            setPageIndex(((startPage) + 1) % 2).
                                            setSpread(page.getSpread().intValue())
                                    .setSize(new NativeLayoutBuilder.Size(size.width(), size.height())).
                                            setPhotoRect(photoRect)
                                    .setQualityScore(page.getQualityScore());

                            // The old layout rect is sent as a target only in lay-flat mode and
                            // when not analysing, which keeps a photo where it was; a failure here
                            // only loses the target and keeps the image.
                            try {
                                if (page.getLayoutRect() != null && !isAnalysing() && bparam.getBuilderMode() == NativeLayoutBuilder.BuilderMode.LAY_FLAT_LAYOUT_V2) {
                                    Log.i(TAG, "createPage: (float) page.getLayoutRect().left: " + (float) page.getLayoutRect().left);

                                    image.setTargetRect(new NativeLayoutBuilder.Rect().setLeft((float) page.getLayoutRect().left).
                                            setTop((float) page.getLayoutRect().top).
                                            setRight((float) page.getLayoutRect().right).
                                            setBottom((float) page.getLayoutRect().bottom));
                                }
                                android.util.Log.i(TAG, "createPage: 1 isIsAnalysing(): " + isAnalysing());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            // A missing layout hint is sent as 0.
                            image.setLayoutHint(page.getLayoutHint() != null ? page.getLayoutHint().intValue() : 0);

                            map.put(image, page);
                            images.add(image);
                        } else if (page.getPageIndex() == (startPage + 1)) {
                            NativeLayoutBuilder.Image image = new NativeLayoutBuilder.Image().
                                            setAoi(aoi).
                                            setPageIndex(((startPage + 1) + 1) % 2).
                                            setSpread(page.getSpread().intValue())
                                    .setSize(new NativeLayoutBuilder.Size(size.width(), size.height())).
                                            setPhotoRect(photoRect)
                                    .setQualityScore(page.getQualityScore());

                            try {
                                if (page.getLayoutRect() != null && !isAnalysing() && bparam.getBuilderMode() == NativeLayoutBuilder.BuilderMode.LAY_FLAT_LAYOUT_V2) {
                                    Log.i(TAG, "createPage: (float) page.getLayoutRect().left: " + (float) page.getLayoutRect().left);

                                    image.setTargetRect(new NativeLayoutBuilder.Rect().setLeft((float) page.getLayoutRect().left).
                                            setTop((float) page.getLayoutRect().top).
                                            setRight((float) page.getLayoutRect().right).
                                            setBottom((float) page.getLayoutRect().bottom));
                                }
                                android.util.Log.i(TAG, "createPage: 2 isIsAnalysing(): " + isAnalysing());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            image.setLayoutHint(page.getLayoutHint() != null ? page.getLayoutHint().intValue() : 0);

                            map.put(image, page);
                            images.add(image);
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            // The image array and alternative settings are set only after the loop, so the builder
            // sees exactly the images collected above.
            bparam.setImages(images.toArray(new NativeLayoutBuilder.Image[0]));
            bparam.setAlternativeIndex(params.getAlternativeIndex());
            bparam.setAlternativeIndexList(params.getAlternativeIndexList());

            // A failed build is only printed, and reading the images continues; images without a
            // target rect are then skipped below.
            try {
                NativeLayoutBuilder.build(bparam);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // Ensures the background is painted once, just before the first photo that loads. If
            // no photo loads, the canvas is not cleared.
            boolean drawBackground = true;
            for (int i = 0; i < bparam.getImages().length; i++) {
                try {
                    NativeLayoutBuilder.Image image = bparam.getImages()[i];
                    // The lookup finds a page only when getImages returns the same Image instances
                    // that were put into the map; a null page throws and is caught for this image.
                    CollectionMediaDescriptorDatabase.Page page = map.get(image);

                    Context context = params.getContext();
                    NativeLayoutBuilder.Rect rectf = image.getTargetRect();
                    Log.d(TAG, "createPage: getSourceRect = " + image.getSourceRect());

                    // Stores the builder's crop, in normalized image coordinates, on the page
                    // whenever the builder supplies one.
                    if (image.getSourceRect() != null) {
                        final NativeLayoutBuilder.Rect sourceRect = image.getSourceRect();
                        page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                setLeft(sourceRect.getLeft()).
                                setTop(sourceRect.getTop()).
                                setRight(sourceRect.getRight()).
                                setBottom(sourceRect.getBottom()));
                    }

                    if (rectf != null) {
                        try {
                            // In lay-flat mode the result also decides the spread and the side. A
                            // width of at least 1.0 marks a two-page photo, and a left edge below
                            // 0.5 puts the photo on startPage. For example, left 0.55 with width
                            // 0.4 gives spread 1 on startPage + 1.
                            if (bparam.getBuilderMode() == NativeLayoutBuilder.BuilderMode.LAY_FLAT_LAYOUT_V2) {
                                if (rectf.width() >= 1.0f) {
                                    Log.i(TAG, ">>> createPage 1, setSpread 2 ");
                                    page.setSpread(2L);
                                } else {
                                    Log.i(TAG, ">>> createPage 1, setSpread 1 ");
                                    page.setSpread(1L);
                                }

                                if (rectf.getLeft() < 0.5f) {
                                    Log.i(TAG, ">>> createPage 1, index left: " + params.getStartPage());
                                    page.setPageIndex((long) (params.getStartPage()));
                                } else {
                                    Log.i(TAG, ">>> createPage 1, index right: " + (params.getStartPage() + 1));
                                    page.setPageIndex((long) (params.getStartPage() + 1));
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        // The layout rect is saved before the canvas check, so a run without a
                        // canvas still records the layout.
                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                setLeft(rectf.getLeft()).
                                setTop(rectf.getTop()).
                                setRight(rectf.getRight()).
                                setBottom(rectf.getBottom()));
                        Canvas canvas = params.getCanvas();
                        // Without a canvas the call computes the layout only, with no image
                        // loading or drawing.
                        if (canvas == null) {
                            continue;
                        }
                        // Converts the normalized rect to pixels, stretching only the x axis by
                        // xScaled; getRect then truncates to whole pixels.
                        Rect rect = getRect(rectf.scale(canvas.getWidth() * params.getXScaled(), canvas.getHeight()));
                        Bitmap bitmap;
                        // Rendering loads the image downsampled to the longer side of the target
                        // rect, and a load failure skips this photo without a log. Preview mode
                        // loads the full image and turns a failure into null.
                        if (params.isRendering()) {
                            try {
                                bitmap = MediaUtils.getImageForRendering(context, getFilePath(page), params.getEnableAutoCorrect(), Math.max(rect.width(), rect.height()));
                            } catch (Throwable throwable) {
                                continue;
                            }
                        } else {
                            try {
                                bitmap = MediaUtils.getImage(context, getFilePath(page), params.getEnableAutoCorrect());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                bitmap = null;
                            }
                        }
                        if (bitmap == null) {
                            continue;
                        }
                        // Read from the app's manifest meta-data for each image; a missing bundle,
                        // a missing key or a lookup error leaves it false, which selects
                        // AutoCorrect.process instead of the V8 call.
                        boolean isMTKDevice = false;
                        try {
                            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                            if (ai.metaData != null) {
                                isMTKDevice = ai.metaData.getBoolean("athentech.autocorrect.enable", false);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // The correction runs only when the page's filter string is "true",
                            // ignoring case.
                            if (getFilter(context, page) == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                                Bitmap bpc = isMTKDevice ? V8.AthentechAutoCorrect(context, bitmap, false) :
                                        AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
                                // The result is copied as an immutable bitmap. The intermediate is
                                // recycled when it is neither the input nor the copy, and the
                                // input is recycled only in rendering mode. A failure keeps the
                                // uncorrected bitmap.
                                if (bpc != null) {
                                    Bitmap original = bitmap;
                                    bitmap = bpc.copy(bpc.getConfig(), false);
                                    if (bpc != original && bpc != bitmap && !bpc.isRecycled()) {
                                        bpc.recycle();
                                    }
                                    if (params.isRendering() && original != bitmap && !original.isRecycled()) {
                                        original.recycle();
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        // FUNKY fills the canvas with the inverse of the average color of the
                        // first photo drawn; any other style without its own case falls back to
                        // white.
                        if (drawBackground) {
                            switch (params.getStyle()) {
                                case WHITE:
                                    canvas.drawColor(Color.WHITE);
                                    break;
                                case BLACK:
                                    canvas.drawColor(Color.BLACK);
                                    break;
                                case COLOR:
                                    canvas.drawColor(params.getBackgroundColor());
                                    break;
                                case FUNKY:
                                    int color = AlbumStoryUtils.calculateAverageColor(bitmap, 20);
                                    canvas.drawColor(getComplimentColor(color));
                                    break;
                                default:
                                    canvas.drawColor(Color.WHITE);
                                    break;
                            }
                            drawBackground = false;
                        }
                        try {
                            NativeLayoutBuilder.Rect sr = image.getSourceRect();
                            Log.d(TAG, "createPage: sourceRect = " + sr);
                            // A page's preferred rect overrides the builder's crop; with neither
                            // present, this photo is not drawn.
                            if (page.getPreferRect() != null) {
                                sr = new NativeLayoutBuilder.Rect().setLeft((float) page.getPreferRect().getLeft()).setTop((float) page.getPreferRect().getTop()).setRight((float) page.getPreferRect().getRight()).setBottom((float) page.getPreferRect().getBottom());
                            }
                            if (sr != null) {
                                Paint paint = new Paint();
                                paint.setFilterBitmap(true);
                                paint.setAntiAlias(true);

                                RectF sourceRect = new RectF(sr.getLeft(), sr.getTop(), sr.getRight(), sr.getBottom());
                                float rot = 0.0f;
                                // Rotation is stored as a degree string. A value that does not
                                // parse throws into the catch below and skips the drawing and
                                // recycling of this photo.
                                if (page.getRotate() != null && !page.getRotate().isEmpty()) {
                                    rot = Float.valueOf(page.getRotate());
                                }
                                boolean flip = false;
                                String strflip = page.getFlip();
                                if (strflip != null) {
                                    // either "h" or "h|v"; only the horizontal flag is applied
                                    String s[] = strflip.split("\\|");
                                    if (s.length >= 2) {
                                        flip = s[0].equals("true");
                                    } else {
                                        flip = strflip.equals("true");
                                    }
                                }
                                // The crop is first reshaped to the target rect's aspect ratio and
                                // kept inside the bitmap, and then turned into a matrix that fills
                                // a rect-sized area at the origin.
                                sourceRect = prepareSourceRect(sourceRect, bitmap.getWidth(), bitmap.getHeight(), rot, rect.width() * 1.0f / rect.height());
                                Matrix matrix = prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(), rot, flip, rect.width(), rect.height());
                                // Scaling by 1/xScaled undoes the stretch used for the pixel rect.
                                // Clipping keeps the photo inside its slot, and translating moves
                                // the matrix's origin to the slot's top-left corner; restore
                                // undoes all three for the next photo.
                                canvas.save();
                                canvas.scale(1f / params.getXScaled(), 1f);
                                canvas.clipRect(rect);
                                canvas.translate(rect.left, rect.top);

                                canvas.drawBitmap(bitmap, matrix, paint);

                                canvas.restore();
                            }

                            try {
                                // In rendering mode each bitmap is freed right after it is drawn;
                                // in preview mode it is left alone.
                                if (params.isRendering() && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }


            // Each text slot is matched to a kept caption or page-number page by type name, item
            // order and absolute page index, where the absolute index is startPage plus the slot's
            // page index (0 or 1).
            for (NativeLayoutBuilder.Text text : bparam.getTextList()) {
                try {
                    CollectionMediaDescriptorDatabase.Page page = null;
                    for (CollectionMediaDescriptorDatabase.Page p : pageList) {
                        if (p.getPageType().name() == text.getTextType().name() && p.getItemOrder() == text.getOrder() &&
                                p.getPageIndex().intValue() == (params.getStartPage() + text.getPageIndex())) {
                            page = p;
                            break;
                        }
                    }
                    // An unmatched slot creates a new page only when params' list is not empty,
                    // because the new page copies its photo book id from the first entry; the new
                    // page is appended to params' list.
                    if (page == null) {
                        if (!params.getPageList().isEmpty()) {
                            page = new CollectionMediaDescriptorDatabase.Page();
                            page.setIxriTraId(params.getPageList().get(0).getIxriTraId());
                            page.setPageIndex((long) (params.getStartPage() + text.getPageIndex()));
                            page.setPageType(CollectionMediaDescriptorDatabase.PageType.valueOf(text.getTextType().name()));
                            page.setSpread(1L);

                            NativeLayoutBuilder.Rect rect = text.getTargetRect();
                            page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                    setLeft(rect.getLeft()).
                                    setTop(rect.getTop()).
                                    setRight(rect.getRight()).
                                    setBottom(rect.getBottom()));

                            // Text always uses the full source area from 0 to 1.
                            CollectionMediaDescriptorDatabase.Page.Rect rectSource = new CollectionMediaDescriptorDatabase.Page.Rect();
                            rectSource.setLeft(0d);
                            rectSource.setTop(0d);
                            rectSource.setRight(1d);
                            rectSource.setBottom(1d);
                            page.setSourceRect(rectSource);

                            // The alternative index comes from the builder's list at the slot's
                            // page index; an index beyond the list throws and is caught for this
                            // slot.
                            page.setAlternativeIndex((long) bparam.getAlternativeIndexList()[text.getPageIndex()]);
                            page.setItemOrder((long) text.getOrder());
                            page.setEnable(true);
                            page.setLastUpdate(System.currentTimeMillis());
                            params.getPageList().add(page);
                        }
                    } else {
                        // A matched page gets the same fields as a new one and is enabled again
                        // after being disabled in the first loop.
                        NativeLayoutBuilder.Rect rect = text.getTargetRect();
                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                setLeft(rect.getLeft()).
                                setTop(rect.getTop()).
                                setRight(rect.getRight()).
                                setBottom(rect.getBottom()));
                        CollectionMediaDescriptorDatabase.Page.Rect rectSource = new CollectionMediaDescriptorDatabase.Page.Rect();
                        rectSource.setLeft(0d);
                        rectSource.setTop(0d);
                        rectSource.setRight(1d);
                        rectSource.setBottom(1d);
                        page.setSourceRect(rectSource);
                        page.setAlternativeIndex((long) bparam.getAlternativeIndexList()[text.getPageIndex()]);
                        page.setItemOrder((long) text.getOrder());
                        page.setEnable(true);
                        page.setLastUpdate(System.currentTimeMillis());
                    }

                    Canvas canvas = params.getCanvas();
                    android.util.Log.d(TAG, "createPage: " + canvas);
                    // Text is drawn only with a canvas and a typed page; other page types are only
                    // updated.
                    if (canvas != null && page != null && page.getPageType() != null) {
                        switch (page.getPageType()) {
                            case CAPTION:
                                if (page.getText() != null) {
                                    // The slot is scaled by the plain canvas size with no xScaled.
                                    // On a 2000x1000 canvas, a rect of .1, .8, .4, .9 gives
                                    // Rect(200, 800, 800, 900).
                                    Rect rect = new Rect((int) (canvas.getWidth() * page.getLayoutRect().left), (int) (canvas.getHeight() * page.getLayoutRect().top), (int) (canvas.getWidth() * page.getLayoutRect().right), (int) (canvas.getHeight() * page.getLayoutRect().bottom));
                                    android.util.Log.d(TAG, "createPage: " + rect);

                                    PreviewBuilder.render(canvas, page.getText(), null, -1, Layout.Alignment.ALIGN_CENTER, rect, 0, Color.BLACK, 0.5f);
                                }
                                break;
                            case PAGE_NUMBER:
                                Rect rect = new Rect((int) (canvas.getWidth() * page.getLayoutRect().left), (int) (canvas.getHeight() * page.getLayoutRect().top), (int) (canvas.getWidth() * page.getLayoutRect().right), (int) (canvas.getHeight() * page.getLayoutRect().bottom));
                                android.util.Log.d(TAG, "createPage: " + rect);
                                // The page-number text comes from the formula renderer; a null
                                // result draws nothing.
                                TextRenderer.FormulaTextResult result = TextRenderer.getFormulaTextResult(params.getContext(), page);
                                if (result != null) {
                                    PreviewBuilder.render(canvas, result.getResult(), null, -1, result.getAlignment(), rect, 0, Color.BLACK, 0.5f);
                                }
                                break;
                        }
                    }

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            Canvas canvas = params.getCanvas();
            // The line is drawn last so it lies over both photos and text, at x equal to half the
            // canvas width rounded down.
            if (canvas != null && params.isDrawCenterLine()) {
                Paint barPaint = new Paint();
                barPaint.setColor(0xff4d4d4d);
                barPaint.setStrokeWidth(1f);
                canvas.drawLine(canvas.getWidth() / 2, 0, canvas.getWidth() / 2, canvas.getHeight(), barPaint);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The int casts truncate toward zero, so 199.9 becomes 199 and -0.5 becomes 0.
     */
    private static Rect getRect(NativeLayoutBuilder.Rect r) {
        return new Rect((int) r.getLeft(), (int) r.getTop(), (int) r.getRight(), (int) r.getBottom());
    }


    /**
     * Inverts each RGB channel and keeps the alpha. For example, (51, 102, 153) becomes (204, 153,
     * 102).
     */
    public static int getComplimentColor(int colorToInvert) {

        int r = 255 - Color.red(colorToInvert);
        int g = 255 - Color.green(colorToInvert);
        int b = 255 - Color.blue(colorToInvert);

        return Color.argb(Color.alpha(colorToInvert), r, g, b);
    }

    /**
     * Only the strings "true" and "false", in any case, are recognized. "true" gives AUTO, and
     * every other case gives NONE, including a null page, a null filter and any other text.
     */
    public static CollectionMediaDescriptorDatabase.Filter getFilter(Context context, CollectionMediaDescriptorDatabase.Page page) {
        if (page != null) {
            if (page.getFilter() != null && page.getFilter().equalsIgnoreCase("true")) {
                return CollectionMediaDescriptorDatabase.Filter.AUTO;
            } else if (page.getFilter() != null && page.getFilter().equalsIgnoreCase("false")) {
                return CollectionMediaDescriptorDatabase.Filter.NONE;
            }
        }
        return CollectionMediaDescriptorDatabase.Filter.NONE;
    }

    /**
     * Takes a normalized crop and returns a normalized crop with the target aspect ratio that is
     * centered on the same point and kept inside the image. The crop is converted to pixels,
     * widened or heightened to the ratio, replaced by its bounds after rotation, shrunk uniformly
     * to fit, and normalized again. For a 4000x3000 image with crop .25 to .75 on both axes and
     * ratio 2, the result spans .125 to .875 by .25 to .75.
     */
    public static RectF prepareSourceRect(RectF sourceRect, float imageWidth, float imageHeight, float userRotate, float targetDisplayRatio) {
        Matrix unrotate = new Matrix();

        RectF sourceNRect = new RectF(sourceRect);

        android.util.Log.d(TAG, "prepareSourceRect: sourceBounds = " + sourceNRect);

        sourceNRect.left *= imageWidth;
        sourceNRect.top *= imageHeight;
        sourceNRect.right *= imageWidth;
        sourceNRect.bottom *= imageHeight;

        android.util.Log.d(TAG, "prepareSourceRect: >> " + sourceNRect + " " + sourceNRect.centerX() + " " + sourceNRect.centerY());
        android.util.Log.d(TAG, "prepareSourceRect: <>>><>>> 00 >> " + (sourceNRect.width() / sourceNRect.height()) + " " + targetDisplayRatio);
        // If the target is at least as wide as the crop, the width grows to targetDisplayRatio
        // times the height around the center; otherwise the height grows to width divided by the
        // ratio. With ratio 4 and the pixel crop above, the width becomes 6000, from -1000 to
        // 5000.
        if (targetDisplayRatio >= (sourceNRect.width() / sourceNRect.height())) {
            float sw = sourceNRect.centerX();
            float swe = targetDisplayRatio * sourceNRect.height();
            sourceNRect.left = sw - swe / 2;
            sourceNRect.right = sw + swe / 2;
        } else {
            float sh = sourceNRect.centerY();
            float swe = sourceNRect.width() / targetDisplayRatio;
            sourceNRect.top = sh - swe / 2;
            sourceNRect.bottom = sh + swe / 2;
        }

        // Mapping the rect through a rotation about its own center gives its axis-aligned bounding
        // box, so at 90 degrees the width and height trade places.
        unrotate.setRotate(userRotate, sourceNRect.centerX(), sourceNRect.centerY());
        unrotate.mapRect(sourceNRect);

        android.util.Log.d(TAG, "prepareSourceRect: <>>><>>> 01 >> " + (sourceNRect.width() / sourceNRect.height()) + " " + targetDisplayRatio);

        android.util.Log.d(TAG, "prepareSourceRect: >>> " + sourceNRect + " " + sourceNRect.centerX() + " " + sourceNRect.centerY());

        // Each limit is the smaller of the crop's own size and twice the distance from its center
        // to the nearer image edge, so the crop can shrink about its center without crossing an
        // edge. In the ratio 4 example, hMax is min(6000, 4000, 4000) = 4000.
        float hMax = Math.min(sourceNRect.width(), Math.min(sourceNRect.centerX() * 2, (imageWidth - sourceNRect.centerX()) * 2));
        float vMax = Math.min(sourceNRect.height(), Math.min(sourceNRect.centerY() * 2, (imageHeight - sourceNRect.centerY()) * 2));

        int udegree = (int) userRotate;
        // Only rotations that truncate to exactly 90 or 270 swap which dimension each limit
        // compares against; other angles keep the unrotated limits.
        if (udegree == 90 || udegree == 270) {
            try {
                hMax = Math.min(sourceNRect.height(), Math.min(sourceNRect.centerX() * 2, (imageWidth - sourceNRect.centerX()) * 2));
                vMax = Math.min(sourceNRect.width(), Math.min(sourceNRect.centerY() * 2, (imageHeight - sourceNRect.centerY()) * 2));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // One factor for both axes keeps the aspect ratio. In the ratio 4 example the factor is
        // 4000/6000, which gives 4000 by 1000 pixels, still 4:1.
        float ratio = Math.min(hMax / sourceNRect.width(), vMax / sourceNRect.height());

        float sc;
        float sh;
        float sw;
        float sww;
        sc = sourceNRect.centerX();
        sh = sourceNRect.centerY();
        sww = sourceNRect.width();
        sw = sourceNRect.height();
        float halfWidth = sww * ratio / 2;
        sourceNRect.left = sc - halfWidth;
        float halfHeight = sw * ratio / 2;
        sourceNRect.top = sh - halfHeight;
        sourceNRect.right = sc + halfWidth;
        sourceNRect.bottom = sh + halfHeight;

        android.util.Log.d(TAG, "prepareSourceRect: >>>> " + sourceNRect + " " + sourceNRect.centerX() + " " + sourceNRect.centerY() + " " + ratio);


        // Divides back by the image size so the result is in the same normalized units as the
        // input.
        sourceNRect.left /= imageWidth;
        sourceNRect.top /= imageHeight;
        sourceNRect.right /= imageWidth;
        sourceNRect.bottom /= imageHeight;

        android.util.Log.d(TAG, "prepareSourceRect: " + userRotate + " " + sourceNRect + " " + sourceRect + " " + imageWidth + " " + imageHeight);

        return sourceNRect;
    }

    /**
     * Builds a matrix from bitmap pixels to a displayViewWidth by displayViewHeight area at the
     * origin. It moves the crop center to the origin, rotates, scales the crop to fill the area (a
     * negative x scale mirrors about the center), then moves the origin to the area's center.
     */
    public static Matrix prepareMatrix(RectF sourceRect, int imageWidth, int imageHeight, float userRotate, boolean flip, int displayViewWidth, int displayViewHeight) {

        Matrix unrotate = new Matrix();
        RectF sourceNRect = new RectF(sourceRect);
        sourceNRect.left *= imageWidth;
        sourceNRect.top *= imageHeight;
        sourceNRect.right *= imageWidth;
        sourceNRect.bottom *= imageHeight;

        android.util.Log.d(TAG, "prepareMatrix: " + sourceNRect + " " + sourceNRect.width() + " " + sourceNRect.height());

        // preTranslate on a fresh matrix followed by post operations makes the steps run in order:
        // center, rotate, scale, translate.
        unrotate.preTranslate(sourceNRect.centerX() * -1, sourceNRect.centerY() * -1);
        unrotate.postRotate(userRotate);

        // For the pixel crop 1000 to 3000 by 750 to 2250 and a 500x375 view, both scales are 0.25.
        float scaleX = (1.0f * displayViewWidth) / sourceNRect.width();
        float scaleY = (1.0f * displayViewHeight) / sourceNRect.height();

        int udegree = (int) userRotate;
        // At 90 or 270 degrees the rotated crop's width lies along the view's height, so each
        // scale divides by the other crop side.
        if (udegree == 90 || udegree == 270) {
            scaleX = (1.0f * displayViewWidth) / sourceNRect.height();
            scaleY = (1.0f * displayViewHeight) / sourceNRect.width();
        }


        unrotate.postScale(((flip) ? -1 : 1) * scaleX, scaleY);
        // The halves use integer division, so a 375-pixel view is centered at 187.
        unrotate.postTranslate(displayViewWidth / 2, displayViewHeight / 2);

        return unrotate;
    }

    /**
     * A non-empty replace path takes precedence over the page's original file path, and an empty
     * string counts as unset.
     */
    private static String getFilePath(CollectionMediaDescriptorDatabase.Page page) {
        Log.d(TAG, "getFilePath: " + page.getReplacePath() + " ");
        return page.getReplacePath() != null && !page.getReplacePath().isEmpty() ? page.getReplacePath() : page.getFilePath();
    }

    public static boolean isAnalysing() {
        return analysing;
    }

    /**
     * The flag is static, so setting it changes every later createPage call in the process until
     * it is set again.
     */
    public static void setAnalysing(boolean analysing) {
        LayoutEngine.analysing = analysing;
    }

    public static boolean isSupportBleeding() {
        return supportBleeding;
    }

    /**
     * Read by each createPage call when it fills its BuildParams.
     */
    public static void setSupportBleeding(boolean supportBleeding) {
        LayoutEngine.supportBleeding = supportBleeding;
    }
}
