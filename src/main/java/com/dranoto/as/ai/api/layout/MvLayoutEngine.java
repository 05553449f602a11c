/*
 * Contract for an engine that lays out a page spread into MvLayout entries and reports to a
 * Callback. The spread is taken as the same SparseArray<MvPage> that the curation Callback
 * delivers. An operation flag chooses between layouts alone and layouts plus a bitmap. A
 * caller-supplied Bitmap and Canvas can be set and read back through the getters.
 */
package com.dranoto.as.ai.api.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvLayout;
import com.dranoto.as.ai.api.common.MvPage;
import com.dranoto.as.api.common.Builder;
import com.dranoto.internal.as.ai.api.layout.LayoutEngine;

import java.util.List;

public interface MvLayoutEngine {

    /**
     * The flags are bit masks: 0x0003 holds the 0x0001 bit plus 0x0002, so a test for the 0x0001
     * bit is true for both operations.
     */
    int OPERATION_CREATE_LAYOUT_ONLY = 0x0001;
    int OPERATION_CREATE_LAYOUT_AND_BITMAP = 0x0003;

    interface State {
        int getId();

        String getName();

        float getProgress();
    }

    interface Callback {
        void onStart();

        void onProgressUpdate(float progress);

        void onPause();

        void onResume();

        void onStop();

        void onError();

        void onComplete(List<MvLayout> layoutList);
    }

    Builder<MvLayoutEngine> BUILDER = new Builder<MvLayoutEngine>() {

        @Override
        public MvLayoutEngine create() {
            return new LayoutEngine();
        }
    };

    void setContext(Context context);

    void setPageSpread(SparseArray<MvPage> pageSpread);

    void setCollectionId(String collectionId);

    void setStartPageIndex(int pageIndex);

    void setCallback(Callback callback);

    void start();

    void pause();

    void resume();

    void stop();

    /**
     * Shares the State type of MvCollectionEngine rather than declaring its own.
     */
    MvCollectionEngine.State getCurrentState();

    List<MvLayout> getLayoutList();

    void setAlternative(boolean[] alternative);

    void setBitmap(Bitmap bitmap);

    void setOperation(int operation);

    void setCanvas(Canvas canvas);

    Bitmap getBitmap();

    Canvas getCanvas();
}
