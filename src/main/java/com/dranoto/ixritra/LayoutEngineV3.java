/*
 * Lays out and renders photo-book pages, one per director item, and also exposes the layout step
 * on its own through drawLayout. process walks every cluster, classifies each item as the first,
 * last or a middle page, calls drawLayout on a shared 640x360 canvas, and saves the result as JPEG
 * using a caller-supplied path format. drawLayout measures each media's size, then picks one of
 * three placements: a similar-photo arrangement for small SIMILAR-tagged groups, a raw XML layout
 * for panoramas or a lone landscape middle page, or the native layout builder driven by the page
 * type. It then builds a frame tree whose children carry one rectangle and source id per media
 * and, unless only rectangles are wanted, draws the mapped bitmaps. The measured or computed
 * rectangles come back in a Result.
 */
package com.dranoto.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.demo.videostory.R;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.Source;
import com.dranoto.ixritra.layout.SourceMapper;
import com.dranoto.ixritra.layout.impl.FrameImpl;
import com.dranoto.ixritra.layout.impl.RectImpl;
import com.dranoto.ixritra.layout.impl.SourceImpl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class LayoutEngineV3 {
    private static final String TAG = LayoutEngineV3.class.getCanonicalName();

    private Context context;
    /**
     * Passed to String.format with the running page index as the only argument, so it should hold
     * exactly one integer conversion such as %04d.
     */
    private String filePathFormat;
    private List<MediaCluster> mediaClusterList;

    public LayoutEngineV3(Context context, List<MediaCluster> mediaClusterList, String filePathFormat) {
        this.context = context;
        this.mediaClusterList = mediaClusterList;
        this.filePathFormat = filePathFormat;
    }

    public void process() {
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Advances only after a successful write, keeping file numbers contiguous when an item
        // fails.
        int index = 0;
        for (MediaCluster mediaCluster : mediaClusterList) {
            List<DirectorItem> directorItems = mediaCluster.getDirectorItems();

            for (final DirectorItem directorItem : directorItems) {
                Log.d(TAG, "process: " + directorItem.getTagList());
                try {
                    // LAST is tested after FIRST, so a run with one cluster holding one item ends
                    // up LAST.
                    PageType pageType = PageType.MIDDLE;
                    // indexOf returns the first equal element, so an item or cluster that appears
                    // twice is classified by its first position.
                    if (mediaClusterList.indexOf(mediaCluster) == 0 && mediaCluster.getDirectorItems().indexOf(directorItem) == 0) {
                        pageType = PageType.FIRST;
                    }

                    if (mediaClusterList.indexOf(mediaCluster) == mediaClusterList.size() - 1 && mediaCluster.getDirectorItems().indexOf(directorItem) == mediaCluster.getDirectorItems().size() - 1) {
                        pageType = PageType.LAST;
                    }

                    // The remaining parameters keep their defaults: white background, autocorrect
                    // off, not rendering, full drawing.
                    LayoutEngineV3.drawLayout(new LayoutEngineV3.Params()
                            .setContext(context)
                            .setCanvas(canvas)
                            .setDirectorItem(directorItem)
                            .setPageType(pageType)
                    );

                    // The caller's format must already contain the full path, since nothing is
                    // prefixed here.
                    String filePath = String.format(filePathFormat, index);
                    FileOutputStream out = new FileOutputStream(filePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();

                    directorItem.setLayoutPath(filePath);

                    index++;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The bitmap served every page, so it is recycled only once all pages are written.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Returns the per-media rectangles in media-list order; an IOException from the calls inside
     * reaches the caller, while an XmlPullParserException is printed and the result is still
     * returned with the rectangles computed so far. The canvas is used only when drawing, so it
     * may be left unset when calculateRectanglesOnly is true.
     */
    public static LayoutEngineV3.Result drawLayout(final LayoutEngineV3.Params params) throws IOException {
        LayoutEngineV3.Result result = new LayoutEngineV3.Result();
        final Context context = params.getContext();
        final DirectorItem directorItem = params.getDirectorItem();

        Frame frame = null;

        // One rectangle per media; the array index doubles as the source id used by the mapper
        // below.
        int numberOfMedia = directorItem.getMediaList().size();
        RectF[] rectangles = new RectF[numberOfMedia];
        int i = 0;
        for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {
            media.isPortrait();
            // Each slot starts as the media's decoded size as reported by MediaUtils.
            rectangles[i] = MediaUtils.decodeImageFileForSize(context, media.getFilePath());
            i++;
        }
        // Result keeps this same array, so the in-place updates made further down are what the
        // caller receives.
        result.setRectangles(rectangles);
        try {
            Log.d(TAG, "process: " + directorItem.getFirstMedia().isPanorama());
            Log.d(TAG, "drawLayout: " + directorItem.getMediaList().size() + " " + directorItem.getTagList() + " " + directorItem.getTagList().contains(DirectorItemTag.SIMILAR));
            Log.d(TAG, "drawLayout: 010- " + directorItem.getFirstMedia().isPortrait() + " " + params.getPageType() + " " + directorItem.getMediaList().size());
            // Small similar groups take this path, e.g. three SIMILAR-tagged photos; a fifth photo
            // sends even a SIMILAR item to the other branches.
            if (directorItem.getMediaList().size() <= 4 && directorItem.getTagList().contains(DirectorItemTag.SIMILAR)) {
                Log.d(TAG, "drawLayout: 0001 ");

                new SimilarPhotoLayoutBuilderV2(rectangles).build();


                FrameImpl frameImpl = new FrameImpl();
                frame = frameImpl;
                // Root frame gets id -1, which the mapper turns into null, so the root draws no
                // photo of its own.
                frameImpl.setSource(new SourceImpl().setId(-1));

                int sourceIndex = 0;
                for (int index = 0; index < numberOfMedia; index++) {
                    RectF rect = rectangles[index];

                    // Each child frame takes its rectangle's edges and the media's index as source
                    // id, linking the frame to the media for the mapper.
                    FrameImpl f = new FrameImpl(new RectImpl.FactorRectLTRBImpl(rect.left, rect.top, rect.right, rect.bottom), new SourceImpl().setId(sourceIndex));
                    frameImpl.addFrame(f);

                    sourceIndex++;
                }
            } else if (directorItem.getFirstMedia().isPanorama() || (!directorItem.getFirstMedia().isPortrait() && params.getPageType() == PageType.MIDDLE && directorItem.getMediaList().size() == 1)) {
                Log.d(TAG, "process: 0000");
                frame = FrameImpl.load(context, R.raw.photo_book_layout_0001_pan);
            } else {
                NativeLayoutBuilder.BuildParams buildParams = new NativeLayoutBuilder.BuildParams();
                // The page type's native name selects the draw mode, e.g. FIRST gives
                // RIGHT_HALF_ONLY; Enum.valueOf throws IllegalArgumentException if no constant has
                // that name.
                buildParams.setDrawMode(NativeLayoutBuilder.DrawMode.valueOf(params.getPageType().getNativeName()));
                NativeLayoutBuilder.Image[] images = new NativeLayoutBuilder.Image[numberOfMedia];
                for (int index = 0; index < numberOfMedia; index++) {
                    NativeLayoutBuilder.Image image = new NativeLayoutBuilder.Image();
                    // The native builder receives only each image's measured width and height.
                    image.setSize(new NativeLayoutBuilder.Size()
                            .setWidth(rectangles[index].width())
                            .setHeight(rectangles[index].height()));

                    images[index] = image;
                }

                buildParams.setImages(images);
                // After this call each image's target rect holds its placement on the page.
                NativeLayoutBuilder.build(buildParams);


                for (int index = 0; index < numberOfMedia; index++) {
                    // Overwrites the measured sizes in place with the target placement, which the
                    // shared array also passes back through the result.
                    rectangles[index].left = images[index].getTargetRect().getLeft();
                    rectangles[index].top = images[index].getTargetRect().getTop();
                    rectangles[index].right = images[index].getTargetRect().getRight();
                    rectangles[index].bottom = images[index].getTargetRect().getBottom();
                }


                FrameImpl frameImpl = new FrameImpl();
                frame = frameImpl;
                frameImpl.setSource(new SourceImpl().setId(-1));

                int sourceIndex = 0;
                for (int index = 0; index < numberOfMedia; index++) {
                    RectF rect = rectangles[index];

                    FrameImpl f = new FrameImpl(new RectImpl.FactorRectLTRBImpl(rect.left, rect.top, rect.right, rect.bottom), new SourceImpl().setId(sourceIndex));
                    frameImpl.addFrame(f);

                    sourceIndex++;
                }
            }

            // When only rectangles are wanted, nothing is drawn and the canvas is never touched.
            if (!params.isCalculateRectanglesOnly()) {
                // Cleared first because the caller may hand in a canvas that still holds a
                // previous page.
                params.getCanvas().drawColor(params.getBackgroundColor());
                frame.onMapSource(new SourceMapper() {
                    @Override
                    public Source map(Source source) {
                        int id = source.getId();

                        if (id < 0 || id >= directorItem.getMediaList().size()) {
                            return null;
                        }

                        MediaDescriptorDatabase.Media media = directorItem.getMediaList().get(id);

                        // Rendering mode loads the image sized to the canvas width; otherwise the
                        // plain loader is used; both honour the autocorrect flag.
                        if (params.isRendering()) {
                            Bitmap bitmap = MediaUtils.getImageForRendering(context, media.getFilePath(), params.getEnableAutoCorrect(), params.getCanvas().getWidth());

                            return new SourceImpl.BitmapSourceImpl(bitmap).setDrawType(source.getDrawType());
                        } else {
                            Bitmap bitmap = MediaUtils.getImage(context, media.getFilePath(), params.getEnableAutoCorrect());

                            return new SourceImpl.BitmapSourceImpl(bitmap).setDrawType(source.getDrawType());
                        }
                    }
                });
                frame.onDraw(context, params.getCanvas());
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each native name must equal a NativeLayoutBuilder.DrawMode constant name, since drawLayout
     * resolves it with valueOf.
     */
    public enum PageType {
        FIRST("RIGHT_HALF_ONLY"),
        MIDDLE("FULL"),
        LAST("LEFT_HALF_ONLY");

        private String nativeName;

        PageType(String nativeName) {
            this.nativeName = nativeName;
        }

        public String getNativeName() {
            return nativeName;
        }
    }

    /**
     * Chained setters returning this; unset fields keep the defaults below, and context and
     * directorItem must be set before drawLayout reads them.
     */
    public static class Params {
        private Context context;
        private Canvas canvas;
        private DirectorItem directorItem;
        private Boolean enableAutoCorrect = false;
        private int backgroundColor = Color.WHITE;
        private PageType pageType = PageType.MIDDLE;
        private boolean rendering;
        private boolean calculateRectanglesOnly = false;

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

        public DirectorItem getDirectorItem() {
            return directorItem;
        }

        public Params setDirectorItem(DirectorItem directorItem) {
            this.directorItem = directorItem;
            return this;
        }

        public Boolean getEnableAutoCorrect() {
            return enableAutoCorrect;
        }

        public Params setEnableAutoCorrect(Boolean enableAutoCorrect) {
            this.enableAutoCorrect = enableAutoCorrect;
            return this;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public Params setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public PageType getPageType() {
            return pageType;
        }

        public Params setPageType(PageType pageType) {
            this.pageType = pageType;
            return this;
        }

        public boolean isRendering() {
            return rendering;
        }

        public Params setRendering(boolean rendering) {
            this.rendering = rendering;
            return this;
        }

        public boolean isCalculateRectanglesOnly() {
            return calculateRectanglesOnly;
        }

        public Params setCalculateRectanglesOnly(boolean calculateRectanglesOnly) {
            this.calculateRectanglesOnly = calculateRectanglesOnly;
            return this;
        }
    }

    /**
     * Holds the rectangle array drawLayout produced, indexed like the item's media list.
     */
    public static class Result {
        private RectF[] rectangles;

        public RectF[] getRectangles() {
            return rectangles;
        }

        public Result setRectangles(RectF[] rectangles) {
            this.rectangles = rectangles;
            return this;
        }
    }
}
