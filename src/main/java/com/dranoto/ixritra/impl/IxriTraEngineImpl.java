/*
 * Renders pages of two-page layouts, either as half of a cached bitmap or as a freshly built view
 * tree. init must run first, since getBitmap and getViewGroup both go through the LayoutEngineImpl
 * it creates. Page numbers map to layout numbers in pairs, and each layout's bitmap is kept under
 * that number until a request with a different page size replaces it.
 */
package com.dranoto.ixritra.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dranoto.ixritra.GetBitmapParams;
import com.dranoto.ixritra.GetBitmapResult;
import com.dranoto.ixritra.GetViewGroupParams;
import com.dranoto.ixritra.InitParams;
import com.dranoto.ixritra.IxriTraEngine;
import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.impl.SizeImpl;

public class IxriTraEngineImpl implements IxriTraEngine {
    private static final String TAG = IxriTraEngineImpl.class.getName();

    private LayoutEngineImpl layoutEngine;
    private int[] photos = new int[0];
    /**
     * Keyed by layout number; entries survive a later init call, because init replaces only the
     * layout engine.
     */
    private SparseArray<Bitmap> layoutBitmapMap = new SparseArray<Bitmap>();

    @Override
    public void init(InitParams params) {
        this.layoutEngine = new LayoutEngineImpl();
        this.layoutEngine.setSourceMapper(params.getSourceMapper());
        this.layoutEngine.setTheme(params.getTheme());
    }

    @Override
    public GetBitmapResult getBitmap(GetBitmapParams params) {
        int layoutNumber = getLayoutNumber(params.getPageNumber());
        Bitmap bitmap = layoutBitmapMap.get(layoutNumber);
        // Each layout is drawn once into a bitmap two pages wide, and later requests for that
        // layout reuse it while the page size stays the same.
        if (bitmap == null || bitmap.getWidth() != params.getPageWidth() * 2 || bitmap.getHeight() != params.getPageHeight()) {
            bitmap = Bitmap.createBitmap(
                    params.getPageWidth() * 2, params.getPageHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Frame layout = layoutEngine.getLayout(params.getContext(),
                    layoutNumber);
            // The layout receives the full double-width canvas, and the result rectangle below
            // then selects one page of it.
            layout.onDraw(params.getContext(), canvas);
            layoutBitmapMap.put(layoutNumber, bitmap);
        }
        // Odd pages take the left half and even pages the right: page 3 gives layout 2 and rect
        // (0, 0, w, h), page 4 gives layout 2 and rect (w, 0, 2w, h).
        if (params.getPageNumber() % 2 == 0) {
            return new GetBitmapResultImpl(bitmap, new android.graphics.Rect(
                    params.getPageWidth(), 0, params.getPageWidth() * 2,
                    params.getPageHeight()));
        } else {
            return new GetBitmapResultImpl(bitmap, new android.graphics.Rect(
                    0, 0, params.getPageWidth(), params.getPageHeight()));
        }
    }

    @Override
    public ViewGroup getViewGroup(GetViewGroupParams params) {
        int layoutNumber = getLayoutNumber(params.getPageNumber());
        Frame layout = layoutEngine.getLayout(params.getContext(), layoutNumber);
        FrameLayout frameLayout = new FrameLayout(params.getContext());
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        // The view is built at one page's size, so it holds the whole layout rather than half of
        // it as in the bitmap path.
        layout.onCreateView(params.getContext(), frameLayout, new SizeImpl.PixelSizeImpl(params.getPageWidth(), params.getPageHeight()));
        return frameLayout;
    }

    private int getLayoutNumber(int pageNumber) {
        // Integer division pairs each odd page with the even page after it: pages 1 and 2 give
        // layout 1, pages 3 and 4 give layout 2, and page 0 gives layout 0.
        return (pageNumber + 1) / 2;
    }
}
