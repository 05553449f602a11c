/*
 * Builds a print product description from an album's pages and cover, writes it as pretty-printed
 * JSON to product.json in the app's files directory, and returns it. Each createJson overload
 * loads all pages and groups them into surfaces: key 0 is the cover and spread n sits under key
 * n+1. It turns each page's stored source into an image element with a crop and a target, then
 * applies the book-wide background. A last pass turns rotation and horizontal flip into a remapped
 * crop plus an orientation code. Sources are read and written through the GpsClientDb DAO under
 * "page:" or "cover:" keys, and an element appears only when such a source exists or, in
 * local-test mode, from the page's own file.
 */
package com.dranoto.v3.gps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;

import com.google.gson.GsonBuilder;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.gps.db.GpsClientDb;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.MetaInfo;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Surface;
import com.dranoto.v3.gps.model.Template;
import com.dranoto.v3.ixritra.JsonEngine;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import com.dranoto.v3.theme.ThemeEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Used through the single instance from getInstance, so its instance fields act as process-wide
 * state: pageBgElement and mapPageBgElementList set by one build are still seen by the next, and
 * by builds started on other threads.
 */
public class GpsClient {

    private static final String TAG = GpsClient.class.getName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final GpsClient INSTANCE = new GpsClient();

    /**
     * Prefix of the lookup key for a page's source; pushSource and getSource both build "page:"
     * followed by the page id, for example "page:17", so both must keep using this constant.
     */
    public static final String KEY_PREFIX_PAGE = "page:";
    /**
     * Prefix of cover source keys; getCoverSource and pushCoverSource append "." then the type
     * then the album id, giving for example "cover:.title42" for type title and album id 42.
     */
    public static final String KEY_PREFIX_COVER = "cover:";
    /**
     * The three TYPE_COVER values are both part of the cover source key and switch labels in
     * createCoverSurface, so they must stay compile-time constant strings; changing one leaves any
     * source stored under the old key unreachable.
     */
    public static final String TYPE_COVER_TITLE = "title";
    public static final String TYPE_COVER_SUB_TITLE = "sub.title";
    public static final String TYPE_COVER_SPINE = "spine";

    // pages with an index above maxPageIndex are ignored
    public static int maxPageIndex = 0; // 0: no limit

    /**
     * Copied into MetaInfo by getMetaInfo at the end of each build; it stays null until
     * setFirebaseTokenId is called, and then the device token is written as null.
     */
    public static String firebaseTokenId;
    /**
     * Right-to-left flag read and written only through isRtl and setRtl; the createJson overloads
     * take their own rtl argument or pass false, and do not read this field.
     */
    private static boolean rtl;

    // page background element added to surfaces whose page background is THEME
    private Element pageBgElement;

    // page background elements keyed by surface index
    private Map<Integer, List<Element>> mapPageBgElementList;

    /**
     * Static map of cover asset sizes keyed by string, exposed through getMapCoverAssetsSize and
     * setMapCoverAssetsSize.
     */
    public static Map<String, Size> mapCoverAssetsSize;

    public static GpsClient getInstance() {
        return INSTANCE;
    }

    // ASYNC, API for testing
    public void asyncCreateJson(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final String bookId, final String orderId, final int pageWidth, final int pageHeight) {
        // Runs the rtl-free createJson on the shared thread pool executor with localTest forced to
        // true, so pages without a stored source fall back to their local file; the returned
        // Product is discarded and only product.json shows the result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The trailing true is what createJson reads as localTest[0].
                createJson(context, ixriTra, bookId, orderId, pageWidth, pageHeight, true);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Left-to-right entry point: passes rtl false, so a single opening page goes on the right and
     * a single closing page on the left.
     */
    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String bookId, String orderId, int pageWidth, int pageHeight, boolean... localTest) {
        return createJson(context, false, ixriTra, bookId, orderId, pageWidth, pageHeight, localTest);
    }

    //=====================================================================================
    public Product createJson(Context context, boolean rtl, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String bookId, String orderId,
                              int pageWidth, int pageHeight, boolean... localTest) {

        Log.d(TAG, "createJson: +" + rtl);
        // prepareAllPages runs before the query, so whatever it changes on the pages is in the
        // list read next; the list is read once and not reloaded during the build.
        ixriTra.editor().prepareAllPages(context);

        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId());

        // Template version is 2.0 when LayoutEngine reports bleeding support and 1.0 otherwise.
        // This overload adds no page or spread template itself and later reads "page", "spread"
        // and "cover" from the product's template map as the Product constructor left it.
        Product product = new Product(LayoutEngine.isSupportBleeding()?2.0f:1.0f);

        // Keyed by surface position: 0 is the cover and spread n is stored under n+1. Iterating by
        // key order therefore yields the cover first and then the spreads in order, whatever the
        // order of the page list.
        SparseArray<Surface> surfaceSparseArray = new SparseArray<>();

        // Cover surface
        surfaceSparseArray.put(0, createCoverSurface(context, ixriTra, product, (localTest != null && localTest.length > 0 ? localTest[0] : false)));

        // Each page either opens a new surface for its spread or joins the one its partner page
        // already opened; only BOOK, CAPTION and PAGE_NUMBER pages become elements.
        for (CollectionMediaDescriptorDatabase.Page page : pageList) {

            // Skips negative indexes, and when maxPageIndex is positive skips pages above it: with
            // a limit of 10, page 10 is kept and page 11 skipped. A negative limit makes the whole
            // condition true for every page, leaving only the cover.
            if (page.getPageIndex() < 0 || !(getMaxPageIndex() == 0 || (getMaxPageIndex() > 0 && page.getPageIndex() <= getMaxPageIndex()))) {
                continue;
            }

            // Pairs pages by integer division: page 0 gives spread 0, pages 1 and 2 give spread 1,
            // pages 3 and 4 give spread 2, so page 0 stands alone and each later pair shares a
            // spread.
            int surfaceIndex = (int) (page.getPageIndex() + 1) / 2;

            // The sparse key is spread plus one because key 0 already holds the cover.
            Surface surface = surfaceSparseArray.get(surfaceIndex + 1);

            Log.i(TAG, "createJson: spreadIndex: " + surfaceIndex + ", surface: " + surface);

            // Type, page side, index and background are set only when the surface is first
            // created. They therefore come from whichever page of the spread comes first in
            // pageList, and the partner page's background is not consulted.
            if (surface == null) {
                surface = new Surface();

                // A single opening page becomes a one-page surface, placed on the right in
                // left-to-right books and on the left when rtl is true.
                if (surfaceIndex==0 && ixriTra.isStartWithSinglePage()) {
                    surface.setType(Surface.Type.PAGE);
                    surface.setPageSide(rtl? Surface.PageSide.LEFT: Surface.PageSide.RIGHT);
                }

                // The last spread index is (pages - 1) / 2 with integer division; for 21 pages
                // that is 10, so a single closing page on spread 10 goes on the left, or on the
                // right when rtl is true.
                if (surfaceIndex==(ixriTra.getNumberOfPages()-1)/2 && ixriTra.isEndWithSinglePage()) {
                    surface.setType(Surface.Type.PAGE);
                    surface.setPageSide(rtl? Surface.PageSide.RIGHT: Surface.PageSide.LEFT);
                }

                // Surface indexes are strings offset by two because the cover is "1": spread 0
                // becomes "2" and spread 1 becomes "3". The rotation pass relies on "1" meaning
                // the cover.
                surface.setSurfaceIndex("" + (surfaceIndex + 2));

                // Only an Rgb page background colours the surface here; the other options are
                // handled after the loop. Any exception is printed and the surface is still
                // stored.
                try {
                    if (page.getPageBackground() != null) {
                        if (surface.getBackgroundColor() == null) {
                            CollectionMediaDescriptorDatabase.ColorOption pageBackground = page.getPageBackground();
                            if (pageBackground != null && pageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                                CollectionMediaDescriptorDatabase.ColorOption.Rgb pageBackroundRgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) pageBackground;
                                if (pageBackroundRgb != null) {
                                    Log.i(TAG, "createJson: pageBackground: " + pageBackground + ", pageBackroundRgb: " + pageBackroundRgb);
                                    int backgroundColor = pageBackroundRgb.getColor();
                                    // intToColor turns the ARGB int into the "0xRRGGBBAA" text
                                    // written to the product.
                                    surface.setBackgroundColor(intToColor(backgroundColor));
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Stored before elements are added, so the partner page of this spread finds it on
                // a later iteration.
                surfaceSparseArray.put(surfaceIndex + 1, surface);
            }

            // Other page types fall through without adding anything, yet the surface created above
            // is kept even if it ends up with no elements.
            switch (page.getPageType()) {
                case BOOK:
                case CAPTION:
                case PAGE_NUMBER: {
                    // Looks up the stored source for "page:<id>", where an AWS S3 entry wins over
                    // a file entry.
                    Source source = getSource(context, page);

                    // Local-test mode: a page with no stored source gets a file source built from
                    // its own path. A null path becomes an empty original file, so the build can
                    // run without uploads.
                    if (localTest != null && localTest.length > 0 && localTest[0]) {
                        if (source == null) {
                            Source.FileSource fileSource = new Source.FileSource();
                            source = fileSource;
                            fileSource.setPath(page.getFilePath());
                            if (page.getFilePath() != null) {
                                source.setOriginalFile(page.getFilePath());
                            } else {
                                source.setOriginalFile("");
                            }
                        }
                    }

                    // Outside local-test mode, a page with no stored source is left out of the
                    // surface without any log.
                    if (source != null) {
                        // preferRect, when set, replaces the page's sourceRect as the starting
                        // crop.
                        CollectionMediaDescriptorDatabase.Page.Rect sourceRect = page.getSourceRect();
                        if (page.getPreferRect() != null) {
                            sourceRect = page.getPreferRect();
                        }
                        Log.d(TAG, "createJson: sourceRect = " + sourceRect + " " + page.getPageType());

                        // User rotation and flip from PageX are stored on the source before any
                        // crop is computed, because prepareSourceRect below and the rotation pass
                        // both read them from the source.
                        JsonEngine.PageX pageX = new JsonEngine.PageX(page);
                        source.setRotate(pageX.getUserRotation());
                        source.setFlipHorizontal(pageX.getFlip());

                        // Only photo pages get a computed crop here; captions and page numbers are
                        // set to the full image just below.
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                            // preprare source rect
                            CollectionMediaDescriptorDatabase.Page.Rect target = page.getLayoutRect();

                            // The layout rect's x range spans two page widths, hence the factor 2.
                            // For a target of (0, 0, 0.5, 1) on 1000 by 1500 pages the ratio is 2
                            // x 0.5 x 1000 / (1 x 1500) = 0.667, the shape of one page.
                            float targetAspectRatio = 2.0f * (float) (target.getRight() - target.getLeft()) * pageWidth
                                    / ((float) (target.getBottom() - target.getTop()) * pageHeight);

                            Log.i(TAG, "createJson: 1 targetAspectRatio: " + targetAspectRatio);

                            // The original file is decoded for its dimensions, which
                            // prepareSourceRect needs together with the relative rect.
                            RectF imageSize = MediaUtils.decodeImageFileForSize(context, source.getOriginalFile());

                            // prepareSourceRect receives the stored rect, the image width and
                            // height, the user rotation and the target ratio; its result becomes
                            // the source crop.
                            RectF cropRect = LayoutEngine.prepareSourceRect(
                                    new RectF((float) sourceRect.left,
                                            (float) sourceRect.top,
                                            (float) sourceRect.right,
                                            (float) sourceRect.bottom),
                                    imageSize.width(),
                                    imageSize.height(),
                                    source.getRotate(),
                                    targetAspectRatio);

                            source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));
                        }

                        // Caption and page-number images are never cropped; both get the full unit
                        // rect.
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                            source.setCrop(new Rect(0, 0, 1, 1));
                        }

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.PAGE_NUMBER) {
                            source.setCrop(new Rect(0, 0, 1, 1));
                        }

                        Element element = new Element();
                        element.setType(Element.Type.IMAGE);
                        element.setSource(source);

                        // Photo elements go to the front of the list and captions and page numbers
                        // to the back, so within a surface the photo comes first whatever the page
                        // order.
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                            surface.getElements().add(0, element);
                        }

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                            surface.getElements().add(element);
                        }

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.PAGE_NUMBER) {
                            surface.getElements().add(element);
                        }

                        // The target is the page's layout rect unchanged, in the same
                        // spread-relative units used for the ratio above.
                        CollectionMediaDescriptorDatabase.Page.Rect target = page.getLayoutRect();
                        element.setTarget(new Rect(target.left, target.top, target.right, target.bottom));
                    }
                    break;
                }
            }

        }

        // The book-wide option drives the passes below: AUTO_CONTRAST recolours each surface,
        // while Rgb and THEME colour the page and spread templates. equals is called on it, so it
        // must not be null.
        CollectionMediaDescriptorDatabase.ColorOption bookAllPageBackground = ixriTra.getBookAllPageBackground();

        // With a page limit the count is the limit plus two, for example 12 for a limit of 10;
        // otherwise it is the album's page count minus one.
        if (getMaxPageIndex() > 0) {
            product.setPages(getMaxPageIndex() + 2);
        } else {
            product.setPages((int) (ixriTra.getNumberOfPages() - 1));
        }

        // SparseArray keeps keys sorted, so surfaces are added cover first and then spread by
        // spread.
        for (int i = 0; i < surfaceSparseArray.size(); i++) {
            int key = surfaceSparseArray.keyAt(i);
            Surface surface = surfaceSparseArray.get(key);

            // AUTO_CONTRAST overrides any colour set earlier, the cover's included. The index
            // passed is (key - 1) * 2 - 1: key 2 (spread 1) asks for index 1 and key 3 asks for
            // index 3, the first page of each pair.
            if (bookAllPageBackground.equals(CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST)) {
                int color = FunkyColorUtils.calculateAverageColor(context, ixriTra.getIxriTraId(), (key - 1) * 2 - 1);
                String rgbaString = intToColor(color);
                surface.setBackgroundColor(rgbaString);
            }

            product.getSurfaces().add(surface);
        }

        product.setBookId(bookId);
        product.setOrderId(orderId);

        // An Rgb book background puts the same colour on both the page and spread templates rather
        // than on single surfaces.
        if (bookAllPageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
            CollectionMediaDescriptorDatabase.ColorOption.Rgb rgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) bookAllPageBackground;
            product.getTargetTemplate().get("page").setBackgroundColor(intToColor(rgb.getColor()));
            product.getTargetTemplate().get("spread").setBackgroundColor(intToColor(rgb.getColor()));
        }

        // get cover theme color
        if (bookAllPageBackground.equals(CollectionMediaDescriptorDatabase.ColorOption.THEME)) {
            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());
            Log.d(TAG, "createCoverSurface: "+coverLayout+ " "+ixriTra.getCoverTemplate());
            if (coverLayout != null) {
                product.getTargetTemplate().get("page").setBackgroundColor(intToColor(coverLayout.getPageColor()));
                product.getTargetTemplate().get("spread").setBackgroundColor(intToColor(coverLayout.getPageColor()));
            }
        }

        // ROTATION ADJUSTMENT
        for (Surface surface : product.getSurfaces()) {
            for (Element element : surface.getElements()) {
                Source source = element.getSource();
                if (source != null) {
                    // Orientation 1 stays in place for a source that has no rotation and no flip.
                    source.setOrientation(1);

                    // ROTATION
                    if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                        // The size is decoded again from the original file because this pass has
                        // only the source and not the page.
                        RectF imageSize = MediaUtils.decodeImageFileForSize(context, source.getOriginalFile());

                        // Sized the same way as the photo crop: target width times two page
                        // widths, over target height times page height.
                        float measuredWidth = (float) (element.getTarget().width() * 2 * pageWidth);
                        float measuredHeight = (float) (element.getTarget().height() * pageHeight);

                        // Cover elements are measured against the "cover" template instead of the
                        // page size; when rtl is true, both width and height use the template
                        // height.
                        if (surface.getSurfaceIndex().equals("1")) {
                            Template template = product.getTargetTemplate().get("cover");
                            measuredWidth = (float) (element.getTarget().width() * template.getWidth());
                            measuredHeight = (float) (element.getTarget().height() * template.getHeight());

                            Log.i(TAG, "createJson: 3 measuredWidth: " + measuredWidth + ", measuredHeight: " + measuredHeight);

                            if (rtl) {
                                measuredWidth = (float) (element.getTarget().width() * template.getHeight());
                                measuredHeight = (float) (element.getTarget().height() * template.getHeight());

                                Log.i(TAG, "createJson: 3 isRTL measuredWidth: " + measuredWidth + ", measuredHeight: " + measuredHeight);
                            }
                        }

                        // A zero-height target gives Infinity or NaN here; Gson is set below to
                        // write such values.
                        float targetAspectRatio = measuredWidth/ measuredHeight;

                        Log.i(TAG, "createJson: 3 targetAspectRatio: "+targetAspectRatio
                                +" measuredWidth: "+ measuredWidth+", measuredHeight: "+ measuredHeight+", source.isFlipHorizontal(): "+ source.isFlipHorizontal()+", source.getRotate(): "+ source.getRotate());

                        // For rotated or flipped photos this is the second pass through
                        // prepareSourceRect, now starting from the crop already stored on the
                        // source.
                        RectF cropRect = LayoutEngine.prepareSourceRect(
                                new RectF((float) source.getCrop().getLeft(),
                                        (float) source.getCrop().getTop(),
                                        (float) source.getCrop().getRight(),
                                        (float) source.getCrop().getBottom()),
                                imageSize.width(),
                                imageSize.height(),
                                source.getRotate(),
                                targetAspectRatio);

                        // PREPARE OUTPUT PARAMETER
                        Matrix matrix = new Matrix();
                        // The matrix works in unit crop coordinates and rotates about the centre
                        // (0.5, 0.5). At 90 degrees a crop of (0, 0, 0.5, 1) maps to (0, 0, 1,
                        // 0.5).
                        matrix.setRotate(source.getRotate(), 0.5f, 0.5f);

                        // The mirror is applied after the rotation, about the same centre, so x
                        // becomes 1 - x.
                        if (source.isFlipHorizontal()) {
                            matrix.postScale(-1, 1, 0.5f, 0.5f);
                        }

                        // mapRect replaces cropRect with the axis-aligned bounds of the
                        // transformed rect; for right-angle rotations these bounds are the rotated
                        // rect itself.
                        matrix.mapRect(cropRect);

                        source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));

                        try {
                            // On the cover, S3 sources whose file name contains
                            // "text__spine_title" get the full unit crop back, discarding the
                            // remap. The type check guards the cast; any exception, such as from a
                            // null file name, is printed and the remapped crop stays.
                            if (surface.getSurfaceIndex().equals("1")) { //Cover page
                                if (source.getType()!=null && source.getType() == Source.Type.AWS_S3) {
                                    Log.i(TAG, "createJson: ((Source.AwsS3Source) source).getFileName(): "+((Source.AwsS3Source) source).getFileName());

                                    if (((Source.AwsS3Source) source).getFileName().contains("text__spine_title")) {
                                        source.setCrop(new Rect(0, 0, 1, 1));
                                    }
                                }

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Push adjust to Properties.orientation

                        switch (source.getRotate()) {
                            // Orientation codes: a flip without rotation gives 2, 90 gives 6 or 5
                            // with flip, 180 gives 3, and 270 gives 8 or 7 with flip. Any other
                            // rotation value leaves the code at 1.
                            case 0:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(2);
                                }
                                break;
                            case 90:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(5);
                                } else {
                                    source.setOrientation(6);
                                }
                                break;
                            case 180:
                                // A 180 degree turn plus a horizontal flip equals a vertical flip,
                                // so the source is rewritten as rotate 0 with flipVertical true
                                // and orientation 4.
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(4);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(3);
                                }
                                break;
                            case 270:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(7);
                                } else {
                                    source.setOrientation(8);
                                }
                                break;
                        }
                    }
                }
            }
        }

        // A failure while gathering meta info is printed and the product is still serialised.
        try {
            product.setMetaInfo(getMetaInfo(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // serializeSpecialFloatingPointValues lets Gson write NaN and Infinity, which the ratio
        // divisions can produce, instead of throwing.
        String json = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);

        try {
            // product.json is overwritten on every build; write failures are only printed, and the
            // product is returned either way.
            FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), "product.json"));
            fileOutputStream.write(json.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "createJson: -");

        // The returned product is the same object that was serialised.
        return product;
    }


    /**
     * Overload taking page and spread sizes. It puts its own templates with a fixed bleed of 13 on
     * each side and applies no page limit. It has no rtl, so a single opening page always goes
     * right and a single closing page always goes left.
     */
    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String bookId, String orderId, int pageWidth, int pageHeight,
                              int spreadWidth, int spreadHeight, boolean... localTest) {

        Log.d(TAG, "createJson: +2");
        // As in the other overloads, pages are prepared before they are queried.
        ixriTra.editor().prepareAllPages(context);

        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId());

        // The template version still follows LayoutEngine's bleeding support here.
        Product product = new Product(LayoutEngine.isSupportBleeding()?2.0f:1.0f);

        Log.i(TAG, "createJson: pageWidth: " + pageWidth + ", pageHeight: " + pageHeight + ", spreadWidth: " + spreadWidth + ", spreadHeight: " + spreadHeight);
        // Replaces any page template from the Product constructor with the given size and a bleed
        // rect of 13 on every side; the spread template is replaced the same way on the next line.
        product.getTargetTemplate().put("page", new Template(pageWidth, pageHeight, new Rect(13, 13, 13, 13)));
        product.getTargetTemplate().put("spread", new Template(spreadWidth, spreadHeight, new Rect(13, 13, 13, 13)));

        SparseArray<Surface> surfaceSparseArray = new SparseArray<>();

        // Cover surface
        surfaceSparseArray.put(0, createCoverSurface(context, ixriTra, product, (localTest != null && localTest.length > 0 ? localTest[0] : false)));

        // maxPageIndex is not consulted here, so every page with a non-negative index is
        // processed.
        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            if (page.getPageIndex() < 0) {
                continue;
            }

            // The same pairing applies: page 0 alone on spread 0, pages 1 and 2 on spread 1, pages
            // 3 and 4 on spread 2.
            int surfaceIndex = (int) (page.getPageIndex() + 1) / 2;

            Surface surface = surfaceSparseArray.get(surfaceIndex + 1);
            if (surface == null) {
                surface = new Surface();

                // The page sides are fixed: right for a single opening page and left for a single
                // closing page.
                if (surfaceIndex==0 && ixriTra.isStartWithSinglePage()) {
                    surface.setType(Surface.Type.PAGE);
                    surface.setPageSide(Surface.PageSide.RIGHT);
                }

                if (surfaceIndex==(ixriTra.getNumberOfPages()-1)/2 && ixriTra.isEndWithSinglePage()) {
                    surface.setType(Surface.Type.PAGE);
                    surface.setPageSide(Surface.PageSide.LEFT);
                }

                surface.setSurfaceIndex("" + (surfaceIndex + 2));

                // The same Rgb-only page background rule applies, and only the first page of a
                // spread to be listed sets it.
                try {
                    if (page.getPageBackground() != null) {
                        if (surface.getBackgroundColor() == null) {
                            CollectionMediaDescriptorDatabase.ColorOption pageBackground = page.getPageBackground();
                            if (pageBackground != null && pageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                                CollectionMediaDescriptorDatabase.ColorOption.Rgb pageBackroundRgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) pageBackground;
                                if (pageBackroundRgb != null) {
                                    Log.i(TAG, "createJson: pageBackground: " + pageBackground + ", pageBackroundRgb: " + pageBackroundRgb);
                                    int backgroundColor = pageBackroundRgb.getColor();
                                    surface.setBackgroundColor(intToColor(backgroundColor));
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                surfaceSparseArray.put(surfaceIndex + 1, surface);
            }

            switch (page.getPageType()) {
                case BOOK:
                case CAPTION:
                case PAGE_NUMBER: {
                    // Source lookup and the local-test file fallback work as in the rtl overload.
                    Source source = getSource(context, page);

                    if (localTest != null && localTest.length > 0 && localTest[0]) {
                        if (source == null) {
                            Source.FileSource fileSource = new Source.FileSource();
                            source = fileSource;
                            fileSource.setPath(page.getFilePath());
                            if (page.getFilePath() != null) {
                                source.setOriginalFile(page.getFilePath());
                            } else {
                                source.setOriginalFile("");
                            }
                        }
                    }

                    if (source != null) {
                        CollectionMediaDescriptorDatabase.Page.Rect sourceRect = page.getSourceRect();
                        if (page.getPreferRect() != null) {
                            sourceRect = page.getPreferRect();
                        }

                        Log.d(TAG, "createJson: sourceRect = " + sourceRect + " " + page.getPageType());

                        JsonEngine.PageX pageX = new JsonEngine.PageX(page);
                        source.setRotate(pageX.getUserRotation());
                        source.setFlipHorizontal(pageX.getFlip());

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                            // preprare source rect
                            CollectionMediaDescriptorDatabase.Page.Rect target = page.getLayoutRect();

                            // The ratio uses pageWidth and pageHeight, not the spread size. A
                            // target of (0.5, 0, 1, 1) on 1200 by 900 pages gives 2 x 0.5 x 1200 /
                            // 900 = 1.333.
                            float targetAspectRatio = 2.0f * (float) (target.getRight() - target.getLeft()) * pageWidth
                                    / ((float) (target.getBottom() - target.getTop()) * pageHeight);

                            Log.i(TAG, "createJson: 1 targetAspectRatio: " + targetAspectRatio);

                            RectF imageSize = MediaUtils.decodeImageFileForSize(context, source.getOriginalFile());

                            RectF cropRect = LayoutEngine.prepareSourceRect(
                                    new RectF((float) sourceRect.left,
                                            (float) sourceRect.top,
                                            (float) sourceRect.right,
                                            (float) sourceRect.bottom),
                                    imageSize.width(),
                                    imageSize.height(),
                                    source.getRotate(),
                                    targetAspectRatio);

                            source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));
                        }

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                            source.setCrop(new Rect(0, 0, 1, 1));
                        }

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.PAGE_NUMBER) {
                            source.setCrop(new Rect(0, 0, 1, 1));
                        }

                        Element element = new Element();
                        element.setType(Element.Type.IMAGE);
                        element.setSource(source);

                        // The photo is inserted at the front and the overlays appended, as before.
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                            surface.getElements().add(0, element);
                        }

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                            surface.getElements().add(element);
                        }

                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.PAGE_NUMBER) {
                            surface.getElements().add(element);
                        }

                        CollectionMediaDescriptorDatabase.Page.Rect target = page.getLayoutRect();
                        element.setTarget(new Rect(target.left, target.top, target.right, target.bottom));
                    }
                    break;
                }
            }

        }

        CollectionMediaDescriptorDatabase.ColorOption bookAllPageBackground = ixriTra.getBookAllPageBackground();

        // Here the page count is always the album's count minus one.
        product.setPages((int) (ixriTra.getNumberOfPages() - 1));

        for (int i = 0; i < surfaceSparseArray.size(); i++) {
            int key = surfaceSparseArray.keyAt(i);
            Surface surface = surfaceSparseArray.get(key);

            // The AUTO_CONTRAST index rule is the same: key 3 asks for index 3.
            if (bookAllPageBackground.equals(CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST)) {
                int color = FunkyColorUtils.calculateAverageColor(context, ixriTra.getIxriTraId(), (key - 1) * 2 - 1);
                String rgbaString = intToColor(color);
                surface.setBackgroundColor(rgbaString);
            }

            product.getSurfaces().add(surface);
        }

        product.setBookId(bookId);
        product.setOrderId(orderId);

        if (bookAllPageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
            CollectionMediaDescriptorDatabase.ColorOption.Rgb rgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) bookAllPageBackground;
            product.getTargetTemplate().get("page").setBackgroundColor(intToColor(rgb.getColor()));
            product.getTargetTemplate().get("spread").setBackgroundColor(intToColor(rgb.getColor()));
        }

        // get cover theme color
        if (bookAllPageBackground.equals(CollectionMediaDescriptorDatabase.ColorOption.THEME)) {
            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());
            Log.d(TAG, "createCoverSurface: "+coverLayout+ " "+ixriTra.getCoverTemplate());
            if (coverLayout != null) {
                product.getTargetTemplate().get("page").setBackgroundColor(intToColor(coverLayout.getPageColor()));
                product.getTargetTemplate().get("spread").setBackgroundColor(intToColor(coverLayout.getPageColor()));
            }
        }

        // ROTATION ADJUSTMENT
        for (Surface surface : product.getSurfaces()) {
            for (Element element : surface.getElements()) {
                Source source = element.getSource();
                if (source != null) {
                    source.setOrientation(1);

                    // ROTATION
                    if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                        RectF imageSize = MediaUtils.decodeImageFileForSize(context, source.getOriginalFile());

                        float measuredWidth = (float) (element.getTarget().width() * 2 * pageWidth);
                        float measuredHeight = (float) (element.getTarget().height() * pageHeight);

                        // Cover elements use the "cover" template's width and height on both axes.
                        if (surface.getSurfaceIndex().equals("1")) {
                            Template template = product.getTargetTemplate().get("cover");
                            measuredWidth = (float) (element.getTarget().width() * template.getWidth());
                            measuredHeight = (float) (element.getTarget().height() * template.getHeight());
                        }

                        float targetAspectRatio = measuredWidth/ measuredHeight;

                        Log.i(TAG, "createJson: 3 targetAspectRatio: "+targetAspectRatio
                                +" measuredWidth: "+ measuredWidth+", measuredHeight: "+ measuredHeight+", source.isFlipHorizontal(): "+ source.isFlipHorizontal()+", source.getRotate(): "+ source.getRotate());
                        // The crop is recomputed from the current source crop with the rotation
                        // and measured ratio.
                        RectF cropRect = LayoutEngine.prepareSourceRect(
                                new RectF((float) source.getCrop().getLeft(),
                                        (float) source.getCrop().getTop(),
                                        (float) source.getCrop().getRight(),
                                        (float) source.getCrop().getBottom()),
                                imageSize.width(),
                                imageSize.height(),
                                source.getRotate(),
                                targetAspectRatio);

                        // PREPARE OUTPUT PARAMETER
                        Matrix matrix = new Matrix();
                        // The rotation is about the unit centre, followed by an optional mirror
                        // about x = 0.5.
                        matrix.setRotate(source.getRotate(), 0.5f, 0.5f);

                        if (source.isFlipHorizontal()) {
                            matrix.postScale(-1, 1, 0.5f, 0.5f);
                        }

                        matrix.mapRect(cropRect);

                        source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));

                        try {
                            // Only the spine title text gets its full crop restored on the cover
                            // in this overload.
                            if (surface.getSurfaceIndex().equals("1")) { //Cover page
                                if (source.getType()!=null && source.getType() == Source.Type.AWS_S3) {
                                    Log.i(TAG, "createJson: ((Source.AwsS3Source) source).getFileName(): "+((Source.AwsS3Source) source).getFileName());

                                    if (((Source.AwsS3Source) source).getFileName().contains("text__spine_title")) {
                                        source.setCrop(new Rect(0, 0, 1, 1));
                                    }
                                }

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Push adjust to Properties.orientation

                        switch (source.getRotate()) {
                            case 0:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(2);
                                }
                                break;
                            case 90:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(5);
                                } else {
                                    source.setOrientation(6);
                                }
                                break;
                            case 180:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(4);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(3);
                                }
                                break;
                            case 270:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(7);
                                } else {
                                    source.setOrientation(8);
                                }
                                break;
                        }
                    }
                }
            }
        }

        try {
            product.setMetaInfo(getMetaInfo(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Serialisation and the file write match the rtl overload.
        String json = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), "product.json"));
            fileOutputStream.write(json.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "createJson: -");

        return product;
    }

    // ARGB int to "0xRRGGBBAA"
    public static String intToColor(int backgroundColor) {
        // Formats the int as eight hex digits, with negative values written in two's complement,
        // then moves the leading alpha byte to the end: 0xFF336699 gives "ff336699" and then
        // "0x336699ff".
        String rgbaString = String.format("%08x", backgroundColor);
        // substring(2) holds the RGB digits and substring(0, 2) the alpha digits.
        rgbaString = "0x" + rgbaString.substring(2) + rgbaString.substring(0, 2);
        return rgbaString;
    }

    /**
     * Builds surface "1" of type COVER: each layout image gets an element placed inside the mask
     * rect, then the title, subtitle and spine each get a text element. It also records the
     * layout's gps id as the product's cover id. Image elements are inserted at the front and text
     * elements appended.
     */
    public Surface createCoverSurface(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Product product, boolean localTest){

        Log.i(TAG, "createCoverSurface: "+localTest);
        Surface surface = new Surface();
        surface.setSurfaceIndex("1");
        surface.setType(Surface.Type.COVER);

        // The layout engine is reset to defaults and its cover list reloaded before the lookup, so
        // each call reads the layouts afresh.
        CoverLayoutEngine.setDefaultLayoutSetting();
        CoverLayoutEngine.loadCoverList(context);
        CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());

        Log.d(TAG, "createCoverSurface: "+coverLayout );
        // With no matching layout, no image elements or cover id are set, but the text elements
        // below are still built.
        if (coverLayout!=null) {
            Log.d(TAG, "createCoverSurface: coverLayout.getGpsId() = "+coverLayout.getGpsId());
            product.setCoverId(coverLayout.getGpsId());

            for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                Log.d(TAG, "createCoverSurface: "+element );
                if (element instanceof CoverLayoutEngine.Image) {
                    CoverLayoutEngine.Image image = (CoverLayoutEngine.Image) element;

                    // The shift by -0.5 and doubling of x map the x range 0.5 to 1 onto 0 to 1: a
                    // left of 0.75 becomes 0.5 and a right of 1 stays 1.
                    RectF coverRect = image.getRect();
                    Log.i(TAG, "createCoverSurface: >>> " + coverRect);
                    coverRect.offset(-0.5f, 0);
                    coverRect.left *= 2;
                    coverRect.right *= 2;
                    Log.i(TAG, "createCoverSurface: >>>> " + coverRect);

                    //Get mask rect relative coordinate in cover and relative to the whole cover
                    RectF maskRect = new RectF(0.5140471f, 0.014047077f, 0.9929765f, 0.9859529f);

                    Log.i(TAG, "createCoverSurface: >>>>> " + maskRect);

                    // Scales the rect by the mask's width and height, then shifts it by the mask's
                    // top-left corner. A rect of (0, 0, 1, 1) thus becomes exactly maskRect, and
                    // smaller rects land proportionally inside it.
                    coverRect.left *= maskRect.width();
                    coverRect.top *= maskRect.height();
                    coverRect.right *= maskRect.width();
                    coverRect.bottom *= maskRect.height();
                    coverRect.left += maskRect.left;
                    coverRect.top += maskRect.top;
                    coverRect.right += maskRect.left;
                    coverRect.bottom += maskRect.top;

                    Log.i(TAG, "createCoverSurface: >>>>>> " + coverRect);

                    // The element's target takes coverRect's final bounds, relative to the whole
                    // cover.
                    CollectionMediaDescriptorDatabase.Page.Rect target = new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0.5).setTop(0).setRight(1).setBottom(1);
                    target.setLeft(coverRect.left).setTop(coverRect.top).setRight(coverRect.right).setBottom(coverRect.bottom);

                    // Only BACK images use cover index 1; every other image type reads cover page
                    // 0.
                    int coverIndex = 0;
                    switch (image.getImageType()) {
                        case BACK:
                            coverIndex = 1;
                            break;
                    }
                    // When no cover page exists for that index, the image is skipped.
                    CollectionMediaDescriptorDatabase.Page page = CollectionMediaDescriptorDatabase.Pages.queryCoverPage(context, ixriTra.getIxriTraId(), coverIndex);

                    if (page != null) {
                        // pick source
                        Source source = getSource(context, page);

                        // The local-test fallback uses the cover page's file path; unlike page
                        // elements, a null path gets no empty-string replacement.
                        if (localTest && source == null) {
                            Source.FileSource fileSource = new Source.FileSource();
                            source = fileSource;
                            fileSource.setPath(page.getFilePath());
                            source.setOriginalFile(page.getFilePath());
                        }

                        if (source != null) {
                            CollectionMediaDescriptorDatabase.Page.Rect sourceRect = page.getSourceRect();
                            if (page.getPreferRect() != null) {
                                sourceRect = page.getPreferRect();
                            }

                            JsonEngine.PageX pageX = new JsonEngine.PageX(page);
                            source.setRotate(pageX.getUserRotation());
                            source.setFlipHorizontal(pageX.getFlip());

                            Element element1 = new Element();
                            element1.setType(Element.Type.IMAGE);
                            element1.setSource(source);

                            // The size is decoded from the page's own file path, not from the
                            // source's original file.
                            RectF imageSize = MediaUtils.decodeImageFileForSize(context, page.getFilePath());

                            // Without a stored crop, a centre crop is derived: the target rect,
                            // with x doubled, is scaled to fit inside the image, centred and
                            // normalised. For a 4000 by 3000 image and a 1 by 1 target the scale
                            // is 3000, giving a centred 3000 by 3000 crop, which is (0.125, 0,
                            // 0.875, 1).
                            if (sourceRect == null) {
                                // Get svg target size ratio relative to image
                                RectF rectF = new RectF((float) target.getLeft() * 2, (float) target.getTop(), (float) target.getRight() * 2, (float) target.getBottom());
                                float scale = Math.min(imageSize.width() * 1.0f / rectF.width(), imageSize.height() * 1.0f / rectF.height());
                                // Clamped to the image size so the crop cannot exceed it; the int
                                // casts and the integer division by 2 drop fractions.
                                int targetWidth = (int) Math.min(rectF.width() * scale, imageSize.width());
                                int targetHeight = (int) Math.min(rectF.height() * scale, imageSize.height());

                                // Adjust to center-crop
                                rectF = new RectF(imageSize.width() / 2.0f - targetWidth / 2, imageSize.height() / 2.0f - targetHeight / 2,
                                        imageSize.width() / 2.0f + targetWidth / 2, imageSize.height() / 2.0f + targetHeight / 2);
                                rectF.left = rectF.left / imageSize.width();
                                rectF.top = rectF.top / imageSize.height();
                                rectF.right = rectF.right / imageSize.width();
                                rectF.bottom = rectF.bottom / imageSize.height();

                                sourceRect = new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(rectF.left).setTop(rectF.top).setRight(rectF.right).setBottom(rectF.bottom);
                            }

                            // Adjust crop rectangle according to user-rotation:
                            RectF cropRect = LayoutEngine.prepareSourceRect(
                                    new RectF((float) sourceRect.left,
                                            (float) sourceRect.top,
                                            (float) sourceRect.right,
                                            (float) sourceRect.bottom),
                                    imageSize.width(),
                                    imageSize.height(),
                                    pageX.getUserRotation(),
                                    coverRect.width() * 5303.0f / (coverRect.height() * 2634.0f));

                            // The crop comes from prepareSourceRect, using the user rotation and a
                            // target ratio from coverRect's width over its height, each scaled by
                            // a fixed constant.
                            source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));

                            element1.setTarget(new Rect(target.left, target.top, target.right, target.bottom));

                            // Inserted at the front, so image elements precede the text elements
                            // appended later.
                            surface.getElements().add(0, element1);
                        }
                    }
                }

                // A layout's solid COVER colour becomes the surface background only when its gps
                // id is exactly "no"; getGpsId must not be null here.
                if (coverLayout.getGpsId().equals("no")) {
                    if (element instanceof CoverLayoutEngine.Color) {
                        CoverLayoutEngine.Color colorElement = (CoverLayoutEngine.Color) element;
                        if (colorElement.getTarget() == CoverLayoutEngine.Color.Type.COVER) {
                            surface.setBackgroundColor(intToColor(colorElement.getColor()));
                        }
                    }
                }
            }
        }

        // for sub-title, spine, title
        String[] texts = new String[] {TYPE_COVER_TITLE, TYPE_COVER_SUB_TITLE, TYPE_COVER_SPINE };
        // The theme for the same cover template supplies the three text target rects; none of the
        // lookups below is guarded, so a missing theme or entry throws out of the build.
        ThemeEngine.Theme theme = ThemeEngine.getTheme(context, ixriTra.getCoverTemplate());
        // Each text type gets an element with a target, but the element is added only when a
        // source exists.
        for (String type : texts) {
            Element element = new Element();
            element.setType(Element.Type.IMAGE);

            // The source is read from "cover:." plus type plus album id, the key pushCoverSource
            // writes.
            Source source = getCoverSource(context, ixriTra, type);

            switch (type) {
                case TYPE_COVER_TITLE: {
                    // The title and subtitle come from the front cover section and the spine title
                    // from the spine section.
                    final ThemeEngine.Rect target = theme
                            .get("COVER")
                            .get("FRONT_COVER")
                            .get("TITLE")
                            .getTargetRect();
                    element.setTarget(new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom()));
                    break;
                }
                case TYPE_COVER_SUB_TITLE: {
                    final ThemeEngine.Rect target = theme
                            .get("COVER")
                            .get("FRONT_COVER")
                            .get("SUB_TITLE")
                            .getTargetRect();
                    element.setTarget(new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom()));
                    break;
                }
                case TYPE_COVER_SPINE: {
                    final ThemeEngine.Rect target = theme
                            .get("COVER")
                            .get("SPINE")
                            .get("TITLE")
                            .getTargetRect();
                    element.setTarget(new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom()));
                    break;
                }
            }

            // In local-test mode, a missing text source falls back to the album's first cover
            // photo.
            if (localTest && source == null) {
                Source.FileSource fileSource = new Source.FileSource();
                source = fileSource;
                fileSource.setPath(ixriTra.getBookCoverPhoto(context, 0));
                source.setOriginalFile(ixriTra.getBookCoverPhoto(context, 0));
            }

            if (source != null) {
                // Text images are never cropped.
                RectF coverRect = new RectF(0, 0, 1, 1);
                source.setCrop(new Rect(coverRect.left, coverRect.top, coverRect.right, coverRect.bottom));
                element.setSource(source);

                surface.getElements().add(element);
            }

        }

        return surface;
    }

    /**
     * Looks up a page's source under "page:" plus the page id.
     */
    public Source getSource(Context context, CollectionMediaDescriptorDatabase.Page page) {
        return getSource(context, KEY_PREFIX_PAGE + page.getId());
    }

    /**
     * Returns the first AWS S3 source for the key, otherwise the first file source, otherwise
     * null; when both kinds exist the S3 entry wins.
     */
    private Source getSource(Context context, String key) {
        // pick source
        Source source = null;

        // The DAO is fetched through GpsClientDb.getInstance(context) on each call.
        List<Source.AwsS3Source> awsS3Sources = GpsClientDb.getInstance(context).getGpsClientDao().getAwsS3Sources(key);
        if (awsS3Sources != null && !awsS3Sources.isEmpty()) {
            source = awsS3Sources.get(0);
        }

        if (source == null) {
            List<Source.FileSource> fileSources = GpsClientDb.getInstance(context).getGpsClientDao().getFileSource(key);
            if (fileSources != null && !fileSources.isEmpty()) {
                source = fileSources.get(0);
            }
        }

        return source;
    }

    /**
     * Builds the key exactly as pushCoverSource does; the two must change together.
     */
    public Source getCoverSource(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String type) {
        return getSource(context, KEY_PREFIX_COVER + "." + type + ixriTra.getIxriTraId());
    }

    /**
     * Cover sources store the album's first cover photo as their original file.
     */
    public void pushCoverSource(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String type, Source source) {
        pushSource(context, source, KEY_PREFIX_COVER + "." + type + ixriTra.getIxriTraId(), ixriTra.getBookCoverPhoto(context, 0));
    }

    /**
     * Page sources store the page's file path as their original file, which the build later
     * decodes for the image size.
     */
    public void pushSource(Context context, CollectionMediaDescriptorDatabase.Page page, Source source) {
        pushSource(context, source, KEY_PREFIX_PAGE + page.getId(), page.getFilePath());
    }

    /**
     * Writes by replacement: both source tables are cleared for the key first, so after a push
     * only the pushed source is stored under that key.
     */
    private void pushSource(Context context, Source source, String key, String originalFile) {
        // Clearing both tables keeps an older S3 entry from beating a newly pushed file source in
        // getSource.
        deleteSource(context, key);

        // Key and original file are set on the caller's object before the insert, so the caller
        // sees both changes.
        source.setKey(key);
        source.setOriginalFile(originalFile);

        // A source that is neither a FileSource nor an AwsS3Source is not inserted, although the
        // key has already been cleared.
        if (source instanceof Source.FileSource) {
            Source.FileSource s = (Source.FileSource) source;
            GpsClientDb.getInstance(context).getGpsClientDao().insertSource(s);
        }

        if (source instanceof Source.AwsS3Source) {
            Source.AwsS3Source s = (Source.AwsS3Source) source;
            GpsClientDb.getInstance(context).getGpsClientDao().insertSource(s);
        }
    }

    private void deleteSource(Context context, String key) {
        GpsClientDb.getInstance(context).getGpsClientDao().deleteAwsS3Sources(key);
        GpsClientDb.getInstance(context).getGpsClientDao().deleteFileSource(key);
    }

    /**
     * Logs on every read; the rtl overload calls this several times per page.
     */
    public static int getMaxPageIndex() {
        Log.i(TAG, "getMaxPageIndex: maxPageIndex: "+maxPageIndex);
        return maxPageIndex;
    }

    /**
     * The limit is static and stays in force for later builds until it is set back to 0.
     */
    public static void setMaxPageIndex(int maxPageIndex) {
        Log.i(TAG, "setMaxPageIndex: maxPageIndex: "+maxPageIndex);
        GpsClient.maxPageIndex = maxPageIndex;
    }

    /**
     * Fills app version, device, OS, OS version, device token and language, each in its own try
     * block, so one failure leaves the other fields set.
     */
    public static MetaInfo getMetaInfo(Context context) {
        MetaInfo metaInfo = new MetaInfo();

        // app version
        try {
            String appVersion = "";
            // Reads the version name of the running app's own package.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;

            metaInfo.setAppVersion(appVersion);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // device info
        try {
            // Manufacturer and model joined by a space.
            String device = Build.MANUFACTURER + " " + Build.MODEL;
            metaInfo.setDevice(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // os info
        try {
            String os = "Android";
            metaInfo.setOS(os);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // os version
        try {
            // The user-visible Android release string.
            String osVer = Build.VERSION.RELEASE;
            metaInfo.setOSVersion(osVer);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // device token
        try {
            // get metaInfo firebase token id
            String firebaseTokenId = getFirebaseTokenId();
            // Null unless setFirebaseTokenId was called earlier.
            metaInfo.setDeviceToken(firebaseTokenId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // user's language
        try {
            Locale appLocale = Locale.getDefault();
            // Language and country joined by a hyphen, such as "en-US"; a locale without a country
            // gives "en-".
            String language = String.format("%s-%s", appLocale.getLanguage(), appLocale.getCountry());
            metaInfo.setLanguage(language);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            Log.i(TAG, "getMetaInfo: metaInfo.toString(): "+metaInfo.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return metaInfo;
    }

    /**
     * Returns the package name and version name as "<package>_v<version>", for example
     * "com.example.app_v2.1"; any failure returns "none_info".
     */
    public static String getCurrentAppInfo(Context context) {
        String packageName = "none", version = "none";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
            version = packageInfo.versionName;
            String currentAppInfo = packageName + "_" + "v" + version;

            Log.i(TAG, "getCurrentAppInfo: appInfo: " + currentAppInfo);

            return currentAppInfo;
        } catch (Throwable e) {
            e.printStackTrace();
            return "none_info";
        }
    }

    public static String getFirebaseTokenId() {
        return firebaseTokenId;
    }

    /**
     * Stored statically; the next getMetaInfo call picks it up.
     */
    public static void setFirebaseTokenId(String token) {
        GpsClient.firebaseTokenId = token;
    }

    public Element getPageBgElement() {
        return pageBgElement;
    }
    /**
     * Kept on the shared instance and not cleared after a build.
     */
    public void setPageBgElement(Element pageBgElement) {
        this.pageBgElement = pageBgElement;
    }

    public Map<Integer, List<Element>> getMapPageBgElementList() {
        return mapPageBgElementList;
    }

    /**
     * Map keys are sparse surface keys, spread index plus one, as the THEME branch looks them up.
     */
    public void setMapPageBgElementList(Map<Integer, List<Element>> mapPageBgElementList) {
        this.mapPageBgElementList = mapPageBgElementList;
    }

    /**
     * Stores one page-background element on the shared instance and delegates to the full
     * overload; the element stays set for later calls.
     */
    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String bookId, String orderId,
                              int pageWidth, int pageHeight, Rect pageBleed, int spreadWidth, int spreadHeight, Rect spreadBleed, float templateVersion, boolean rtl,
                              Element pageBgElement, boolean... localTest) {

        Log.i(TAG, "createJson: +4");
        setPageBgElement(pageBgElement);

        return createJson(context, ixriTra, bookId, orderId, pageWidth, pageHeight, pageBleed, spreadWidth, spreadHeight, spreadBleed, templateVersion, rtl, localTest);
    }

    /**
     * Stores the per-surface element map and delegates; when the map is non-empty, the THEME
     * branch uses it in place of pageBgElement.
     */
    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String bookId, String orderId,
                              int pageWidth, int pageHeight, Rect pageBleed, int spreadWidth, int spreadHeight,
                              Rect spreadBleed, float templateVersion, boolean rtl, Map<Integer, List<Element>> mapPageBgElementList, boolean... localTest) {

        Log.i(TAG, "createJson: +5");
        setMapPageBgElementList(mapPageBgElementList);

        return createJson(context, ixriTra, bookId, orderId, pageWidth, pageHeight, pageBleed, spreadWidth, spreadHeight, spreadBleed, templateVersion, rtl, localTest);
    }

    /**
     * Full overload: the caller gives the template version, page and spread sizes with bleeds, and
     * rtl. It also resolves THEME and automatic page backgrounds per surface. It skips pages whose
     * crop is missing or all zero, sets z-indexes, and drops surfaces that end up empty.
     */
    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String bookId, String orderId,
                              int pageWidth, int pageHeight, Rect pageBleed, int spreadWidth, int spreadHeight,
                              Rect spreadBleed, float templateVersion, boolean rtl, boolean... localTest) {

        Log.d(TAG, "createJson: +3");
        ixriTra.editor().prepareAllPages(context);

        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId());

        Product product = new Product(templateVersion);

        Log.i(TAG, "createJson: pageWidth: " + pageWidth + ", pageHeight: " + pageHeight + ", spreadWidth: " + spreadWidth + ", spreadHeight: " + spreadHeight);
        // The page and spread templates are replaced with the caller's sizes and bleed rects.
        product.getTargetTemplate().put("page", new Template(pageWidth, pageHeight, pageBleed));
        product.getTargetTemplate().put("spread", new Template(spreadWidth, spreadHeight, spreadBleed));

        SparseArray<Surface> surfaceSparseArray = new SparseArray<>();

        // Cover surface
        surfaceSparseArray.put(0, createCoverSurface(context, ixriTra, product, (localTest != null && localTest.length > 0 ? localTest[0] : false)));

        // There is no page limit here; every page with a non-negative index is processed.
        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            if (page.getPageIndex() < 0) {
                continue;
            }

            int surfaceIndex = (int) (page.getPageIndex() + 1) / 2;

            Surface surface = surfaceSparseArray.get(surfaceIndex + 1);
            if (surface == null) {
                surface = new Surface();

                if (surfaceIndex==0 && ixriTra.isStartWithSinglePage()) {
                    surface.setType(Surface.Type.PAGE);
                    // Page sides follow rtl: a single opening page goes left in rtl books and
                    // right otherwise, and a closing page goes the other way.
                    surface.setPageSide(rtl? Surface.PageSide.LEFT: Surface.PageSide.RIGHT);
                }

                if (surfaceIndex==(ixriTra.getNumberOfPages()-1)/2 && ixriTra.isEndWithSinglePage()) {
                    surface.setType(Surface.Type.PAGE);
                    surface.setPageSide(rtl? Surface.PageSide.RIGHT: Surface.PageSide.LEFT);
                }

                surface.setSurfaceIndex("" + (surfaceIndex + 2));

                try {
                    // Backgrounds resolve three ways: Rgb sets its colour, THEME uses the cover
                    // layout's page colour plus background elements, and any other option uses an
                    // average colour.
                    if (page.getPageBackground() != null && surface.getBackgroundColor() == null) {
                        CollectionMediaDescriptorDatabase.ColorOption pageBackground = page.getPageBackground();

                        if (pageBackground != null) {
                            if (pageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                                CollectionMediaDescriptorDatabase.ColorOption.Rgb pageBackroundRgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) pageBackground;
                                if (pageBackroundRgb != null) {
                                    int backgroundColor = pageBackroundRgb.getColor();
                                    surface.setBackgroundColor(intToColor(backgroundColor));

                                    Log.i(TAG, "createJson: PAGEBG COLOR pageIndex: " + page.getPageIndex() + ", backgroundColor: " + intToColor(backgroundColor));
                                }
                            } else if (pageBackground == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
                                try {
                                    // A null layout throws at getPageColor; the inner catch prints
                                    // it and this branch sets no background.
                                    CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());

                                    surface.setBackgroundColor(intToColor(coverLayout.getPageColor()));

                                    // A non-empty map wins: its list under key surfaceIndex + 1 is
                                    // added in order. A missing key makes the loop throw, which is
                                    // caught after the colour has already been set.
                                    if (getMapPageBgElementList() != null && getMapPageBgElementList().size() > 0) {
                                        for (Element element : getMapPageBgElementList().get(surfaceIndex + 1)) {
                                            surface.getElements().add(element);
                                        }
                                    } else {
                                        // Otherwise the single shared element is added only when
                                        // the layout defines a page background; the same Element
                                        // object is then added to every THEME surface.
                                        if (coverLayout.getPageBG() != null && getPageBgElement() != null ) {
                                            surface.getElements().add(getPageBgElement());
                                        }
                                    }

                                    Log.i(TAG, "createJson: PAGEBG THEME pageIndex: " + page.getPageIndex() + ", backgroundColor: " + intToColor(coverLayout.getPageColor()) + ", coverLayout.getPageBG(): " + coverLayout.getPageBG());
                                }catch (Throwable e){
                                    e.printStackTrace();
                                }

                            } else {
                                // Picks an odd page index by stepping even indexes back one: pages
                                // 3 and 4 both use 3, page 2 uses 1, and page 0 gives -1.
                                int targetIndex = page.getPageIndex().intValue();
                                if (page.getPageIndex() % 2 == 0){
                                    targetIndex = page.getPageIndex().intValue() - 1;
                                }
                                int averageColor = FunkyColorUtils.calculateAverageColor(context, ixriTra.getIxriTraId(), targetIndex);

                                surface.setBackgroundColor(intToColor(averageColor));

                                Log.i(TAG, "createJson: PAGEBG AUTO pageIndex:" + page.getPageIndex() + ", backgroundColor: " + intToColor(averageColor));
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                surfaceSparseArray.put(surfaceIndex + 1, surface);
            }

            switch (page.getPageType()) {
                case BOOK:
                case CAPTION:
                case PAGE_NUMBER: {
                    Source source = getSource(context, page);

                    if (localTest != null && localTest.length > 0 && localTest[0]) {
                        if (source == null) {
                            Source.FileSource fileSource = new Source.FileSource();
                            source = fileSource;
                            fileSource.setPath(page.getFilePath());
                            if (page.getFilePath() != null) {
                                source.setOriginalFile(page.getFilePath());
                            } else {
                                source.setOriginalFile("");
                            }
                        }
                    }

                    if (source != null) {
                        CollectionMediaDescriptorDatabase.Page.Rect sourceRect = page.getSourceRect();
                        if (page.getPreferRect() != null) {
                            sourceRect = page.getPreferRect();
                        }

                        // A null or all-zero crop rect counts as unusable: the page gets no
                        // element and is only logged. Rotation and flip are read only inside this
                        // check.
                        if (sourceRect!=null && (sourceRect.left!=0 || sourceRect.top!=0 || sourceRect.right!=0 || sourceRect.bottom!=0)) {
                            JsonEngine.PageX pageX = new JsonEngine.PageX(page);
                            source.setRotate(pageX.getUserRotation());
                            source.setFlipHorizontal(pageX.getFlip());

                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                // preprare source rect
                                CollectionMediaDescriptorDatabase.Page.Rect target = page.getLayoutRect();

                                // The ratio uses the same two-page-width factor: a target of (0,
                                // 0, 0.5, 1) on square pages gives 1.0.
                                float targetAspectRatio = 2.0f * (float) (target.getRight() - target.getLeft()) * pageWidth
                                        / ((float) (target.getBottom() - target.getTop()) * pageHeight);

                                Log.i(TAG, "createJson: 1 targetAspectRatio: " + targetAspectRatio);

                                RectF imageSize = MediaUtils.decodeImageFileForSize(context, source.getOriginalFile());

                                RectF cropRect = LayoutEngine.prepareSourceRect(
                                        new RectF((float) sourceRect.left,
                                                (float) sourceRect.top,
                                                (float) sourceRect.right,
                                                (float) sourceRect.bottom),
                                        imageSize.width(),
                                        imageSize.height(),
                                        source.getRotate(),
                                        targetAspectRatio);

                                source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));
                            }

                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                source.setCrop(new Rect(0, 0, 1, 1));
                            }

                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.PAGE_NUMBER) {
                                source.setCrop(new Rect(0, 0, 1, 1));
                            }

                            Element element = new Element();
                            element.setType(Element.Type.IMAGE);
                            element.setSource(source);

                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                // z-index 1 marks the photo, 2 a caption and 3 a page number. The
                                // photo is still inserted at index 0, ahead of any background
                                // elements added when the surface was created.
                                element.setzIndex(1);
                                surface.getElements().add(0, element);
                            }

                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                element.setzIndex(2);
                                surface.getElements().add(element);
                            }

                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.PAGE_NUMBER) {
                                element.setzIndex(3);
                                surface.getElements().add(element);
                            }

                            CollectionMediaDescriptorDatabase.Page.Rect target = page.getLayoutRect();
                            element.setTarget(new Rect(target.left, target.top, target.right, target.bottom));
                        }else{
                            try {
                                Log.i(TAG, "createJson: sourceRect is wrong!! skip this page!! - page.getFilePath(): "+page.getFilePath()+", page.getPageIndex(): "+page.getPageIndex());
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }
            }
        }

        CollectionMediaDescriptorDatabase.ColorOption bookAllPageBackground = ixriTra.getBookAllPageBackground();

        product.setPages((int) (ixriTra.getNumberOfPages() - 1));

        for (int i = 0; i < surfaceSparseArray.size(); i++) {
            int key = surfaceSparseArray.keyAt(i);
            Surface surface = surfaceSparseArray.get(key);

            // AUTO_CONTRAST is applied before the empty check, so a skipped surface is coloured
            // but not added.
            if (bookAllPageBackground.equals(CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST)) {
                int color = FunkyColorUtils.calculateAverageColor(context, ixriTra.getIxriTraId(), (key - 1) * 2 - 1);
                String rgbaString = intToColor(color);
                surface.setBackgroundColor(rgbaString);
            }

            // skip surfaces without elements
            try {
                // Surfaces with a null or empty element list are left out of the product,
                // including a cover with no elements, while setPages still counts every page.
                if (surface.getElements() == null) {
                    Log.i(TAG, "createJson: validate surface.getElements() is null!");
                    continue;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (surface.getElements() != null) {
                    Log.i(TAG, "createJson: validate surface.getElements().size(): " + surface.getElements().size());
                    if (surface.getElements().size() <= 0) {
                        Log.i(TAG, "createJson: validate surface.getElements().size() is 0!");
                        continue;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            product.getSurfaces().add(surface);
        }

        product.setBookId(bookId);
        product.setOrderId(orderId);

        if (bookAllPageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
            CollectionMediaDescriptorDatabase.ColorOption.Rgb rgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) bookAllPageBackground;
            product.getTargetTemplate().get("page").setBackgroundColor(intToColor(rgb.getColor()));
            product.getTargetTemplate().get("spread").setBackgroundColor(intToColor(rgb.getColor()));
        }

        // get cover theme color
        if (bookAllPageBackground.equals(CollectionMediaDescriptorDatabase.ColorOption.THEME)) {
            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra.getCoverTemplate());
            Log.d(TAG, "createCoverSurface: "+coverLayout+ " "+ixriTra.getCoverTemplate());
            if (coverLayout != null) {
                product.getTargetTemplate().get("page").setBackgroundColor(intToColor(coverLayout.getPageColor()));
                product.getTargetTemplate().get("spread").setBackgroundColor(intToColor(coverLayout.getPageColor()));
            }
        }

        // ROTATION ADJUSTMENT
        for (Surface surface : product.getSurfaces()) {
            // The rotation pass is repeated, with the rtl cover sizing.
            for (Element element : surface.getElements()) {
                Source source = element.getSource();
                if (source != null) {
                    source.setOrientation(1);

                    // ROTATION
                    if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                        RectF imageSize = MediaUtils.decodeImageFileForSize(context, source.getOriginalFile());

                        float measuredWidth = (float) (element.getTarget().width() * 2 * pageWidth);
                        float measuredHeight = (float) (element.getTarget().height() * pageHeight);

                        if (surface.getSurfaceIndex().equals("1")) {
                            Template template = product.getTargetTemplate().get("cover");
                            measuredWidth = (float) (element.getTarget().width() * template.getWidth());
                            measuredHeight = (float) (element.getTarget().height() * template.getHeight());

                            Log.i(TAG, "createJson: 3 measuredWidth: " + measuredWidth + ", measuredHeight: " + measuredHeight);

                            // In rtl books both cover measurements use the template height.
                            if (rtl) {
                                measuredWidth = (float) (element.getTarget().width() * template.getHeight());
                                measuredHeight = (float) (element.getTarget().height() * template.getHeight());

                                Log.i(TAG, "createJson: 3 isRTL measuredWidth: " + measuredWidth + ", measuredHeight: " + measuredHeight);
                            }
                        }

                        float targetAspectRatio = measuredWidth/ measuredHeight;

                        Log.i(TAG, "createJson: 3 targetAspectRatio: "+targetAspectRatio
                                +" measuredWidth: "+ measuredWidth+", measuredHeight: "+ measuredHeight+", source.isFlipHorizontal(): "+ source.isFlipHorizontal()+", source.getRotate(): "+ source.getRotate());
                        RectF cropRect = LayoutEngine.prepareSourceRect(
                                new RectF((float) source.getCrop().getLeft(),
                                        (float) source.getCrop().getTop(),
                                        (float) source.getCrop().getRight(),
                                        (float) source.getCrop().getBottom()),
                                imageSize.width(),
                                imageSize.height(),
                                source.getRotate(),
                                targetAspectRatio);

                        // PREPARE OUTPUT PARAMETER
                        Matrix matrix = new Matrix();
                        matrix.setRotate(source.getRotate(), 0.5f, 0.5f);

                        if (source.isFlipHorizontal()) {
                            matrix.postScale(-1, 1, 0.5f, 0.5f);
                        }

                        matrix.mapRect(cropRect);

                        source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));

                        try {
                            // On the cover, the full crop comes back for S3 sources whose name
                            // contains "text__title", "text__sub_title" or "text__spine_title".
                            if (surface.getSurfaceIndex().equals("1")) { //Cover page
                                if (source.getType()!=null && source.getType() == Source.Type.AWS_S3) {
                                    if (((Source.AwsS3Source) source).getFileName().contains("text__title") ||
                                            ((Source.AwsS3Source) source).getFileName().contains("text__sub_title") ||
                                            ((Source.AwsS3Source) source).getFileName().contains("text__spine_title")) {
                                        source.setCrop(new Rect(0, 0, 1, 1));
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Push adjust to Properties.orientation

                        switch (source.getRotate()) {
                            // The orientation codes are the same as in the other overloads,
                            // including the rewrite of 180 degrees with a flip into a vertical
                            // flip.
                            case 0:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(2);
                                }
                                break;
                            case 90:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(5);
                                } else {
                                    source.setOrientation(6);
                                }
                                break;
                            case 180:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(4);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(3);
                                }
                                break;
                            case 270:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(7);
                                } else {
                                    source.setOrientation(8);
                                }
                                break;
                        }
                    }
                }
            }
        }

        try {
            product.setMetaInfo(getMetaInfo(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String json = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);

        try {
            // product.json is overwritten, and the returned product is the one serialised.
            FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), "product.json"));
            fileOutputStream.write(json.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "createJson: -");

        return product;
    }


    /**
     * Static flag, separate from the rtl argument of createJson.
     */
    public static boolean isRtl() {
        return rtl;
    }

    public static void setRtl(boolean rtl) {
        GpsClient.rtl = rtl;
    }

    public static Map<String, Size> getMapCoverAssetsSize() {
        return mapCoverAssetsSize;
    }

    /**
     * Replaces the static asset-size map, which every caller then shares.
     */
    public static void setMapCoverAssetsSize(Map<String, Size> mapCoverAssetsSize) {
        GpsClient.mapCoverAssetsSize = mapCoverAssetsSize;
    }

}
