/*
 * Draws the two PageDetails held in pages into the left and right halves of the view, each
 * stretched from the part of its bitmap given by its rect. refreshPages loads both pages from the
 * adapter on one background thread and posts them back to the main thread, where a counter drops
 * every result except the newest. The view reads no touch events itself: the owner must call
 * onFingerDown and then onFingerUp, which moves pageNo by two and reports the page reached.
 */
package com.dranoto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a page-curl renderer: shows two pages of a PageAdapter side by side, the odd page
 * pageNo on the left and pageNo + 1 on the right, and turns two pages at a time when a finger drag
 * ends a quarter of the width or more to the left (forward) or right (back). No curl is drawn.
 */
public class PageFlipView extends View {

    public interface OnDrawFrameCallBack {
        void onDrawFrame();
    }

    public interface OnEndDrawingCallBack {
        void onEndDrawing(int page);
    }

    private final PageAdapter pageAdapter;
    /**
     * Not final, because refreshPages replaces it once onDetachedFromWindow has shut it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Index 0 is the left page and index 1 the right one; an entry is null until a load finishes,
     * or when there is no page after the left one.
     */
    private final PageAdapter.PageDetail[] pages = new PageAdapter.PageDetail[2];
    private int pageNo;
    /**
     * Touched only on the main thread: incremented by each refresh and compared by the posted
     * result.
     */
    private int loadCount;
    private float downX;
    private OnDrawFrameCallBack onDrawFrameCallBack;
    private OnEndDrawingCallBack onEndDrawingCallBack;

    public PageFlipView(Context context, PageAdapter pageAdapter, int pageNo) {
        super(context);
        this.pageAdapter = pageAdapter;
        setPageNo(pageNo);
    }

    public int getPageNo() {
        return pageNo;
    }

    /**
     * An even page number shows with the page before it.
     */
    public void setPageNo(int pageNo) {
        // An even page moves to the odd page before it, and the result is clamped to 1: 6 gives 5,
        // 5 stays 5, 0 gives max(1, -1) = 1, and -3 gives 1.
        this.pageNo = Math.max(1, pageNo % 2 == 0 ? pageNo - 1 : pageNo);
    }

    public void setOnDrawFrameCallBack(OnDrawFrameCallBack onDrawFrameCallBack) {
        this.onDrawFrameCallBack = onDrawFrameCallBack;
    }

    public void setCallBack(OnEndDrawingCallBack onEndDrawingCallBack) {
        this.onEndDrawingCallBack = onEndDrawingCallBack;
    }

    /**
     * Reads the two shown pages from the adapter again, off the main thread.
     */
    public void refreshPages() {
        final int first = pageNo;
        // Each page gets half the width. Before layout getWidth() is 0, so both sizes are clamped
        // to at least 1 and the adapter is never asked for a page of 0 pixels.
        final int width = Math.max(1, getWidth() / 2);
        final int height = Math.max(1, getHeight());
        // Numbers this load. A posted result whose number no longer equals loadCount belongs to an
        // older load, so its bitmaps are released instead of shown.
        final int load = ++loadCount;
        // A shut-down executor rejects tasks, so a refresh after detach starts a new thread.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final PageAdapter.PageDetail left = pageAdapter.getPageDetail(getContext(), first, width, height);
                // There is no right page past the last one: with 21 pages and pageNo 21, the right
                // half stays empty.
                final PageAdapter.PageDetail right = first + 1 <= pageAdapter.getMaxPages()
                        ? pageAdapter.getPageDetail(getContext(), first + 1, width, height) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load != loadCount) {
                            release(left);
                            release(right);
                            return;
                        }
                        // The pages being replaced are released first, but a bitmap is recycled
                        // only when its PageDetail asks for it.
                        release(pages[0]);
                        release(pages[1]);
                        pages[0] = left;
                        pages[1] = right;
                        invalidate();
                    }
                });
            }
        });
    }

    public void onFingerDown(float x, float y) {
        downX = x;
    }

    public void onFingerMove(float x, float y) {
    }

    public void onFingerUp(float x, float y) {
        float moved = x - downX;
        int next = pageNo;
        // A drag counts only if it covers a quarter of the width. On a 1000-pixel view, -250 or
        // less goes forward when pageNo + 2 exists, and 250 or more goes back when pageNo is above
        // 1; shorter drags keep the page.
        if (moved <= -getWidth() / 4f && pageNo + 2 <= pageAdapter.getMaxPages()) {
            next = pageNo + 2;
        } else if (moved >= getWidth() / 4f && pageNo > 1) {
            next = pageNo - 2;
        }
        if (next != pageNo) {
            pageNo = next;
            refreshPages();
        }
        // Called on every finger up, with the current page even when no turn happened.
        if (onEndDrawingCallBack != null) {
            onEndDrawingCallBack.onEndDrawing(pageNo);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshPages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // shutdown stops new tasks, but a load already running still finishes and posts its
        // result.
        executor.shutdown();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = getWidth() / 2f;
        for (int i = 0; i < 2; i++) {
            PageAdapter.PageDetail page = pages[i];
            // Recycled bitmaps are skipped, because drawing a recycled bitmap throws.
            if (page != null && page.getBitmap() != null && !page.getBitmap().isRecycled()) {
                // A null rect draws the whole bitmap, and the half it fills is stretched without
                // keeping the bitmap's aspect ratio.
                canvas.drawBitmap(page.getBitmap(), page.getRect(), new RectF(i * half, 0, (i + 1) * half, getHeight()), null);
            }
        }
        // Runs after every draw, including draws with no page loaded yet.
        if (onDrawFrameCallBack != null) {
            onDrawFrameCallBack.onDrawFrame();
        }
    }

    private static void release(PageAdapter.PageDetail page) {
        if (page != null && page.isRecycle() && page.getBitmap() != null) {
            page.getBitmap().recycle();
        }
    }
}
