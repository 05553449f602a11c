/*
 * Lays out a page spread of a collection for display, either as page rectangles or as a rendered
 * bitmap. The setters store the inputs, and start() then reads them in one synchronous pass.
 * start() turns the spread into a page list, lets the operation code choose which IxriTraEngine
 * call (if any) reworks it, and converts the result with Layout.fromPageList. The layouts are kept
 * for getLayoutList and sent to onComplete. currentState moves from INIT to STARTED and reaches
 * COMPLETED only when a callback is set.
 */
package com.dranoto.internal.as.ai.api.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvLayout;
import com.dranoto.as.ai.api.common.MvPage;
import com.dranoto.as.ai.api.layout.MvLayoutEngine;
import com.dranoto.internal.as.ai.api.common.Layout;
import com.dranoto.internal.as.ai.api.common.Page;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.util.List;

public class LayoutEngine implements MvLayoutEngine {

    private Context context;
    private Callback callback;
    private List<MvLayout> layoutList;
    private String collectionId;
    private SparseArray<MvPage> pageSpread;
    private Bitmap bitmap;
    private Canvas canvas;
    private int startPageIndex;
    /**
     * Defaults to two false flags and is passed to both IxriTraEngine layout calls unchanged.
     */
    private boolean[] alternative = new boolean[2];
    /**
     * Defaults to 1, so without setOperation, start() computes page rectangles.
     */
    private int operation = 1;
    private EngineState currentState = EngineState.INIT;

    @Override
    public void setContext(Context context) {

        this.context = context;
    }

    @Override
    public void setCallback(Callback callback) {

        this.callback = callback;
    }

    @Override
    public void setCollectionId(String collectionId) {

        this.collectionId = collectionId;
    }

    @Override
    public void setStartPageIndex(int startPageIndex) {

        this.startPageIndex = startPageIndex;
    }

    @Override
    public void setPageSpread(SparseArray<MvPage> pageSpread) {

        this.pageSpread = pageSpread;
    }

    @Override
    public void setAlternative(boolean[] alternative) {

        this.alternative = alternative;
    }

    @Override
    public void setOperation(int operation) {

        this.operation = operation;
    }

    @Override
    public Bitmap getBitmap() {

        return bitmap;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;
    }

    @Override
    public Canvas getCanvas() {

        return canvas;
    }

    @Override
    public void setCanvas(Canvas canvas) {

        this.canvas = canvas;
    }

    @Override
    public void start() {

        currentState = EngineState.STARTED;
        if (callback != null) {
            callback.onStart();
        }

        // A null spread is passed on as null to whichever IxriTraEngine call runs.
        List selectedPageSpread = pageSpread != null ? Page.fromPageSpread(pageSpread) : null;
        // Any other operation lays out the selected spread unchanged
        List pageList = selectedPageSpread;
        switch (operation) {
            case 1:
                // Operation 1 returns the page list directly; bitmap and canvas are not touched.
                pageList = IxriTraEngine.getInstance().createPageRect(context, collectionId, startPageIndex, alternative, selectedPageSpread);
                break;
            case 3:
                // Operation 3 draws with the given bitmap and canvas, and returns a pair: index 0
                // holds the bitmap and index 1 the page list.
                Object[] result = IxriTraEngine.getInstance().createPageBitmap(context, collectionId, startPageIndex, alternative, selectedPageSpread, bitmap, canvas);
                // The returned bitmap replaces the field, so getBitmap() after start() gives the
                // rendered image even if a new one was made.
                bitmap = (Bitmap) result[0];
                pageList = (List) result[1];
                break;
        }
        // Without a callback, layoutList keeps its earlier value and currentState stays STARTED,
        // so getLayoutList shows no fresh result.
        if (callback != null) {
            layoutList = Layout.fromPageList(pageList);
            currentState = EngineState.COMPLETED;
            callback.onComplete(layoutList);
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public MvCollectionEngine.State getCurrentState() {

        return currentState;
    }

    @Override
    public List<MvLayout> getLayoutList() {

        return layoutList;
    }

    /**
     * State constants with distinct ids 0, 1 and 2; start() assigns them in that order.
     */
    private static class EngineState implements MvCollectionEngine.State {

        @SuppressWarnings("unused")
        private static final EngineState INIT = new EngineState(0, "INIT");
        @SuppressWarnings("unused")
        private static final EngineState STARTED = new EngineState(1, "STARTED");
        @SuppressWarnings("unused")
        private static final EngineState COMPLETED = new EngineState(2, "COMPLETED");

        private int id;
        private String name;
        private float progress;

        public EngineState(int id, String name) {

            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {

            return id;
        }

        @Override
        public String getName() {

            return name;
        }

        @Override
        public float getProgress() {

            return progress;
        }

        /**
         * The instances are static and shared, so setting progress here affects every engine
         * holding the same state.
         */
        @SuppressWarnings("unused")
        public EngineState setProgress(float progress) {

            this.progress = progress;
            return this;
        }
    }
}
