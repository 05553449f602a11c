/*
 * Renders timed segments into one fixed-width ARGB bitmap and hands its pixels to the caller as
 * frames. The constructor builds the shared BitmapCollection, and init then allocates the bitmap,
 * its canvas and a direct byte buffer of matching size, so getFrame only works after init. Each
 * getFrame call clears the bitmap, lets the active segments draw, and copies the pixels into the
 * buffer it returns through the frame parameter. loadSources feeds the segments' resource ids to
 * the collection, and close releases the bitmap, buffer and loaded sources.
 */
package com.dranoto.dsg.text.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.dranoto.dsg.text.CustomTextRenderer;
import com.dranoto.dsg.text.TextRendererFrameParam;
import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.Seqment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiMediaCustomTextRenderer implements CustomTextRenderer {
    private static final String TAG = MultiMediaCustomTextRenderer.class.getSimpleName();
    private static final String VERSION = "20170419_0530PM";
    private static final boolean PRINT_GUIDE = false;
    private static final boolean SAVE_FRAMES = false;

    private static final int WIDTH = 640;
    private static final Paint PAINT = new Paint();
    /**
     * Canvas, bitmap and direct buffer are created together in init and released in close; every
     * segment draws into this one bitmap.
     */
    private Canvas canvas;
    private Bitmap bitmap;
    private ByteBuffer buffer;
    private List<Seqment> seqments = new ArrayList<>();
    private BitmapCollection bitmapCollection;
    private float outputAspectRatio = 16f / 9f;
    private int width = WIDTH;
    /**
     * 640 / (16 / 9) gives 360; the cast drops any fraction.
     */
    private int height = (int) (WIDTH / outputAspectRatio);

    static {
        PAINT.setColor(Color.GREEN);
        PAINT.setStrokeWidth(5);
        PAINT.setTextSize(48);
    }

    public MultiMediaCustomTextRenderer() {
        bitmapCollection = new BitmapCollection(width, height);
        Log.d(TAG, "MultiMediaCustomTextRenderer: " + VERSION);
    }

    @Override
    public void close() {
        canvas.setBitmap(null);
        canvas = null;
        bitmap.recycle();
        bitmap = null;
        buffer.clear();
        buffer = null;
        clearSources();
        bitmapCollection = null;
    }

    @Override
    public TextRendererFrameParam getFrame(final TextRendererFrameParam param) {
        long t = System.currentTimeMillis();
        Log.i(TAG, String.format("::getFrame: %d %d %f %d", param.reguestWidth, param.reguestHeight, param.requestTimeFactor, param.time));

        // Clearing to transparent keeps the previous frame's pixels out of this one. Only segments
        // whose interval contains param.time draw, in list order, so later segments paint over
        // earlier ones.
        bitmap.eraseColor(0);
        for (Seqment seqment : seqments) {
            if (seqment.getInterval().contains(param.time)) {
                seqment.onDraw(bitmapCollection, param.time, canvas, 1f);
            }
        }

        param.bufferSize = bitmap.getByteCount();
        param.buffer = buffer;
        param.bufferWidth = bitmap.getWidth();
        param.bufferHeight = bitmap.getHeight();
        // The returned param carries a time 10 ahead of the frame just drawn, so a caller that
        // passes it back steps through time in units of 10.
        param.time += 10;

        // copyPixelsToBuffer writes from the buffer's current position and advances it, so the
        // position is reset before each copy; otherwise the next copy would find no room left.
        buffer.position(0);

        bitmap.copyPixelsToBuffer(param.buffer);

        Log.i(TAG, String.format("::getFrame: %d", System.currentTimeMillis() - t));

        return param;
    }

    @Override
    public void init(Map<String, Object> fontResourceMap) {
        Log.i(TAG, String.format("::init: ", ""));

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());

        bitmapCollection.init();
    }

    public List<Seqment> getSeqments() {
        return seqments;
    }

    public void setSeqments(List<Seqment> seqments) {
        this.seqments = seqments;
    }

    public List<String> getSourcePaths() {
        return bitmapCollection.getSourcePaths();
    }

    /**
     * Resource ids are gathered from every segment in list order, duplicates included, and loaded
     * in one call.
     */
    public void loadSources(String projectPath) {
        List<String> resourceIdList = new ArrayList<>();
        for (Seqment seqment : seqments) {
            resourceIdList.addAll(seqment.getResourceIdList());
        }
        bitmapCollection.loadSources(projectPath, resourceIdList);
    }

    public void clearSources() {
        bitmapCollection.clearSources();
    }

    public float getOutputAspectRatio() {
        return outputAspectRatio;
    }

    /**
     * Only height follows the ratio, and width stays 640. The bitmap is sized in init, so a change
     * made after init leaves the existing bitmap as it is.
     */
    public void setOutputAspectRatio(float outputAspectRatio) {
        this.outputAspectRatio = outputAspectRatio;
        height = (int) (WIDTH / outputAspectRatio);
        bitmapCollection.setHeight(height);
    }

    public List<String> getResourcePaths() {
        return bitmapCollection.getResourcePaths();
    }

    public Map getTextMap() {
        return bitmapCollection.getTextMap();
    }

    public List<String> getFontFilePathList() {
        return bitmapCollection.getFontFilePathList();
    }

    public Map<String, BitmapCollection.SourceDescription> getSourceDescriptionMap() {
        return bitmapCollection.getSourceDescriptionMap();
    }
}
