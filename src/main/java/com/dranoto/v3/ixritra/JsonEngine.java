/*
 * Builds the layout JSON for an IxriTra through static JsonBuilder calls. createJson runs an init,
 * add, toJsonString and Release sequence: it adds cover and cover-text images, one entry per
 * content page, named and per-page preview images and a cover template, then writes the text to
 * jane.json and returns it. It is synchronized on the singleton so two calls through it cannot
 * interleave that sequence, and createJsonAsync runs it on a background thread. The cover template
 * string yields both the template text and an index, which getCoverSize also passes to
 * JsonBuilder.getCoverSize along with the cover photo's bounds. getImageFileForPage renders a page
 * photo to a new JPEG when PageX reports rotation, flip or a preferred crop.
 */
package com.dranoto.v3.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.jb.JsonBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.preference.ImageUrl;
import com.dranoto.v3.preference.PreferenceStore;
import com.dranoto.v3.preference.PreviewUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Holds no instance state. Only createJson and createJsonAsync need the instance; every other
 * member is static.
 */
public class JsonEngine {
    private static final String TAG = JsonEngine.class.getName();

    /**
     * Eagerly created singleton. Its monitor is the lock taken by the synchronized createJson.
     */
    private static final JsonEngine INSTANCE = new JsonEngine();

    public static JsonEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Runs createJson on AsyncTask's shared thread pool and drops the returned string, so callers
     * get the output only from jane.json. Concurrent runs wait on createJson's lock.
     */
    public void createJsonAsync(final Context context, final String appVer, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Log.d(TAG, "doInBackground: +");
                createJson(context, appVer, ixriTra);
                Log.d(TAG, "doInBackground: -");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public synchronized String createJson(Context context, String appVer, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        // Opens a fresh builder session. Every later JsonBuilder call in this method adds to it
        // until Release.
        com.dranoto.jb.JsonBuilder.init(appVer);

        // Each page has one slot. Slots offset to offset+count-1 hold their own index and the rest
        // stay 0. With 24 pages and neither single flag: offset is 1, count is 24-1-1-1 = 21,
        // slots 1..21 hold 1..21, and slots 0, 22 and 23 hold 0. With both flags set: offset is 0,
        // count is 23, and slots 0..22 hold 0..22.
        int[] contentPages = new int[ixriTra.getNumberOfPages().intValue()];
        int offset = 0;
        long count = ixriTra.getNumberOfPages() - 1;
        // Without a single start page, index 0 is not content, so it is skipped by the offset and
        // taken off the count.
        if (!ixriTra.isStartWithSinglePage()) {
            offset = 1;
            count -= 1;
        }
        // Without a single end page, the last index is also taken off the count.
        if (!ixriTra.isEndWithSinglePage()) {
            count -= 1;
        }
        for (int i = offset; i < count + offset; i++) {
            contentPages[i] = i;
        }

        // The cover photo fills the whole area: start position 0,0, size fractions 1,1 and the
        // full source rect 0,0,1,1.
        ImageUrl coverUrl = PreferenceStore.getInstance().getCoverImageUrl(context, ixriTra);
        if (coverUrl != null) {
            com.dranoto.jb.JsonBuilder.addFrontCoverPhoto(
                    coverUrl.getImageUrl(), //imageUrl
                    "",                     //filepath,
                    0,                      //startXPosition,
                    0,                      //startYPosition,
                    1,                      //widthPercentageStart,
                    1,                      //heightPercentageStart
                    coverUrl.getWidth(),              //width,
                    coverUrl.getHeight(),             //height,
                    coverUrl.getOrientation(),        //orientation,
                    0,                      //sourceLeft,
                    0,                      //sourceTop,
                    1,                      //sourceWidth,
                    1,                      //sourceHeight
                    0
            );
        }

        // The front title, front subtitle and spine entries need only a non-null ImageUrl. The
        // title-page and colophon entries below also require a non-empty image URL.
        ImageUrl frontTitleUrl = PreferenceStore.getInstance().getCoverTextImageUrl(context, ixriTra, "front.cover.title");
        if (frontTitleUrl != null) {
            com.dranoto.jb.JsonBuilder.addFrontCoverTitleText(
                    ixriTra.getTitle(),           //Text
                    frontTitleUrl.getImageUrl(),  //ImageUrl
                    0,                              //startXPosition
                    0,                              //startYPosition
                    1,                              //width
                    1                               //height
            );
        }
        ImageUrl frontSubTitleUrl = PreferenceStore.getInstance().getCoverTextImageUrl(context, ixriTra, "front.cover.sub.title");
        if (frontSubTitleUrl != null) {
            com.dranoto.jb.JsonBuilder.addFrontCoverSubTitleText(
                    ixriTra.getSubtitle(),        //Text
                    frontSubTitleUrl.getImageUrl(), //ImageUrl
                    0,                              //startXPosition
                    0,                              //startYPosition
                    1,                              //width
                    1                               //height
            );
        }
        ImageUrl spineUrl = PreferenceStore.getInstance().getCoverTextImageUrl(context, ixriTra, "spine.title");
        if (spineUrl != null) {
            com.dranoto.jb.JsonBuilder.addSpineText(
                    ixriTra.getTitle(),           //Text
                    spineUrl.getImageUrl(),         //ImageUrl
                    0,                              //startXPosition
                    0,                              //startYPosition
                    1,                              //width
                    1                               //height
            );
        }
        ImageUrl titlePageTitleUrl = PreferenceStore.getInstance().getCoverTextImageUrl(context, ixriTra, "title.page.title");
        // An empty or null image URL leaves the title-page title unset, and the same check guards
        // the next three entries.
        if (titlePageTitleUrl != null && titlePageTitleUrl.getImageUrl() != null && !titlePageTitleUrl.getImageUrl().isEmpty()) {
            com.dranoto.jb.JsonBuilder.setTitlePageTitle(
                ixriTra.getTitle(),           //Text
                titlePageTitleUrl.getImageUrl()   //ImageUrl
            );
        }
        ImageUrl titlePageSubTitleUrl = PreferenceStore.getInstance().getCoverTextImageUrl(context, ixriTra, "title.page.sub.title");
        if (titlePageSubTitleUrl != null && titlePageSubTitleUrl.getImageUrl() != null && !titlePageSubTitleUrl.getImageUrl().isEmpty()) {
            com.dranoto.jb.JsonBuilder.setTitlePageSubTitle(
                ixriTra.getSubtitle(),           //Text
                titlePageSubTitleUrl.getImageUrl()   //ImageUrl
            );
        }

        ImageUrl colophonPageTitleUrl = PreferenceStore.getInstance().getCoverTextImageUrl(context, ixriTra, "colophon.page.title");
        if (colophonPageTitleUrl != null && colophonPageTitleUrl.getImageUrl() != null && !colophonPageTitleUrl.getImageUrl().isEmpty()) {
            com.dranoto.jb.JsonBuilder.setColophonPageTitle(
                ixriTra.getTitle(),           //Text
                colophonPageTitleUrl.getImageUrl()   //ImageUrl
            );
        }
        ImageUrl colophonSubTitleUrl = PreferenceStore.getInstance().getCoverTextImageUrl(context, ixriTra, "colophon.page.sub.title");
        if (colophonSubTitleUrl != null && colophonSubTitleUrl.getImageUrl() != null && !colophonSubTitleUrl.getImageUrl().isEmpty()) {
            com.dranoto.jb.JsonBuilder.setColophonPageSubTitle(
                ixriTra.getSubtitle(),           //Text
                colophonSubTitleUrl.getImageUrl()   //ImageUrl
            );
        }


        // Page preparation runs before queryAll reads the page rows below.
        ixriTra.editor().prepareAllPages(context);

        // queryAll receives contentPages with its repeated zeros. The index filter and the
        // page-number shift below decide which returned pages are emitted.
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), contentPages)) {
            Log.d(TAG, "createJson: " + page.getPageIndex() + " " + ixriTra.getNumberOfPages());
            // Keeps indices from offset to offset+count inclusive. With 24 pages and no single
            // pages, indices 1..22 pass.
            if (page.getPageIndex() < offset || page.getPageIndex() > offset + count)
                continue;

            // Converts the page index to the JSON page number. It is unchanged with a single start
            // page; otherwise it shifts down by one, so index 1 becomes page 0. Any negative
            // result is skipped.
            int pageNumber = -1;
            if (ixriTra.isStartWithSinglePage())
                pageNumber = page.getPageIndex().intValue();
            else
                pageNumber = page.getPageIndex().intValue() - 1;

            if (pageNumber < 0)
                continue;

            // A missing ImageUrl is replaced by a new one so its getters can be called. Every
            // branch below still emits only when getImageUrl is non-empty.
            ImageUrl imageUrl = PreferenceStore.getInstance().getImageUrl(context, page);
            if (null == imageUrl)
                imageUrl = new ImageUrl();
            Log.d(TAG, "createJson: orientation = " + imageUrl.getOrientation());
            // The layout rect gives the left, top, right and bottom placement passed for photos
            // and texts alike.
            CollectionMediaDescriptorDatabase.Page.Rect rect = page.getLayoutRect();
            page.getSourceRect();

            // BOOK emits a photo, CAPTION emits its text, and PAGE_NUMBER emits text only when the
            // book shows page numbers; other types emit nothing. An untyped page is treated as a
            // photo when it has a file path.
            if (page.getPageType() != null) {
                switch (page.getPageType()) {
                    case BOOK:
                        PageX pageX = new PageX(page);
                        // Gives the full rect 0,0,1,1 when PageX.createNewFile is true; otherwise
                        // the preferred or stored source rect.
                        RectF sourceRectJson = pageX.getSourceRectJson();
                        if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                            if (imageUrl.getImageUrl() != null && !imageUrl.getImageUrl().isEmpty()) {
                                // The file path prefers the page's replace path. The page's spread
                                // value is passed as the position, and width, height and
                                // orientation come from the ImageUrl.
                                com.dranoto.jb.JsonBuilder.addPagePhoto(
                                        pageNumber,                     //int pageNumber,
                                        imageUrl.getImageUrl(),         //String imageUrl,
                                        pageX.getFilePath(),            //String filepath,
                                        page.getSpread().intValue(),    //int position,
                                        (float) rect.getLeft(),                //left,
                                        (float) rect.getTop(),                 //top,
                                        (float) rect.getRight(),               //right,
                                        (float) rect.getBottom(),              //bottom,
                                        imageUrl.getWidth(),               //width,
                                        imageUrl.getHeight(),              //height,
                                        imageUrl.getOrientation(),         //orientation,
                                        sourceRectJson.left,    //float sourceLeft,
                                        sourceRectJson.top,     //float sourceTop,
                                        sourceRectJson.right,   //float sourceRight,
                                        sourceRectJson.bottom   //float sourceBottom
                                );
                            }
                        }
                        break;
                    case CAPTION:
                        // A caption needs both non-empty text and an image URL, so the
                        // empty-string fallback in the call never applies here.
                        if (page.getText() != null && !page.getText().isEmpty()) {
                            if (imageUrl.getImageUrl() != null && !imageUrl.getImageUrl().isEmpty()) {
                                // The font name is always empty for caption and page-number texts.
                                com.dranoto.jb.JsonBuilder.addPageText(
                                        pageNumber,                            //int pageNumber,
                                        page.getText() != null ? page.getText() : "",//String text,
                                        imageUrl.getImageUrl(),                //String imageUrl,
                                        "",                                    //String fontName,
                                        (float) rect.getLeft(),                       //float left,
                                        (float) rect.getTop(),                        //float top,
                                        (float) rect.getRight(),                      //float right,
                                        (float) rect.getBottom()                      //float bottom
                                );
                            }
                        }
                        break;
                    case PAGE_NUMBER:
                        // Page-number text depends on the book-level setting, not on whether the
                        // page has text; null text is sent as an empty string.
                        if (ixriTra.showPageNumber()) {
                            if (imageUrl.getImageUrl() != null && !imageUrl.getImageUrl().isEmpty()) {
                                com.dranoto.jb.JsonBuilder.addPageText(
                                        pageNumber,                            //int pageNumber,
                                        page.getText() != null ? page.getText() : "",//String text,
                                        imageUrl.getImageUrl(),                //String imageUrl,
                                        "",                                    //String fontName,
                                        (float) rect.getLeft(),                       //float left,
                                        (float) rect.getTop(),                        //float top,
                                        (float) rect.getRight(),                      //float right,
                                        (float) rect.getBottom()                      //float bottom
                                );
                            }
                        }
                        break;
                }
            } else if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                // Same photo entry as the BOOK case, reached for pages with no type.
                if (imageUrl.getImageUrl() != null && !imageUrl.getImageUrl().isEmpty()) {
                    PageX pageX = new PageX(page);
                    RectF sourceRectJson = pageX.getSourceRectJson();
                    com.dranoto.jb.JsonBuilder.addPagePhoto(
                            pageNumber,                     //int pageNumber,
                            imageUrl.getImageUrl(),                  //String imageUrl,
                            pageX.getFilePath(),                         //String filepath,
                            page.getSpread().intValue(),                  //int position,
                            (float) rect.getLeft(),                //left,
                            (float) rect.getTop(),                 //top,
                            (float) rect.getRight(),               //right,
                            (float) rect.getBottom(),              //bottom,
                            imageUrl.getWidth(),               //width,
                            imageUrl.getHeight(),              //height,
                            imageUrl.getOrientation(),         //orientation,
                            sourceRectJson.left,    //float sourceLeft,
                            sourceRectJson.top,     //float sourceTop,
                            sourceRectJson.right,   //float sourceRight,
                            sourceRectJson.bottom   //float sourceBottom
                    );
                }
            }
        }

        // Sets six named preview images, each only when PreferenceStore holds a PreviewUrl for its
        // key.
        PreviewUrl previewUrl = PreferenceStore.getInstance().getPreviewUrl(context, ixriTra, "jacket.back.cover");
        if (previewUrl != null) {
            com.dranoto.jb.JsonBuilder.setBackCoverPreviewImagePath(previewUrl.getPreviewUrl());
        }
        previewUrl = PreferenceStore.getInstance().getPreviewUrl(context, ixriTra, "spine");
        if (previewUrl != null) {
            com.dranoto.jb.JsonBuilder.setSpinePreviewImagePath(previewUrl.getPreviewUrl());
        }
        previewUrl = PreferenceStore.getInstance().getPreviewUrl(context, ixriTra, "jacket.front.cover");
        if (previewUrl != null) {
            com.dranoto.jb.JsonBuilder.setFrontCoverPreviewImagePath(previewUrl.getPreviewUrl());
        }
        previewUrl = PreferenceStore.getInstance().getPreviewUrl(context, ixriTra, "title.page");
        if (previewUrl != null) {
            com.dranoto.jb.JsonBuilder.setTitlePagePreviewImagePath(previewUrl.getPreviewUrl());
        }
        previewUrl = PreferenceStore.getInstance().getPreviewUrl(context, ixriTra, "colophon");
        if (previewUrl != null) {
            com.dranoto.jb.JsonBuilder.setColophonPagePreviewImagePath(previewUrl.getPreviewUrl());
        }
        previewUrl = PreferenceStore.getInstance().getPreviewUrl(context, ixriTra, "jacket");
        if (previewUrl != null) {
            com.dranoto.jb.JsonBuilder.setJacketPreviewImagePath(previewUrl.getPreviewUrl());
        }

        // Per-page previews cover indices offset to offset+count-1 with the same shift as the page
        // loop. With offset 1, index 1 maps to preview page 0.
        for (int i=offset; i<offset+count; i++) {
            previewUrl = PreferenceStore.getInstance().getPreviewUrl(context, ixriTra, i);
            if (previewUrl != null) {
                com.dranoto.jb.JsonBuilder.setPagePreviewImagePath(
                        ixriTra.isStartWithSinglePage()?i:i-1,
                        previewUrl.getPreviewUrl());
            }
        }

        // Template text and index both come from the cover template string. Any failure is
        // printed, and the JSON is built without the template step.
        try {
            com.dranoto.jb.JsonBuilder.applyCoverTemplate(
                    getCoverTemplateString(context, ixriTra.getCoverTemplate()),
                    getTemplateIndex(ixriTra.getCoverTemplate()));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Serializes everything added since init.
        String result = com.dranoto.jb.JsonBuilder.toJsonString();

        try {
            // Overwrites jane.json in the app's files directory using the platform default
            // encoding. A write failure is only printed, and the string is still returned.
            FileOutputStream stream = new FileOutputStream(new File(context.getFilesDir(), "jane.json"));
            try {
                stream.write(result.getBytes());
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Ends the session opened by init. It runs after the file write whether or not that write
        // succeeded.
        com.dranoto.jb.JsonBuilder.Release();
        return result;
    }

    private static String getCoverTemplateString(Context context, String coverTemplate) {
        StringBuilder builder = new StringBuilder();
        if (coverTemplate != null && coverTemplate.startsWith("asset://")) {
            try {
                coverTemplate = coverTemplate.replace("asset://", "");
                // Without a '[' lastIndexOf returns -1 and substring throws, so the catch leaves
                // an empty result.
                coverTemplate = coverTemplate.substring(0, coverTemplate.lastIndexOf("["));
                Log.d(TAG, "getCoverTemplateString: " + coverTemplate);

                appendLines(builder, new BufferedReader(new InputStreamReader(context.getAssets().open(coverTemplate))));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (coverTemplate != null && coverTemplate.startsWith("file://")) {
            try {
                File file = new File(coverTemplate.replace("file://", ""), "template.json");
                appendLines(builder, new BufferedReader(new FileReader(file)));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                // The default template is used when no recognised prefix is present.
                appendLines(builder, new BufferedReader(new InputStreamReader(context.getAssets().open("covers/ixritra_template_json_jackets.json"))));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Appends the reader's lines without separators, then closes it (and the stream under it). A read
     * error leaves whatever was read so far, possibly nothing.
     */
    private static void appendLines(StringBuilder builder, BufferedReader reader) throws IOException {
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Gathers the inputs for JsonBuilder.getCoverSize: template text and index, a clamped even
     * page count, and the first cover photo's pixel bounds and orientation.
     */
    public static com.dranoto.jb.JsonBuilder.SizeList getCoverSize(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        String json = getCoverTemplateString(context, ixriTra.getCoverTemplate());
        int coverIndex = getTemplateIndex(ixriTra.getCoverTemplate());
        Log.d(TAG, "getCoverSize: " + (ixriTra.getNumberOfPages().intValue()/2*2));
        // Rounds the page count down to an even number, then clamps it to 22..94. For example, 37
        // gives 36, 15 gives 14 and then 22, and 101 gives 100 and then 94.
        int numberOfPage =  Math.max(22, Math.min(ixriTra.getNumberOfPages().intValue()/2*2, 94)) ;
        Log.d(TAG, "getCoverSize: " + coverIndex + " " + numberOfPage);

        // This is the cover photo at index 0. If reading its orientation throws, orientation 1 is
        // used.
        String bookCoverPath = ixriTra.getBookCoverPhoto(context, 0);
        int bookCoverOrientation;

        try {
            bookCoverOrientation = MediaUtils.getOrientation(context, bookCoverPath);
        } catch (Throwable t) {
            t.printStackTrace();
            bookCoverOrientation = 1;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are decoded into outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bookCoverPath, options);

        com.dranoto.jb.JsonBuilder.SizeList s = com.dranoto.jb.JsonBuilder.getCoverSize(json, coverIndex, numberOfPage, options.outWidth, options.outHeight, bookCoverOrientation);
        return s;
    }

    /**
     * Derives a template index in 0..11 from the cover template string. A bracketed number wins
     * over a "Color N" form; otherwise the result is 0.
     */
    private static int getTemplateIndex(String coverTemplate) {
        int index = 0;
        try {
            // "Color 5" gives 5-1 = 4. Any string not of that form throws and leaves the index at
            // 0.
            int color = Integer.valueOf(coverTemplate.replace("Color ", "")).intValue();
            index = color-1;
            index = Math.max(0, Math.min(index, 11));
            Log.d(TAG, "createJson: " + index);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // A bracketed number overrides the color result without subtracting one: "…json[3]"
            // gives 3. With no brackets, lastIndexOf returns -1, substring throws and the color
            // result stands. A null template makes both steps throw, so 0 is returned.
            String num = coverTemplate.substring(coverTemplate.lastIndexOf("[")+1, coverTemplate.lastIndexOf("]"));
            Log.d(TAG, "getTemplateIndex: " + num);
            Log.d(TAG, "getTemplateIndex: " + num);
            index = Integer.valueOf(num).intValue();
            // Both steps clamp to 0..11, so "Color 20" gives 11 and "Color 0" gives 0.
            index = Math.max(0, Math.min(index, 11));
            Log.d(TAG, "createJson: " + index);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return index;
    }

    /**
     * Returns the page's file path unchanged unless PageX.createNewFile is true. In that case the
     * photo is rendered with crop, rotation and flip into a new JPEG named from the prefix, and
     * that path is returned.
     */
    public static String getImageFileForPage(Context context, CollectionMediaDescriptorDatabase.Page page, String prefix) {
        PageX pageX = new PageX(page);
        String imageFile = pageX.getFilePath();

        if (pageX.createNewFile()) {
            CollectionMediaDescriptorDatabase.Page.Rect layoutRect = page.getLayoutRect();
            // The pixel size is the layout rect's fractional size times 1724, with the width
            // doubled. A rect 0.5 wide and 1 tall gives 0.5*1724*2 = 1724 by 1*1724 = 1724.
            int width = (int) ((layoutRect.getRight() - layoutRect.getLeft()) * 1724 * 2);
            int height = (int) ((layoutRect.getBottom() - layoutRect.getTop()) * 1724);

            page.getSourceRect();
            if (page.getPreferRect() != null) {
                page.getPreferRect();
            }

            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // The image is loaded with its longer side bounded by the target's longer side. If it
            // cannot be loaded, the bitmap stays blank and is still written.
            Bitmap image = MediaUtils.getImageForRendering(context, imageFile, false, Math.max(width, height));
            if (image != null) {
                // LayoutEngine.prepareSourceRect receives the PageX source rect, image size, user
                // rotation and target aspect. prepareMatrix turns that result, plus rotation,
                // horizontal flip and target size, into the matrix the image is drawn through.
                Matrix m = LayoutEngine.prepareMatrix(LayoutEngine.prepareSourceRect(pageX.getSourceRect(),
                        image.getWidth(), image.getHeight(),
                        pageX.getUserRotation(),
                        width*1.0f/height),
                        image.getWidth(), image.getHeight(),
                        pageX.getUserRotation(),
                        pageX.getFlip(), width, height);
                c.drawBitmap(image, m, new Paint());
            }

            try {
                // The millisecond timestamp after the prefix gives each render its own name. The
                // JPEG is written at quality 100.
                File dst = new File(prefix + "_" + System.currentTimeMillis() + ".jpg");
                imageFile = dst.getAbsolutePath();
                FileOutputStream out = new FileOutputStream(dst);
                try {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Frees the render bitmap's pixels after the write attempt.
            bmp.recycle();
        }
        return imageFile;
    }

    /**
     * Read-only view over a Page that resolves its effective file path, crop rect, flip and
     * rotation for rendering and for the JSON.
     */
    public static class PageX {
        private CollectionMediaDescriptorDatabase.Page page;

        public PageX(CollectionMediaDescriptorDatabase.Page page) {
            this.page = page;
        }

        /**
         * The replace path wins over the original file path whenever it is non-null.
         */
        public String getFilePath() {
            if (page.getReplacePath() != null)
                return page.getReplacePath();
            return page.getFilePath();
        }

        /**
         * The preferred rect wins over the stored source rect. With neither, the whole image
         * 0,0,1,1 is used.
         */
        public RectF getSourceRect() {
            if (page.getPreferRect() != null) {
                Log.i(TAG, "getSourceRect: has getPreferRect case");
                return new RectF((float)this.page.getPreferRect().getLeft(),
                        (float)this.page.getPreferRect().getTop(),
                        (float)this.page.getPreferRect().getRight(),
                        (float)this.page.getPreferRect().getBottom());
            }
            else if (page.getSourceRect() != null) {
                Log.i(TAG, "getSourceRect: getPreferRect in null case");
                return new RectF((float)this.page.getSourceRect().getLeft(),
                        (float)this.page.getSourceRect().getTop(),
                        (float)this.page.getSourceRect().getRight(),
                        (float)this.page.getSourceRect().getBottom());
            }
            else {
                Log.i(TAG, "getSourceRect: getSourceRect is null case");
                return new RectF(0, 0, 1, 1);
            }
        }

        /**
         * The value is either "H|V" or a single flag, and only the horizontal flag is returned.
         * "true|false" gives true, "false|true" gives false, "true" gives true, and null gives
         * false.
         */
        public boolean getFlip() {
            String flip = page.getFlip();
            boolean bflip[] = {false, false};
            if (flip != null) {
                String[] flips = flip.split("\\|");
                if (flips.length >= 2) {
                    // flipH, flipV
                    bflip[0] = flips[0].equals("true");
                    bflip[1] = flips[1].equals("true");
                } else {
                    bflip[0] = flip.equals("true");
                }
            }
            return bflip[0];
        }

        /**
         * Parsed as a float then truncated: "90.0" gives 90 and "45.7" gives 45. A blank value or
         * one that fails to parse gives 0.
         */
        public int getUserRotation() {
            if (page.getRotate() != null && !page.getRotate().isEmpty()) {
                try {
                    return Float.valueOf(page.getRotate()).intValue();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return 0;
        }

        /**
         * Only reports whether the page needs rendering: non-zero rotation, horizontal flip or a
         * preferred rect. It creates nothing itself.
         */
        public boolean createNewFile() {
            return getUserRotation() != 0 || getFlip() || page.getPreferRect() != null;
        }



        /**
         * When createNewFile is true this returns the full rect, the same condition under which
         * getImageFileForPage draws the source rect into a new image. Otherwise it returns
         * getSourceRect.
         */
        public RectF getSourceRectJson(){
            if (createNewFile())
                return new RectF(0, 0, 1, 1);
            else
                return getSourceRect();

        }

    }

}
