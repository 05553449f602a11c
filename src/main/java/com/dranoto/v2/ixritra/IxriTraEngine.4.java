package com.dranoto.v2.ixritra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.ixritra.LayoutEngine.Params;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Renders a two-page spread one page at a time into a single bitmap, then writes each page to a
 * JPEG file or adds it to a PDF. Both pages come from the same layout pass, drawn at twice the
 * page width.
 */
public class IxriTraEngine {
    private static final String TAG;

    /**
     * Writes the left and right pages of the spread starting at currentLeftPageIndex as square
     * width x width JPEGs. It returns both paths even when a write failed.
     */
    public String[] savePageSync(Context context, String collectionId, int currentLeftPageIndex, boolean isAlternative, int width, Bitmap bitmapToDraw) {
        // Calls on the same engine run one at a time, because one bitmap is erased and redrawn for
        // each page.
        synchronized (this) {
            boolean isMemoryCreatedByEngine = false;
            IxriTra ixriTra = PhotoBooks.query(context, collectionId);
            Log.i(TAG, "savePageSync: collectionId: " + collectionId + ", startPage: " + currentLeftPageIndex + ", alternative: " + isAlternative + ", width: " + width);
            Bitmap canvasBitmap;
            // A bitmap passed in stays owned by the caller and is never recycled here; afterwards
            // it holds the right page. The right page is shifted by width, not by the bitmap's
            // width, so a supplied bitmap must be width pixels wide.
            if (bitmapToDraw == null) {
                canvasBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                isMemoryCreatedByEngine = true;
            } else {
                canvasBitmap = bitmapToDraw;
            }
            String outputFileLeft = null;
            String outputFileRight = null;
            long startTime;
            try {
                startTime = System.currentTimeMillis();
                List<Page> pageList = Pages.queryAll(context, collectionId, getPageIndexList(currentLeftPageIndex));
                Params rulesParams = new Params();
                // Slot 0 belongs to the left page and slot 1 to the right page. A page with no row
                // or a null alternative index keeps alternative 0.
                int[] alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                int backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(backgroundColor);
                // Stretching x by 2 makes the full spread twice as wide as the bitmap. Only the
                // left half, the left page, falls inside it; the rest is clipped.
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                // Kept equal to the x factor of canvas.scale above, so the layout can account for
                // the stretch.
                rulesParams.setXScaled(2);
                // create left page in 2 times width and then we get the right to draw on the screen.
                LayoutEngine.createPage(rulesParams);

                String sdcardPath = context.getFilesDir().getPath() + '/';
                // Only the last path segment of collectionId names the folder, so ids with slashes
                // cannot nest deeper.
                String outPutFolder = sdcardPath + "IxriTraDemo" + '/' + new File(collectionId).getName();
                Log.i(TAG, "savePageSync: sdcardPath: " + sdcardPath + ", outPutFolder: " + outPutFolder);
                try {
                    // File names are 1-based. A left index of 4 writes 5.jpg here and 6.jpg for
                    // the right page.
                    outputFileLeft = outPutFolder + "/" + (currentLeftPageIndex + 1) + ".jpg";
                    File saveFile = new File(outputFileLeft);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileLeft);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputFile);
                    outputFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }

                // right

                Params params = new Params();
                alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    params.getPageList().add(page);
                }
                params.setAlternativeIndexList(alternativeIndexList);
                backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                // The bitmap is wiped only after the left page has been written, since both pages
                // share it.
                canvasBitmap.eraseColor(backgroundColor);
                canvas = new Canvas(canvasBitmap);
                canvas.save();
                // The translation comes before the scale, so it is in bitmap pixels. With width
                // 1000 the spread spans 0..1999 after scaling, and the right page at 1000..1999
                // lands on 0..999.
                canvas.translate(-width, 0);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                params.setCanvas(canvas);
                params.setContext(context);
                params.setStartPage(currentLeftPageIndex);
                params.setRendering(true);
                params.setBackgroundColor(backgroundColor);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                params.setEngineFromIxriTra(ixriTra);
                params.setXScaled(2);
                LayoutEngine.createPage(params);
                // Undoes the translate and scale so the canvas is back at the origin.
                canvas.restore();
                try {
                    outputFileRight = outPutFolder + "/" + (currentLeftPageIndex + 2) + ".jpg";
                    File saveFile = new File(outputFileRight);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileRight);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputFile);
                    outputFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }
            } finally {
                // Runs even when rendering throws, so a bitmap made here is released. In that case
                // the exception propagates and the timing log below is skipped.
                if (isMemoryCreatedByEngine) {
                    canvasBitmap.recycle();
                }
            }
            Log.i(TAG, "savePageSync: outputFileLeft: " + outputFileLeft + ", outputFileRight: " + outputFileRight + ", taken time: " + (System.currentTimeMillis() - startTime));
            return new String[]{
                    outputFileLeft,
                    outputFileRight
            };
        }
    }

    /**
     * Adds the spread's pages to document instead of writing files. The paths in the final log
     * stay null because nothing is written to disk. Each page is finished before the bitmap is
     * redrawn, so the order of startPage and finishPage must not change.
     */
    public void addPageToPDFSync(Context context, String collectionId, int currentLeftPageIndex, boolean isAlternative, int width, Bitmap bitmapToDraw, PdfDocument document, Paint paint){
        synchronized (this) {
            boolean isMemoryCreatedByEngine = false;
            IxriTra ixriTra = PhotoBooks.query(context, collectionId);
            Log.i(TAG, "addPageToPDFSync: collectionId: " + collectionId + ", startPage: " + currentLeftPageIndex + ", alternative: " + isAlternative + ", width: " + width);
            Bitmap canvasBitmap;
            if (bitmapToDraw == null) {
                canvasBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                isMemoryCreatedByEngine = true;
            } else {
                canvasBitmap = bitmapToDraw;
            }
            String outputFileLeft = null;
            String outputFileRight = null;
            long startTime;
            try {
                startTime = System.currentTimeMillis();
                List<Page> pageList = Pages.queryAll(context, collectionId, getPageIndexList(currentLeftPageIndex));
                Params rulesParams = new Params();
                int[] alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                int backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                rulesParams.setXScaled(2);
                // create left page in 2 times width and then we get the right to draw on the screen.
                LayoutEngine.createPage(rulesParams);

                String sdcardPath = context.getFilesDir().getPath() + '/';
                String outPutFolder = sdcardPath + "IxriTraDemo" + '/' + new File(collectionId).getName();
                Log.i(TAG, "addPageToPDFSync: sdcardPath: " + sdcardPath + ", outPutFolder: " + outPutFolder);

                // the left page goes into the PDF as page number currentLeftPageIndex + 2
                if ((currentLeftPageIndex + 1) > 0) {
                    // Reached only for an index of 0 or more, so an index of -1 adds just the
                    // right page. The PDF page takes the bitmap's size, and the bitmap is drawn at
                    // the origin so it fills it.
                    PdfDocument.Page PDFPage = document.startPage(new PdfDocument.PageInfo.Builder(canvasBitmap.getWidth(), canvasBitmap.getHeight(), (currentLeftPageIndex + 2)).create());
                    PDFPage.getCanvas().drawBitmap(canvasBitmap, 0, 0, paint);
                    document.finishPage(PDFPage);
                }

                // right

                Params params = new Params();
                alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    params.getPageList().add(page);
                }
                params.setAlternativeIndexList(alternativeIndexList);
                backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                canvas = new Canvas(canvasBitmap);
                canvas.save();
                canvas.translate(-width, 0);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                params.setCanvas(canvas);
                params.setContext(context);
                params.setStartPage(currentLeftPageIndex);
                params.setRendering(true);
                params.setBackgroundColor(backgroundColor);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                params.setEngineFromIxriTra(ixriTra);
                params.setXScaled(2);

                LayoutEngine.createPage(params);

                canvas.restore();

                // the right page is added only while it lies within the book
                if ((currentLeftPageIndex + 2) < ixriTra.getNumberOfPages()) {
                    // The right page is numbered one past the left. With 10 pages, a left index of
                    // 7 adds it, since 9 < 10; a left index of 8 does not, since 10 is not below
                    // 10.
                    PdfDocument.Page PDFPage = document.startPage(new PdfDocument.PageInfo.Builder(canvasBitmap.getWidth(), canvasBitmap.getHeight(), (currentLeftPageIndex + 3)).create());
                    PDFPage.getCanvas().drawBitmap(canvasBitmap, 0, 0, paint);
                    document.finishPage(PDFPage);
                }
            } finally {
                if (isMemoryCreatedByEngine) {
                    canvasBitmap.recycle();
                }
            }
            Log.i(TAG, "addPageToPDFSync: outputFileLeft: " + outputFileLeft + ", outputFileRight: " + outputFileRight + ", taken time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Like the square variant, but the bitmap is width x height, the center line is turned off,
     * and files are named filenamePrefix_NN.jpg at JPEG quality 90. A prefix with no directory
     * part has no parent file, so the mkdirs call below throws and is caught like any other write
     * failure.
     */
    public String[] savePageSync(Context context, String collectionId, int currentLeftPageIndex, boolean isAlternative, int width, int height, Bitmap bitmapToDraw, String filenamePrefix){
        synchronized (this) {
            boolean isMemoryCreatedByEngine = false;
            IxriTra ixriTra = PhotoBooks.query(context, collectionId);
            Log.i(TAG, "savePageSync: collectionId: " + collectionId + ", startPage: " + currentLeftPageIndex + ", alternative: " + isAlternative + ", width: " + width + ", height: " + height + ", filenamePrefix: " + filenamePrefix);
            Bitmap canvasBitmap;
            if (bitmapToDraw == null) {
                // The right-page offset below still uses width, so the layout must fit a spread of
                // 2 x width.
                canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                isMemoryCreatedByEngine = true;
            } else {
                canvasBitmap = bitmapToDraw;
            }
            String outputFileLeft = null;
            String outputFileRight = null;
            long startTime;
            try {
                startTime = System.currentTimeMillis();
                List<Page> pageList = Pages.queryAll(context, collectionId, getPageIndexList(currentLeftPageIndex));
                Params rulesParams = new Params();
                int[] alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                int backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex);
                canvasBitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setDrawCenterLine(false);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                rulesParams.setXScaled(2);
                // create left page in 2 times width and then we get the right to draw on the screen.
                LayoutEngine.createPage(rulesParams);

                try {
                    // Padded to two digits, so files sort by name: index 8 gives _09.jpg and
                    // _10.jpg. From 100 on the name simply grows to three digits.
                    int result = currentLeftPageIndex + 1;
                    // create the directories if needed
                    //save it from 01, 02, 03,... 10, 11
                    if (result < 10)
                        outputFileLeft = filenamePrefix + "_0" + result + ".jpg";
                    else {
                        outputFileLeft = filenamePrefix + "_" + result + ".jpg";
                    }
                    File saveFile = new File(outputFileLeft);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileLeft);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputFile);
                    outputFile.close();
                } catch (Exception e){
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }

                // right

                rulesParams = new Params();
                alternativeIndexList = new int[]{0, 0};
                for (Page page : pageList) {
                    if (page.getPageIndex() == currentLeftPageIndex && page.getAlternativeIndex() != null) {
                        alternativeIndexList[0] = page.getAlternativeIndex().intValue();
                    }
                    if (page.getPageIndex() == currentLeftPageIndex + 1 && page.getAlternativeIndex() != null) {
                        alternativeIndexList[1] = page.getAlternativeIndex().intValue();
                    }
                    rulesParams.getPageList().add(page);
                }
                rulesParams.setAlternativeIndexList(alternativeIndexList);
                // The right page's color is looked up with its own index. The result is the same
                // as for the left page, because the book-wide setting is used.
                backgroundColor = getBackgroundColor(ixriTra, currentLeftPageIndex + 1);
                canvasBitmap.eraseColor(backgroundColor);
                canvas = new Canvas(canvasBitmap);
                canvas.save();
                canvas.translate(-width, 0);
                canvas.drawColor(backgroundColor);
                canvas.scale(2, 1);
                rulesParams.setCanvas(canvas);
                rulesParams.setContext(context);
                rulesParams.setStartPage(currentLeftPageIndex);
                rulesParams.setRendering(true);
                rulesParams.setDrawCenterLine(false);
                rulesParams.setBackgroundColor(backgroundColor);
                rulesParams.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.COLOR);
                rulesParams.setEngineFromIxriTra(ixriTra);
                rulesParams.setXScaled(2);
                LayoutEngine.createPage(rulesParams);
                canvas.restore();
                try {
                    int result = currentLeftPageIndex + 2;
                    // create the directories if needed
                    //save it from 01, 02, 03,... 10, 11
                    if (result < 10)
                        outputFileRight = filenamePrefix + "_0" + result + ".jpg";
                    else {
                        outputFileRight = filenamePrefix + "_" + result + ".jpg";
                    }
                    File saveFile = new File(outputFileRight);
                    File outputDir = saveFile.getParentFile();
                    outputDir.mkdirs();
                    FileOutputStream outputFile = new FileOutputStream(outputFileRight);
                    canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputFile);
                    outputFile.close();
                } catch (Exception e){
                    e.printStackTrace();
                    Log.printStackTrace(e);
                }
            } finally {
                if (isMemoryCreatedByEngine) {
                    canvasBitmap.recycle();
                }
            }
            Log.i(TAG, "savePageSync: outputFileLeft: " + outputFileLeft + ", outputFileRight: " + outputFileRight + ", taken time: " + (System.currentTimeMillis() - startTime));
            return new String[]{
                    outputFileLeft,
                    outputFileRight
            };
        }
    }

    public int getBackgroundColor(IxriTra ixriTra, int pageBuildLogicIndex){
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white. This is used when there is no photo book
        // or no RGB background.
        int backgroundColor = -1;
        if (ixriTra != null) {
            ColorOption backgroundColorModeOffline = ixriTra.getBookAllPageBackground();
            Log.d(TAG, "getBackgroundColor: " + backgroundColorModeOffline);
            // Only an Rgb option sets the color; any other kind of ColorOption falls back to
            // white.
            if (backgroundColorModeOffline != null && backgroundColorModeOffline instanceof ColorOption.Rgb) {
                ColorOption.Rgb rgbColor = (ColorOption.Rgb) backgroundColorModeOffline;
                Log.d(TAG, "getBackgroundColor: " + rgbColor.getColor());
                backgroundColor = rgbColor.getColor();
            }
        }
        return backgroundColor;
    }

}
